/*
 * Overrides only measuring, so that the view's height comes from the width it is given and its
 * drawable's proportions.
 */
package com.dortero.news.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its image's aspect ratio at the width it is given.
 */
public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // Falls back to normal measuring when there is no drawable, the width is unbounded, or the
        // drawable has no intrinsic size; the last case would otherwise divide by zero.
        if (drawable == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Uses integer math: width 300 with a 400 × 200 image gives height 300 × 200 / 400 = 150.
        // The height spec is ignored.
        setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
    }
}
