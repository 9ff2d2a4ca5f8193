/*
 * Static helpers that keep no state beyond one process-wide cache folder name: sharing text
 * through a chooser, toasts posted to the UI thread, a connectivity check, blocking HTTP GET and
 * POST that read the whole response as UTF-8, MD5 hex digests, logging under one tag, and screen
 * measurements. Both HTTP helpers hand the response stream to readString and disconnect in a
 * finally block, so the connection is released whether reading succeeds or throws. Android refuses
 * network I/O on the main thread, so callers must run them on a background thread.
 */
package dn.library.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public final class DNUtility {
    private static final String TAG = "DNUtility";
    private static String mRootDir;

    public static void share(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the system show its app picker each time instead of silently reusing a
        // default app for ACTION_SEND.
        activity.startActivity(Intent.createChooser(intent, "Chia sẻ"));
    }

    /**
     * Safe from any thread: the toast is shown on the UI thread.
     */
    public static void showMessage(final Activity activity, final String message) {
        // runOnUiThread runs the Runnable at once when already on the UI thread, otherwise queues
        // it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager is treated like having no active network, so the method
        // returns false instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String stringFromHttpGet(String url) throws IOException {
        // openConnection does not contact the server yet; getInputStream sends the request and
        // throws IOException on connection failure or an HTTP error status of 400 or above.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * params is an already encoded form body, e.g. "a=1&b=2".
     */
    public static String stringFromHttpPost(String url, String params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The method and doOutput must be set before getOutputStream, which opens the
            // connection; changing them afterwards throws.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // A null params throws NullPointerException here, and the finally block still
            // disconnects.
            out.write(params.getBytes("UTF-8"));
            out.close();
            return readString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks until read returns -1 at end of stream; a read may fill less
        // than the buffer, so only the first n bytes are copied.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding the whole byte array once means a multi-byte UTF-8 character split across two
        // chunks is still decoded correctly.
        return out.toString("UTF-8");
    }

    /**
     * Folder name of the cache under external storage; null until the app sets it.
     */
    public static String getRootDir() {
        return mRootDir;
    }

    public static void setRootDir(String rootDir) {
        // The value is shared by every later caller of getRootDir in the process.
        mRootDir = rootDir;
    }

    public static String toMD5(String text) {
        try {
            // A null text throws NullPointerException inside the try and, like the checked
            // exceptions, is rethrown wrapped in a RuntimeException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff gives the unsigned value 0 to 255 and %02x pads it to two digits, e.g.
                // -1 becomes 255 and "ff", 10 becomes "0a"; the 16 digest bytes give 32 hex
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void logError(String message) {
        // String.valueOf logs a null message as the text "null" instead of passing null to Log.
        Log.e(TAG, String.valueOf(message));
    }

    public static void logInfo(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Takes a size in dp and returns it in pixels for the display density.
     */
    public static int dpToPixel(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 1.5 is 15.0 +
        // 0.5, giving 15; 3 dp gives 4.5 + 0.5, giving 5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isTablet() {
        // The smallest width does not change with orientation, so the answer stays the same when
        // the device turns.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getPrimaryColor(Context context) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, so data holds the color itself
        // rather than a resource id.
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        // The framework dimension is looked up by name at runtime; getIdentifier returns 0 when
        // none exists, and the height reported is then 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
