/*
 * Shows a login or share web page in a dialog sized to nearly fill the screen, and checks each
 * navigation for a provider redirect. In login mode, with no custom URL, it loads the
 * SocialHelper's authorization URL. When the page moves to a URL starting with the redirect URL,
 * it closes itself and hands that URL to SocialHelper.requestUserInfo. In share mode it loads the
 * given URL and closes on the Google share redirect. A progress dialog shows while a page loads,
 * and dismiss relies on the web view and spinner that onCreate creates.
 */
package dn.library.utility.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public class AuthDialog extends Dialog {

    private WebView mWebView;
    private Activity mActivity;
    private MaterialDialog mSpinner;
    private SocialHelper mSocialHelper;
    /**
     * When null the dialog runs the login flow; when set it selects share mode and is the page
     * loaded instead of the authorization URL.
     */
    private String mCustomUrl;
    /**
     * Margins in dp, set by the static block below and copied into the dimension arrays; the width
     * and height in getDisplayDpi are locals of the same name and do not touch these.
     */
    public static float width, height;
    /**
     * These three are set by getDisplayDpi from the density bucket and rounded diagonal size; a
     * density with no matching case leaves them at their previous values, zero on the first call.
     */
    public int UI_DENSITY;
    public int UI_SIZE;
    public int UI_YAHOO_ALLOW;

    /**
     * Login-mode constructor: with no custom URL the dialog loads the authorization URL and
     * watches for the redirect.
     */
    public AuthDialog(Activity activity, SocialHelper oAuth) {
        super(activity);
        this.mSocialHelper = oAuth;
        this.mActivity = activity;
    }

    public AuthDialog(Activity activity, SocialHelper oAuth, String customUrl) {
        super(activity);
        this.mSocialHelper = oAuth;
        this.mCustomUrl = customUrl;
        this.mActivity = activity;
    }

    /**
     * Hides the spinner and stops the page load before closing, so a pending load does not fire
     * onPageStarted and reopen the spinner after the dialog is gone.
     */
    @Override
    public void dismiss() {
        hideDialog();
        mWebView.stopLoading();
        super.dismiss();
    }

    static {
        // Runs before the array initializers below because static initializers execute in textual
        // order, so both arrays hold {40, 60}.
        width = 40;
        height = 60;
    }

    // Margins (in dp) subtracted from the screen size for the web view
    public static final float[] DIMENSIONS_DIFF_LANDSCAPE = { width, height };
    /**
     * Both orientations use the same margins; onCreate picks one array by the current orientation.
     */
    public static final float[] DIMENSIONS_DIFF_PORTRAIT = { width, height };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before any content is added, which
        // addContentView below does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDisplayDpi(getContext());
        // Non-cancelable indeterminate spinner with a wait message, shown and hidden by the page
        // callbacks.
        mSpinner = new MaterialDialog.Builder(mActivity)
                .content("Vui lòng chờ trong giây lát...")
                .theme(Theme.LIGHT)
                .progress(true, 0)
                .cancelable(false)
                .build();
        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;
        // Margins go from dp to pixels with rounding: at density 2.0 the width margin is (int)(40
        // × 2 + 0.5) = 80, so a 1080 px wide display gives a 1000 px wide web view, and the height
        // loses (int)(60 × 2 + 0.5) = 120 px.
        addContentView(mWebView, new LinearLayout.LayoutParams(display.getWidth()  - ((int) (dimensions[0] * scale + 0.5f)),
                display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
        // Back closes the dialog on key down only, so the matching key-up does not act a second
        // time; other keys return false and keep their default handling.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    mWebView.stopLoading();
                    dismiss();
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Wraps focus changes so a NullPointerException raised inside the WebView's own handling
        // is printed instead of crashing the dialog.
        mWebView = new WebView(mActivity) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                try {
                    super.onWindowFocusChanged(hasWindowFocus);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true keeps the WebView from loading the intercepted URL; false lets it
            // load. In login mode, any URL that begins with the redirect URL, query included, ends
            // the dialog and is passed on whole, e.g. redirect R matches R?code=abc.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mCustomUrl == null) {
                    if (url.startsWith(mSocialHelper.getRedirectUrl())) {
                        mWebView.stopLoading();
                        dismiss();
                        mSocialHelper.requestUserInfo(url);
                        return true;
                    }
                } else {
                    // In share mode only Google has a case, and it needs an exact match with the
                    // share redirect; for Facebook every URL loads normally.
                    switch (mSocialHelper.getProvider()) {
                        case GOOGLE:
                            if (url.equals(mSocialHelper.getGooglePlusShareRedirectUrl())) {
                                mWebView.stopLoading();
                                dismiss();
                                Toast.makeText(getContext(), "Đã chia sẻ!", Toast.LENGTH_LONG).show();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing ends the dialog, not one of its images or scripts.
                if (request.isForMainFrame())
                    dismiss();
            }

            // Each page start shows the spinner and each finish hides it, so a chain of redirects
            // shows and hides it once per page.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideDialog();
            }
        });
        // The first load starts here, before onCreate adds the web view to the dialog.
        mWebView.loadUrl(mCustomUrl == null ? mSocialHelper.getAuthorizaUrl() : mCustomUrl);
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Both spinner helpers post to the activity's UI thread, so callers need not be on it.
     */
    private void showDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpinner.show();
            }
        });
    }

    private void hideDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpinner.dismiss();
            }
        });
    }

    /**
     * Sorts the screen by density bucket and rounded diagonal size and stores the result in the
     * three UI_ fields; nothing is returned and exceptions are only printed.
     */
    public void getDisplayDpi(Context ctx){
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // Diagonal in inches from pixels per inch: 720 px / 320 xdpi = 2.25 and 1280 px / 320 ydpi
        // = 4, so sqrt(2.25² + 4²) ≈ 4.59, which rounds to 5.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // These locals shadow the static width and height fields.
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        double screenInches = Math.sqrt(x + y);
        int screenInch = (int) Math.round(screenInches);
        int densityDpi = dm.densityDpi;
        try {
            // Densities other than low, medium, TV, high and extra-high match no case and leave
            // all three fields unchanged.
            switch (dm.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    UI_DENSITY = DisplayMetrics.DENSITY_LOW;
                    if (screenInch <= 7) {
                        UI_SIZE = 4;
                        UI_YAHOO_ALLOW = 125;
                    } else {
                        UI_SIZE = 10;
                    }
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    UI_DENSITY = DisplayMetrics.DENSITY_MEDIUM;
                    if (screenInch <= 7) {
                        // Medium-density small screens branch on exact widths of 320 and 480 px;
                        // any other width takes the last branch.
                        if (width == 320) {
                            UI_YAHOO_ALLOW = 105;
                            UI_SIZE = 3;
                        } else if (width == 480) {
                            UI_YAHOO_ALLOW = 200;
                            UI_SIZE = 4;
                        } else {
                            UI_YAHOO_ALLOW = 1;
                            UI_SIZE = 7;
                        }
                    }
                    else{
                        UI_SIZE = 10;
                        UI_YAHOO_ALLOW = 1;
                    }
                    break;
                case DisplayMetrics.DENSITY_TV:
                    UI_DENSITY = DisplayMetrics.DENSITY_TV;
                    UI_YAHOO_ALLOW = 95;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    UI_DENSITY = DisplayMetrics.DENSITY_HIGH;
                    UI_YAHOO_ALLOW = 375;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    UI_DENSITY = DisplayMetrics.DENSITY_XHIGH;
                    // Extra-high uses a strict < 7 test where low and medium use <= 7, so a screen
                    // rounded to 7 inches goes on to the width checks.
                    if (screenInch < 7) {
                        UI_YAHOO_ALLOW = 55;
                    } else if ((width >= 720) && (width < 1280)) {
                        UI_SIZE = 7;
                        UI_YAHOO_ALLOW = 475;
                    } else if (width >= 1280) {
                        UI_SIZE = 10;
                        UI_YAHOO_ALLOW = 1;
                    } else {
                        UI_YAHOO_ALLOW = 1;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
