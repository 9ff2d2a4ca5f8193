/*
 * Shows a web page inside a horizontal LinearLayout. The source, stripped of the "-_FRAME_-"
 * marker, is loaded as a URL into a WebView with JavaScript enabled. Every link the page navigates
 * to is passed to the listener instead of being opened.
 */
package dn.library.news.control;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import dn.library.news.ILinkListener;

public class NativeFrame extends NativeControl<LinearLayout> {

    private WebView mWebView;
    /**
     * Separate from the base class field; only this one is read by the WebView client, which is
     * why setLinkClickedListener is overridden to set it.
     */
    private ILinkListener mListener;

    @Override
    public void setLinkClickedListener(ILinkListener listener) {
        mListener = listener;
    }

    public NativeFrame(Context context, String source) {
        super(context, source);
        this.mSource = source.replace("-_FRAME_-", "");
        // Built eagerly so the container exists as soon as the object does.
        getNative();
    }

    @Override
    public LinearLayout getNative() {
        if (mNative == null) {
            mNative = new LinearLayout(mContext);
            mNative.setOrientation(LinearLayout.HORIZONTAL);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView = new WebView(mContext);
                    mWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            super.shouldOverrideUrlLoading(view, url);
                            if (mListener != null) {
                                mListener.onLinkClicked(url);
                            }
                            // Returning true stops the WebView from navigating on its own.
                            return true;
                        }
                    });
                    mWebView.loadUrl(mSource);
                    mNative.addView(mWebView);
                }
            });
        }
        return super.getNative();
    }
}
