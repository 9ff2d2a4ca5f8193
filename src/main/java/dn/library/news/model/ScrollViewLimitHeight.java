package dn.library.news.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView no taller than a third of the screen, so a long caption does not cover the photo.
 */
public class ScrollViewLimitHeight extends ScrollView {
    public ScrollViewLimitHeight(Context context) {
        super(context);
    }

    public ScrollViewLimitHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewLimitHeight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = getResources().getDisplayMetrics().heightPixels / 3;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            max = Math.min(max, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST));
    }
}
