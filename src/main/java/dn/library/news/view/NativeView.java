/*
 * Shows article content either as a list of NativeControl views or as a web page, inside two
 * SwipeRefreshLayouts whose visibility depends on ViewDisplayType. Every instance shares one
 * static ImageDownloader, which the first instance creates from its context; that context must be
 * an Activity. loadViews releases the previous controls, then pads each new control, attaches the
 * link listener, sizes its text and installs a list adapter whose rows are the controls' own
 * views. loadView sends a URL to the WebView unless the type is NATIVE. A pull-to-refresh stops
 * the spinner at once and runs the refresh listener, while WebView page loads start and stop both
 * spinners.
 */
package dn.library.news.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import dn.library.news.ILinkListener;
import dn.library.news.R;
import dn.library.news.control.NativeControl;
import dn.library.news.control.NativeTable;
import dn.library.news.control.NativeText;
import dn.library.news.option.TableTheme;
import dn.library.news.option.ViewDisplayType;
import dn.library.utility.DNUtility;
import dn.library.utility.cache.ImageDownloader;

import java.util.ArrayList;

public class NativeView extends RelativeLayout {
    private WebView mWebView;
    private ArrayList<NativeControl> mControls;
    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    private SwipeRefreshLayout mRefreshLayout2;
    private Runnable mRefreshListener;
    private ILinkListener mListener;
    private ViewDisplayType mDisplayType;
    private int mPadding;
    /**
     * Static and created lazily by the first constructed view, so every NativeView shares one
     * image cache.
     */
    private static ImageDownloader mImageDownloader;
    private Handler mHandler;

    public static ImageDownloader getImageDownloader() {
        return mImageDownloader;
    }

    /**
     * Both layouts are first reset to hidden and enabled, so each call starts from the same state;
     * a type with no case here leaves both hidden.
     */
    public void setDisplayType(ViewDisplayType mDisplayType) {
        this.mDisplayType = mDisplayType;
        mRefreshLayout.setVisibility(GONE);
        mRefreshLayout2.setVisibility(GONE);
        mRefreshLayout.setEnabled(true);
        mRefreshLayout2.setEnabled(true);
        switch (this.mDisplayType) {
            // Both layouts are shown, but pull-to-refresh is disabled on the first one only.
            case WITH_ADS_INPAGE: {
                mRefreshLayout.setVisibility(VISIBLE);
                mRefreshLayout2.setVisibility(VISIBLE);
                mRefreshLayout.setEnabled(false);
                break;
            }
            case WEB: {
                mRefreshLayout.setVisibility(VISIBLE);
                break;
            }
            case NATIVE: {
                mRefreshLayout2.setVisibility(VISIBLE);
                break;
            }
        }
    }

    public void setLinkListener(ILinkListener linkListener) {
        this.mListener = linkListener;
    }

    public void setRefreshListener(Runnable mRefreshListener) {
        this.mRefreshListener = mRefreshListener;
    }

    public NativeView(Context context) {
        super(context);
        initialize();
    }

    public NativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NativeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Callable only after some NativeView has been built, because the shared downloader is created
     * in initialize.
     */
    public static void releaseBitmapCache() {
        NativeView.mImageDownloader.release();
    }

    /**
     * The refresh layouts must be looked up before the closing setDisplayType call, which changes
     * their visibility and enabled state.
     */
    private void initialize() {
        if (mImageDownloader == null)
            mImageDownloader = new ImageDownloader(((Activity) getContext()), 300, 4);

        mHandler = new Handler();
        mPadding = 0;
        mDisplayType = ViewDisplayType.NATIVE;

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.native_view, null);
        rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addView(rootView);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshView1);
        mRefreshLayout2 = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshView2);

        mRefreshLayout.setColorSchemeColors(DNUtility.getPrimaryColor(getContext()));
        mRefreshLayout2.setColorSchemeColors(DNUtility.getPrimaryColor(getContext()));

        mListView = (ListView) rootView.findViewById(R.id.listView);

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The WebView's page-load events drive the refresh spinners, and link taps are reported to
        // mListener.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mListener != null) mListener.onLinkClicked(url);
                // WebViewClient's default returns false, so the WebView still loads the URL itself
                // after the listener is told.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startRefresh();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                stopRefresh();
            }
        });//to handle webview action event

        mRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mRefreshLayout2.setOnRefreshListener(mOnRefreshListener);
        setDisplayType(mDisplayType);
    }

    /**
     * Runs only once refreshViews has installed an adapter, so calling it before any content is
     * loaded does nothing.
     */
    public void updateSize() {
        if (mControls != null && mListView.getAdapter() != null)
            for (NativeControl control : mControls)
                control.updateTextSize();
    }

    /**
     * Posted to the UI thread so WebView callbacks or background work can call it; it always
     * clears both spinners.
     */
    public void stopRefresh() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout2.setRefreshing(false);
            }
        });
    }

    public void startRefresh() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
                mRefreshLayout2.setRefreshing(true);
            }
        });
    }

    /**
     * release empties the previous list in place, so passing the list that is already loaded would
     * leave nothing to show.
     */
    public void loadViews(ArrayList<NativeControl> controls) {
        release();
        mControls = controls;
        refreshViews();
    }

    /**
     * In NATIVE mode the URL is ignored and the list stays in charge.
     */
    public void loadView(String url) {
        if (mDisplayType != ViewDisplayType.NATIVE) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Re-applies the generic padding rule to every control. For example, with padding 0 a
     * NativeText gets 10 dp on each side and any other control gets 0. The first control gets 10
     * dp on top, the rest get 0, and every control gets 10 dp at the bottom.
     */
    public void setPadding(int newPadding) {
        mPadding = newPadding;
        if (mControls != null) {
            int count = 0;
            for (NativeControl _control : mControls) {
                boolean isFirst = count == 0;
                int p = (_control instanceof NativeText) && mPadding == 0 ? 10 : mPadding;
                _control.setPadding(DNUtility.dpToPixel(p), isFirst ? DNUtility.dpToPixel(10) : 0, DNUtility.dpToPixel(p), DNUtility.dpToPixel(10));
                count++;
            }
            // Notifying the adapter makes the list lay out its rows again with the new padding.
            if (mListView.getAdapter() != null)
                ((Adapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Always removes the child at index 0 until none remain, clearing each ImageView's drawable,
     * and recurses only into RelativeLayout and LinearLayout children.
     */
    private void releaseViews(ViewGroup view) {
        if (view != null) {
            while (view.getChildCount() > 0) {
                View childView = view.getChildAt(0);
                view.removeView(childView);
                if (childView instanceof ImageView) {
                    ImageView image = (ImageView) childView;
                    if (image.getDrawable() != null) {
                        ((BitmapDrawable) image.getDrawable()).getBitmap();
                        image.setImageDrawable(null);
                    }
                }
                if (childView instanceof RelativeLayout || childView instanceof LinearLayout)
                    releaseViews((ViewGroup) childView);
            }
        }
    }

    /**
     * Each control's image source is dropped from the shared downloader before its view is emptied
     * and it is removed from the head of the list. An exception is printed and ends the loop,
     * leaving the remaining controls in the list.
     */
    public void release() {
        try {
            if (mControls != null) {
                while (mControls.size() > 0) {
                    View view = mControls.get(0).getNative();
                    mImageDownloader.remove(mControls.get(0).getSource());
                    if (view instanceof ImageView) {
                        ImageView image = (ImageView) view;
                        if (image.getDrawable() != null) {
                            ((BitmapDrawable) image.getDrawable()).getBitmap();
                            image.setImageDrawable(null);
                        }
                    }
                    if (view instanceof RelativeLayout || view instanceof LinearLayout) {
                        releaseViews((ViewGroup) view);
                    }
                    mControls.remove(0);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The spinner is stopped first, and the listener may start it again through startRefresh.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            stopRefresh();
            if (mRefreshListener != null) {
                mRefreshListener.run();
            }
        }
    };

    /**
     * Controls get the same generic padding as in setPadding, and then tables are adjusted by
     * type. HAS_IMAGE_LEFT gets a left inset of mPadding, or 10 dp when that is 0, a right inset
     * of mPadding and no top inset, even as the first item. HAS_IMAGE_TOP keeps the generic
     * padding and gets the NEAR_GRAY theme. Any other table gets the BORDER theme, side insets of
     * mPadding or 10 dp, and no top inset. A new Adapter is installed on each call.
     */
    private void refreshViews() {
        if (mControls != null) {
            boolean isFirstItem = true;
            for (NativeControl _control : mControls) {
                int p = (_control instanceof NativeText) && mPadding == 0 ? 10 : mPadding;
                _control.setPadding(DNUtility.dpToPixel(p), isFirstItem ? DNUtility.dpToPixel(10) : 0, DNUtility.dpToPixel(p), DNUtility.dpToPixel(10));
                if (_control instanceof NativeTable) {
                    NativeTable table = (NativeTable) _control;
                    switch (table.getType()) {
                        case HAS_IMAGE_LEFT:
                            _control.setPadding(DNUtility.dpToPixel(mPadding == 0 ? 10 : mPadding), 0, DNUtility.dpToPixel(mPadding), DNUtility.dpToPixel(10));
                            break;
                        case HAS_IMAGE_TOP:
                            table.setTheme(TableTheme.NEAR_GRAY);
                            break;
                        default:
                            p = mPadding == 0 ? 10 : mPadding;
                            table.setTheme(TableTheme.BORDER);
                            _control.setPadding(DNUtility.dpToPixel(p), 0, DNUtility.dpToPixel(p), DNUtility.dpToPixel(10));
                            break;
                    }
                }
                _control.setLinkClickedListener(mListener);
                _control.updateTextSize();
                isFirstItem = false;
            }
            mListView.setAdapter(new Adapter());
        }
    }

    /**
     * Each row is the control's own pre-built view, so the list shows the controls in order.
     */
    private class Adapter extends BaseAdapter {

        public Adapter() {

        }

        @Override
        public int getCount() {
            return (mControls == null) ? 0 : mControls.size();
        }

        @Override
        public Object getItem(int position) {
            return (mControls == null) ? null : mControls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is never reused because every row is a distinct, already-built control view.
         * A failed lookup falls back to an empty View, so the list does not break.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            try {
                v = mControls.get(position).getNative();
            } catch (Exception e) {
                e.printStackTrace();
                v = new View(getContext());
            }
            return v;
        }
    }
}
