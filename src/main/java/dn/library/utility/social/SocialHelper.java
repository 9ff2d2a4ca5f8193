/*
 * Runs OAuth-style login and posting for Facebook and Google, keeping the signed-in user's name,
 * email, picture, token and expiry in private shared preferences. initialize reads the static
 * settings from the social.properties asset. Each instance builds its authorization URL from those
 * settings when it is constructed, so initialize has to run first. authorize clears stored logins
 * and opens an AuthDialog, whose redirect URL reaches requestUserInfo. That method fetches the
 * profile, saves it, and runs either a pending share or the caller's callback. share posts at once
 * when a user is stored and otherwise logs in first.
 */
package dn.library.utility.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import dn.library.utility.DNUtility;
import dn.library.utility.task.ITaskListener;
import dn.library.utility.task.Task;
import dn.library.utility.task.TaskType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONObject;

public class SocialHelper {

    private static final String STORE_NAME = "_dn_social_auth_";

    private Provider mProvider;
    /**
     * Last user loaded or fetched; getUser, logout and requestUserInfo all overwrite it, and the
     * Facebook share reads its token.
     */
    private User mUser;
    private Activity mActivity;
    private AuthDialog mAuthDialog;
    private SharedPreferences mSharedPreferences;
    private String mAuthorizeUrl;
    /**
     * mCallBack runs after a login with no share pending, and once after a Facebook share;
     * mShareThread holds a share waiting for login to finish.
     */
    private Runnable mCallBack, mShareThread;

    //region SETTINGS
    private static String FB_APP_KEY = "";
    private static String FB_APP_SECRET = "";
    private static String FB_APP_PERMISSION = "";
    private static String FB_APP_REDIRECT_URL = "";
    private static String FB_AUTHORIZATION_URL = "";
    private static String FB_PROFILE_URL = "";
    private static String FB_UPDATE_STATUS_URL = "";
    private static String FB_PROFILE_IMAGE_URL = "";

    private static String GG_APP_KEY = "";
    private static String GG_APP_SECRET = "";
    private static String GG_APP_PERMISSION = "";
    private static String GG_APP_REDIRECT_URL = "";
    private static String GG_AUTHORIZATION_URL = "";
    private static String GG_REQUEST_TOKEN_URL = "";
    private static String GG_PROFILE_URL = "";
    private static String GG_UPDATE_STATUS_URL = "";
    private static String GG_GOOGLE_PLUS = "";

    /**
     * Reads the asset as UTF-8 into a key/value map and copies the known keys into the static
     * settings. A key missing from the file leaves its setting null, since HashMap.get returns
     * null, and any exception is only printed.
     */
    public static void initialize(Context context) {
        try {
            StringBuilder buf = new StringBuilder();
            InputStream input = context.getAssets().open("social.properties");
            BufferedReader in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String str;
            HashMap<String, String> dataMap = new HashMap<>();
            // Each non-empty line has the form "KEY = VALUE"
            while ((str = in.readLine()) != null) {
                buf.append(str + "\n");
                if (str.trim().length() > 0) {
                    // The separator is exactly space, equals, space: "FB_APP_KEY = abc" gives
                    // [FB_APP_KEY, abc]. A line without it, or with it twice, does not split into
                    // two parts and is skipped; a repeated key replaces the earlier value.
                    String[] objs = str.split(" = ");
                    if (objs.length == 2) {
                        dataMap.put(objs[0], objs[1]);
                    }
                }
            }
            FB_APP_KEY = dataMap.get("FB_APP_KEY");
            FB_APP_SECRET = dataMap.get("FB_APP_SECRET");
            FB_APP_PERMISSION = dataMap.get("FB_APP_PERMISSION");
            FB_APP_REDIRECT_URL = dataMap.get("FB_APP_REDIRECT_URL");
            FB_AUTHORIZATION_URL = dataMap.get("FB_AUTHORIZATION_URL");
            FB_PROFILE_URL = dataMap.get("FB_PROFILE_URL");
            FB_UPDATE_STATUS_URL = dataMap.get("FB_UPDATE_STATUS_URL");
            FB_PROFILE_IMAGE_URL = dataMap.get("FB_PROFILE_IMAGE_URL");

            GG_APP_KEY = dataMap.get("GG_APP_KEY");
            GG_APP_SECRET = dataMap.get("GG_APP_SECRET");
            GG_APP_PERMISSION = dataMap.get("GG_APP_PERMISSION");
            GG_APP_REDIRECT_URL = dataMap.get("GG_APP_REDIRECT_URL");
            GG_AUTHORIZATION_URL = dataMap.get("GG_AUTHORIZATION_URL");
            GG_REQUEST_TOKEN_URL = dataMap.get("GG_REQUEST_TOKEN_URL");
            GG_PROFILE_URL = dataMap.get("GG_PROFILE_URL");
            GG_UPDATE_STATUS_URL = dataMap.get("GG_UPDATE_STATUS_URL");
            GG_GOOGLE_PLUS = dataMap.get("GG_GOOGLE_PLUS");
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    public SocialHelper(Activity activity, Provider provider) {
        this.mProvider = provider;
        this.mActivity = activity;
        // One private preferences file holds the logins of both providers, told apart by key
        // suffixes.
        this.mSharedPreferences = mActivity.getSharedPreferences(STORE_NAME, Activity.MODE_PRIVATE);
        init();
    }

    /**
     * Builds the authorization URL from the static settings as they stand at this moment; only the
     * redirect URI is percent-encoded, and the permission list goes in as written in the settings.
     */
    private void init() {
        switch (mProvider) {
            case FACEBOOK:
                mAuthorizeUrl = FB_AUTHORIZATION_URL + "?client_id=" + FB_APP_KEY + "&response_type="
                        + "code" + "&redirect_uri=" + Uri.encode(FB_APP_REDIRECT_URL) + "&scope=" + FB_APP_PERMISSION + "&type="
                        + "user_agent" + "&display=" + "touch";
                break;
            case GOOGLE:
                mAuthorizeUrl = "" + GG_AUTHORIZATION_URL + "?client_id=" + GG_APP_KEY + "&response_type="
                        + "code" + "&redirect_uri=" + Uri.encode(GG_APP_REDIRECT_URL) + "&scope=" + GG_APP_PERMISSION + "&type="
                        + "user_agent" + "&display=" + "touch";
                break;
        }
    }

    /**
     * Logging out first removes both providers' stored logins and all WebView cookies before the
     * dialog opens the authorization page.
     */
    public void authorize() {
        logout();
        mAuthDialog = new AuthDialog(mActivity, this);
        mAuthDialog.show();
    }

    public void setCallBack(Runnable callBack) {
        this.mCallBack = callBack;
    }

    public String getAuthorizaUrl() {
        return mAuthorizeUrl;
    }

    /**
     * The prefix AuthDialog watches for in login mode, checked again by requestUserInfo before
     * parsing.
     */
    public String getRedirectUrl() {
        String url = "";
        switch (mProvider) {
            case FACEBOOK:
                url = FB_APP_REDIRECT_URL;
                break;
            case GOOGLE:
                url = GG_APP_REDIRECT_URL;
                break;
        }
        return url;
    }

    public Provider getProvider() {
        return mProvider;
    }

    public String getGooglePlusShareRedirectUrl() {
        return GG_GOOGLE_PLUS;
    }

    public User getUser() {
        return getUser(mProvider);
    }

    /**
     * Rebuilds the user from preferences on each call and stores it in mUser, replacing any user
     * fetched earlier; with no stored login it returns null and leaves mUser null. Missing fields
     * read as empty strings.
     */
    public User getUser(Provider p) {
        mUser = null;
        if (isLoggedIn(p)) {
            mUser = new User();
            // The provider entry holds the provider id itself, as saveUserInfo writes it.
            mUser.provider = mSharedPreferences.getString(p.getId(), "");
            mUser.name = mSharedPreferences.getString(getKeyName(p), "");
            mUser.email = mSharedPreferences.getString(getKeyEmail(p), "");
            mUser.picture = mSharedPreferences.getString(getKeyPicture(p), "");
            mUser.expiresIn = mSharedPreferences.getString(getKeyExpiresIn(p), "");
            mUser.token = mSharedPreferences.getString(getKeyToken(p), "");
        }
        return mUser;
    }

    /**
     * A login counts as stored when the key equal to the provider id exists; the other fields are
     * not checked.
     */
    public boolean isLoggedIn(Provider provider) {
        return mSharedPreferences.contains(provider.getId());
    }

    /**
     * Finishes login from the redirect URL the dialog caught; a URL without the expected redirect
     * prefix does nothing. Network and JSON work sits in onRunning, and onFinished acts on
     * whatever that left in mUser.
     */
    public void requestUserInfo(final String url) {
        String params;
        String[] arr;
        switch (mProvider) {
            case FACEBOOK:
                if (url.startsWith(FB_APP_REDIRECT_URL)) {
                    // Facebook puts the token in the redirect URL: for
                    // R#access_token=T&expires_in=5183 the first split gives [R#,
                    // T&expires_in=5183] and the second gives [T, 5183]. With no access_token in
                    // the URL nothing happens.
                    arr = url.split("access_token=");
                    if (arr.length > 1) {
                        arr = arr[1].split("&expires_in=");
                        final String token = arr[0];
                        final String expiresIn = arr[1];
                        Task.runAsync(TaskType.ONLINE_ONLY, mActivity, new ITaskListener() {

                            @Override
                            public void onRunning() {
                                try {
                                    String result = DNUtility.stringFromHttpGet(FB_PROFILE_URL + "?access_token=" + token);
                                    JSONObject json = new JSONObject(result);
                                    mUser = new User();
                                    mUser.provider = mProvider.getId();
                                    mUser.name = json.getString("name");
                                    mUser.email = json.getString("email");
                                    // The picture URL is the configured template with its {0}
                                    // placeholder replaced by the profile id.
                                    mUser.picture = FB_PROFILE_IMAGE_URL.replace("{0}", json.getString("id"));
                                    mUser.token = token;
                                    mUser.expiresIn = expiresIn;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinished() {
                                // A pending share takes priority over the plain callback; the
                                // share clears mShareThread when it runs, and on Facebook it runs
                                // the callback once afterwards.
                                if (mUser != null) {
                                    saveUserInfo(mUser);
                                    if (mAuthDialog != null) {
                                        mAuthDialog.dismiss();
                                    }
                                    if (mShareThread != null) {
                                        mShareThread.run();
                                    } else if (mCallBack != null) {
                                        mCallBack.run();
                                    }
                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DNUtility.showMessage(mActivity, "Lỗi đăng nhập!");
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                break;
            case GOOGLE:
                if (url.startsWith(GG_APP_REDIRECT_URL)) {
                    // Google returns a code to exchange: for R?code=abc&scope=x, removing "R?" and
                    // splitting on & leaves code=abc first, and that first parameter starts the
                    // token request body, so the code must come first in the query.
                    arr = url.replace(GG_APP_REDIRECT_URL + "?", "").split("&");
                    params = arr[0] + "&client_id=" + GG_APP_KEY + "&client_secret=" + GG_APP_SECRET +
                            "&redirect_uri=" + Uri.encode(GG_APP_REDIRECT_URL) + "&grant_type=authorization_code";

                    Task.runAsync(TaskType.ONLINE_ONLY, mActivity, new ITaskListener() {

                        @Override
                        public void onRunning() {
                            try {
                                // The token exchange is a POST whose response gives the access
                                // token and an integer expiry, kept as text; that token then
                                // authorizes the profile GET.
                                String result = DNUtility.stringFromHttpPost(GG_REQUEST_TOKEN_URL, params);
                                JSONObject json = new JSONObject(result);
                                mUser = new User();
                                mUser.provider = mProvider.getId();
                                mUser.token = json.getString("access_token");
                                mUser.expiresIn = "" + json.getInt("expires_in");

                                json = new JSONObject(DNUtility.stringFromHttpGet(GG_PROFILE_URL + "?alt=json&access_token=" + mUser.token));
                                mUser.name = json.getString("name");
                                mUser.email = json.getString("email");
                                mUser.picture = json.getString("picture") + "?sz=50";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinished() {
                            if (mUser != null) {
                                saveUserInfo(mUser);
                                if (mAuthDialog != null) {
                                    mAuthDialog.dismiss();
                                }
                                if (mShareThread != null) {
                                    mShareThread.run();
                                } else if (mCallBack != null) {
                                    mCallBack.run();
                                }
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DNUtility.showMessage(mActivity, "Lỗi đăng nhập!");
                                    }
                                });
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * This and shareText leave the other part null; share leaves out a null or empty part.
     */
    public void shareUrl(String url) {
        share(null, url);
    }

    public void shareText(String text) {
        share(text, null);
    }

    /**
     * Wraps the post in mShareThread. If a login is stored it runs at once; otherwise authorize
     * starts, and requestUserInfo runs it after login. Because authorize logs out first, a share
     * with no stored login always goes through a fresh sign-in.
     */
    public void share(final String content, final String url) {
        mShareThread = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later login through this helper does not post the same share
                // again.
                mShareThread = null;
                switch (mProvider) {
                    case FACEBOOK:
                        Task.runAsync(TaskType.ONLINE_ONLY, mActivity, new ITaskListener() {
                            boolean isSuccessful = false;
                            @Override
                            public void onRunning() {
                                try {
                                    String result, params;
                                    String link, text = "", s;
                                    // The link is sent only when the URL starts with http, and the
                                    // two parts are joined with & only when both exist: for URL U
                                    // and content hi the body is
                                    // link=enc(U)&message=hi&access_token=T.
                                    if (url != null && url.length() > 0 && url.startsWith("http")) {
                                        link = "link="+Uri.encode(url);
                                    } else {
                                        link = "";
                                    }
                                    if (content != null && content.length() > 0) {
                                        text = "message=" + Uri.encode(content);
                                    } else {
                                        text = "";
                                    }
                                    if (link.length() > 0 && text.length() > 0) {
                                        s = link + "&" + text;
                                    } else {
                                        s = link + text;
                                    }
                                    params = s + "&access_token=" + mUser.token;
                                    result = DNUtility.stringFromHttpPost(FB_UPDATE_STATUS_URL, params);
                                    JSONObject json = new JSONObject(result);
                                    // A response with an id field counts as a posted share; any
                                    // other response or an exception reports failure.
                                    isSuccessful = json.has("id");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinished() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DNUtility.showMessage(mActivity, isSuccessful ? "Đã chia sẻ!" : "Lỗi chia sẻ!");
                                        // The callback runs once after a share and is then
                                        // dropped.
                                        if (mCallBack != null) {
                                            mCallBack.run();
                                            mCallBack = null;
                                        }
                                    }
                                });
                            }
                        });
                        break;
                    case GOOGLE:
                        // Google sharing opens a share-mode AuthDialog on the share page with the
                        // URL encoded as its url parameter; that dialog closes when the share
                        // redirect loads. Text content is not sent on this path.
                        new AuthDialog(mActivity, SocialHelper.this, GG_UPDATE_STATUS_URL + "?url=" + Uri.encode(url)).show();
                        break;
                }
            }
        };
        mUser = getUser();
        if (mUser != null) {
            mShareThread.run();
        } else {
            authorize();
        }
    }

    /**
     * Queues removal of all six entries for one provider on the given editor and returns it for
     * chaining; the caller commits.
     */
    private SharedPreferences.Editor clear(SharedPreferences.Editor editor, Provider p) {
        editor.remove(p.getId());
        editor.remove(getKeyEmail(p));
        editor.remove(getKeyExpiresIn(p));
        editor.remove(getKeyName(p));
        editor.remove(getKeyPicture(p));
        editor.remove(getKeyToken(p));
        return editor;
    }

    /**
     * Clears both providers, not only this helper's, and removes every WebView cookie.
     */
    public void logout() {
        mUser = null;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor = clear(editor, Provider.FACEBOOK);
        editor = clear(editor, Provider.GOOGLE);
        editor.commit();
        // CookieSyncManager is created before CookieManager is used, as older Android versions
        // require.
        CookieSyncManager.createInstance(mActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Only this helper's provider is cleared, leaving the other provider's login in place.
     */
    private void clearUser() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        clear(editor, mProvider).commit();
    }

    /**
     * Null is ignored. Old entries are cleared and committed first, then the new ones are written
     * in a second commit, with the provider id stored under its own id as the logged-in marker.
     */
    public void saveUserInfo(User user) {
        SharedPreferences.Editor editor;
        if (user != null) {
            clearUser();
            editor = mSharedPreferences.edit();
            editor.putString(mProvider.getId(), mProvider.getId());
            editor.putString(getKeyName(mProvider), user.name);
            editor.putString(getKeyEmail(mProvider), user.email);
            editor.putString(getKeyPicture(mProvider), user.picture);
            editor.putString(getKeyExpiresIn(mProvider), user.expiresIn);
            editor.putString(getKeyToken(mProvider), user.token);
            editor.commit();
        }
    }

    /**
     * Each field key gets the provider id as a suffix, e.g. key_social_name_facebook, so both
     * providers fit in one preferences file.
     */
    private static final String
            KEY_TYPE = "key_social_type",
            KEY_NAME = "key_social_name",
            KEY_EMAIL = "key_social_email",
            KEY_PICTURE = "key_social_picture",
            KEY_EXPIRES_IN = "key_social_expires_in",
            KEY_TOKEN = "key_social_access_token";

    private String getKeyName(Provider provider) {
        return KEY_NAME + "_" + provider.getId();
    }

    private String getKeyEmail(Provider provider) {
        return KEY_EMAIL + "_" + provider.getId();
    }

    private String getKeyPicture(Provider provider) {
        return KEY_PICTURE + "_" + provider.getId();
    }

    private String getKeyExpiresIn(Provider provider) {
        return KEY_EXPIRES_IN + "_" + provider.getId();
    }

    private String getKeyToken(Provider provider) {
        return KEY_TOKEN + "_" + provider.getId();
    }
}
