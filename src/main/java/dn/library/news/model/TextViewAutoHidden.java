/*
 * Ties the view's visibility to its text: each setText call re-checks emptiness, and this overload
 * is the one TextView's other setText forms route through.
 */
package dn.library.news.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that is GONE while its text is empty.
 */
public class TextViewAutoHidden extends TextView {
    public TextViewAutoHidden(Context context) {
        super(context);
    }

    public TextViewAutoHidden(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewAutoHidden(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // GONE rather than INVISIBLE, so an empty view takes no layout space; a null text counts
        // as empty for TextUtils.isEmpty.
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
