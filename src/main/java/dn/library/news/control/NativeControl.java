/*
 * Base wrapper for a content element built from a source string. It keeps the context, the source,
 * an optional link listener and the view of type E, which subclasses create in their getNative.
 * The layout and style setters forward to that view and do nothing while it has not been created.
 */
package dn.library.news.control;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import dn.library.news.ILinkListener;

public class NativeControl<E extends View> {

    protected String mSource;
    protected Context mContext;
    protected E mNative;
    protected ILinkListener mListener;

    private Handler mHandler;
    public void setLinkClickedListener(ILinkListener listener) {
        mListener = listener;
    }

    public NativeControl(Context context, String source) {
        this.mSource = source;
        this.mContext = context;
    }

    /**
     * With no view yet, the runnable runs at once on the calling thread and the delay is ignored.
     */
    public void postDelayed(Runnable runnable, long delay) {
        if (mNative != null) {
            mNative.postDelayed(runnable, delay);
        } else {
            runnable.run();
        }
    }

    public void updateTextSize() {

    }

    /**
     * Removes every "CCCCC" and all whitespace, so "ab CCCCC\ncd" gives "abcd"; mSource itself is
     * left unchanged.
     */
    public String getSource() {
        return mSource.replaceAll("CCCCC", "").replaceAll("\\s+", "").trim();
    }

    public E getNative() {
        return mNative;
    }

    /**
     * Changes the existing layout params in place; nothing happens when the view or its params are
     * absent.
     */
    public void setNativeSize(int width, int height) {
        if (mNative != null && mNative.getLayoutParams() != null) {
            mNative.getLayoutParams().width = width;
            mNative.getLayoutParams().height = height;
        }
    }

    public void setLayout(ViewGroup.LayoutParams params) {
        if (mNative != null) {
            mNative.setLayoutParams(params);
        }
    }

    public void setBackgroundColor(int color) {
        if (mNative != null) {
            mNative.setBackgroundColor(color);
        }
    }

    public void setBackgroundResource(int backgroundResId) {
        if (mNative != null) {
            mNative.setBackgroundResource(backgroundResId);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        if (mNative != null) {
            mNative.setPadding(left, top, right, bottom);
        }
    }
}
