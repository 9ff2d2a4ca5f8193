/*
 * Robolectric tests for the utility library: ImageDownloader, Task.runAsync and SocialHelper.
 * Recorder and Steps turn callbacks into lists of event names, so each test checks the order of
 * events and which thread ran them. cutImage starts a loopback socket server that sends a PNG's
 * headers and only half its body, then resets the connection. signIn drives the sign-in WebView
 * dialog by calling its WebViewClient directly: first a failed side resource, then the landing
 * address. Tests that wait for work off the main thread poll with Waits.until before asserting.
 */
package dn.library.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dortero.news.Waits;
import dn.library.utility.cache.*;
import dn.library.utility.social.*;
import dn.library.utility.task.*;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesLibTest {

    /**
     * Records each DownloadResponse callback by name in arrival order, in a synchronized list so
     * the test thread can read it while callbacks add to it, and keeps the last bitmap and path
     * received.
     */
    static class Recorder extends DownloadResponse {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        Bitmap bitmap;
        String path;
        public void onStarted() { events.add("started"); }
        public void onFinishedWithBitmap(Bitmap b) { bitmap = b; events.add("bitmap"); }
        public void onFinishedWithLocalPath(String p) { path = p; events.add("path"); }
        public void onError() { events.add("error"); }
    }

    /**
     * Records which ITaskListener callbacks ran and whether each ran on the thread that built it;
     * the strings are chosen so the expected sequence reads running, finished.
     */
    static class Steps implements ITaskListener {
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Captured at construction, so a Steps built on the test's main thread is what makes the
         * main-thread checks meaningful.
         */
        final Thread main = Thread.currentThread();
        public void onRunning() { list.add(Thread.currentThread() == main ? "running on main" : "running"); }
        public void onFinished() { list.add(Thread.currentThread() == main ? "finished" : "finished off main"); }
    }

    static Activity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    static String image(String name) {
        // nanoTime makes every address unique, so no cached file or memory entry from an earlier
        // call can answer it.
        return "http://img.news.example/lib/" + System.nanoTime() + "-" + name + ".png";
    }

    // Job 24: bitmaps and local paths come from the image host, later asks hit the memory cache, release empties it.
    @Test
    public void imageDownloaderGivesBitmapsAndLocalPaths() {
        ImageDownloader downloader = new ImageDownloader(activity(), 300, 4);
        String url = image("a"), other = image("b");
        Recorder first = new Recorder(), again = new Recorder(), local = new Recorder(), afterRelease = new Recorder();
        downloader.downloadAsync(ResponseType.BITMAP, url, first);
        Waits.until("bitmap", () -> first.bitmap != null);
        assertEquals(480, first.bitmap.getWidth());
        // A first request reports started before the bitmap.
        assertEquals(Arrays.asList("started", "bitmap"), first.events);

        downloader.downloadAsync(ResponseType.BITMAP, url, again);
        // A repeat of the same url is answered at once from memory with the same Bitmap object and
        // no started event, which is why no wait is needed.
        assertSame(first.bitmap, again.bitmap);
        assertEquals(Arrays.asList("bitmap"), again.events);

        downloader.downloadAsync(ResponseType.LOCAL_PATH, other, local);
        Waits.until("local path", () -> local.path != null);
        // The path equals the absolute form of CacheManager.getLocalPath for that url, and the
        // file there is not empty.
        assertEquals(new File(CacheManager.getLocalPath(other)).getAbsolutePath(), local.path);
        assertTrue(new File(local.path).length() > 0);

        downloader.release();
        // release recycles the cached bitmap, so the next request for the same url goes through
        // started again.
        assertTrue(first.bitmap.isRecycled());
        downloader.downloadAsync(ResponseType.BITMAP, url, afterRelease);
        Waits.until("bitmap again", () -> afterRelease.bitmap != null);
        assertEquals(Arrays.asList("started", "bitmap"), afterRelease.events);
    }

    /**
     * An image host on this machine that answers the given number of requests with the headers and
     * half of a picture, then resets the connection, as a dropped network would.
     */
    public static String cutImage(int requests, AtomicInteger answered) throws Exception {
        // Fetches the whole picture once to learn its bytes and size.
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (InputStream in = new URL(image("whole")).openStream()) {
            for (int b; (b = in.read()) != -1; ) whole.write(b);
        }
        // Port 0 picks a free port; the socket listens on loopback only.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread host = new Thread(() -> {
            try (ServerSocket s = server) {
                for (int i = 0; i < requests; i++) {
                    try (Socket c = s.accept()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        // Skips the request line and headers up to the blank line that ends them.
                        while (!r.readLine().isEmpty()) { }
                        OutputStream out = c.getOutputStream();
                        // Content-Length promises the whole size while only half is written, so
                        // the client gets a short body.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + whole.size() + "\r\n\r\n").getBytes());
                        out.write(whole.toByteArray(), 0, whole.size() / 2);
                        out.flush();
                        // The pause gives the client time to read the half before the reset.
                        Thread.sleep(200);
                        // SO_LINGER on with timeout 0 makes close send a reset instead of a normal
                        // end of stream.
                        c.setSoLinger(true, 0);
                    }
                    // Counted only after the socket is closed, so a caller can wait on answered to
                    // know the reset happened.
                    answered.incrementAndGet();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so a host still blocked in accept does not keep the JVM alive.
        host.setDaemon(true);
        host.start();
        // A unique path per call, so the cache never already holds this url.
        return "http://127.0.0.1:" + server.getLocalPort() + "/cut-" + System.nanoTime() + ".png";
    }

    // A download cut short is an error, and leaves no file to be taken for the picture later.
    @Test
    public void imageDownloaderDropsACutDownload() throws Exception {
        ImageDownloader downloader = new ImageDownloader(activity(), 300, 4);
        String url = cutImage(1, new AtomicInteger());
        Recorder cut = new Recorder();
        downloader.downloadAsync(ResponseType.BITMAP, url, cut);
        // Waits for exactly two events, then checks they are started followed by error.
        Waits.until("the answer", () -> cut.events.size() == 2);
        assertEquals(Arrays.asList("started", "error"), cut.events);
        // No file is left at the url's local path, so a partial download is never later served as
        // the picture.
        assertFalse(new File(CacheManager.getLocalPath(url)).exists());
    }

    // ImageDownloader serves waiting requests oldest first.
    @Test
    public void imageDownloaderServesQueueInOrder() {
        ImageDownloader downloader = new ImageDownloader(activity(), 300, 4);
        List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
        for (int i = 0; i < 4; i++) {
            final int n = i;
            downloader.downloadAsync(ResponseType.BITMAP, image("q" + i), new DownloadResponse() {
                public void onFinishedWithBitmap(Bitmap bitmap) { done.add(n); }
            });
        }
        Waits.until("all four", () -> done.size() == 4);
        // The four requests, queued back to back, must finish in the order they were made.
        assertEquals(Arrays.asList(0, 1, 2, 3), done);
    }

    // Job 25: the work runs off the main thread behind a waiting dialog, which closes when it finishes.
    @Test
    public void taskRunsBehindWaitingDialog() {
        Activity a = activity();
        Steps steps = new Steps();
        // The last argument is the message shown in the waiting dialog.
        Task.runAsync(TaskType.NORMAL, a, steps, "Đang tải...");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Đang tải...", dialog.getContentView().getText().toString());
        Waits.until("finished", () -> steps.list.size() == 2);
        // onRunning ran off the main thread and onFinished on it.
        assertEquals(Arrays.asList("running", "finished"), steps.list);
        // The dialog is closed once both callbacks have run.
        assertFalse(dialog.isShowing());
    }

    // ONLINE_ONLY: offline it only shows the message and never calls the listener; online it runs.
    @Test
    public void onlineOnlyTaskRefusesOffline() {
        Activity a = activity();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored for the online half.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how this test makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Steps offline = new Steps();
        Task.runAsync(TaskType.ONLINE_ONLY, a, offline);
        // There is nothing to wait for when no callback should come, so it idles 300 ms before
        // checking.
        Waits.idle(300);
        assertEquals("Vui lòng kiểm tra kết nối mạng!", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.list.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        Steps steps = new Steps();
        Task.runAsync(TaskType.ONLINE_ONLY, a, steps);
        // With the saved network restored, the same task type runs both callbacks.
        Waits.until("online task", () -> steps.list.size() == 2);
    }

    /**
     * Depth-first search for the first WebView in a view tree; returns null if there is none.
     */
    static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    // Opens the sign-in dialog and lands on the given address, or where the sign-in service redirects.
    static Dialog signIn(SocialHelper helper, String landing) throws Exception {
        helper.authorize();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = find(dialog.getWindow().getDecorView());
        // A picture of the sign-in page failing to load leaves the dialog open.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://www.facebook.com/images/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, null);
        assertTrue(dialog.isShowing());
        if (landing == null) {
            // With no landing given, requests the last loaded URL without following redirects and
            // takes its Location header as the landing address.
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            c.setInstanceFollowRedirects(false);
            landing = c.getHeaderField("Location");
        }
        // Hands the landing address to the WebViewClient as if the WebView had navigated there,
        // which is what finishes the sign-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landing);
        return dialog;
    }

    // Job 26: Facebook and Google sign-in from the redirect store the user; Facebook shares a link and a text; log out.
    @Test
    public void socialSignInShareAndLogout() throws Exception {
        Activity a = activity();
        SocialHelper.initialize(a);
        SocialHelper facebook = new SocialHelper(a, Provider.FACEBOOK);
        int[] calls = {0};
        // The callback counts completed sign-ins.
        facebook.setCallBack(() -> calls[0]++);
        Dialog dialog = signIn(facebook, null);
        Waits.until("signed in", () -> calls[0] == 1);
        // A successful sign-in closes the dialog.
        assertFalse(dialog.isShowing());
        // A new helper for the same provider reads the user back, so the user was stored, not only
        // held by this helper.
        User user = new SocialHelper(a, Provider.FACEBOOK).getUser();
        assertEquals("Nguyễn Văn An", user.name);
        assertEquals("an.nguyen@example.com", user.email);
        assertEquals("http://graph.facebook.com/100001/picture", user.picture);

        facebook.shareUrl("http://news.example/tuyen-metro-so-1-chinh-thuc-don-khach-1001.html");
        // Each share shows one toast, so the toast count tells when each share is done.
        Waits.until("link shared", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("Đã chia sẻ!", ShadowToast.getTextOfLatestToast());
        facebook.shareText("Tin hay");
        Waits.until("text shared", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Đã chia sẻ!", ShadowToast.getTextOfLatestToast());

        SocialHelper google = new SocialHelper(a, Provider.GOOGLE);
        boolean[] googleIn = {false};
        google.setCallBack(() -> googleIn[0] = true);
        signIn(google, null);
        Waits.until("google signed in", () -> googleIn[0]);
        assertEquals("an.nguyen@example.com", google.getUser().email);
        google.logout();
        // After the Google logout, neither helper has a user, including the Facebook one.
        assertNull(google.getUser());
        assertNull(facebook.getUser());
    }

    // A forged Facebook token (after a good sign-in) or Google code fails the sign-in: a message, no user stored, no callback.
    @Test
    public void socialBadTokenStoresNoUser() throws Exception {
        Activity a = activity();
        SocialHelper.initialize(a);
        int[] calls = {0};
        // Landing addresses carrying a token or code that the sign-in must refuse.
        String[][] cases = {
                {"FACEBOOK", "http://www.facebook.com/connect/login_success.html#access_token=tok-forged&expires_in=1"},
                {"GOOGLE", "http://accounts.google.com/o/oauth2/approval?code=google-999"}};
        // A signed-in user first: the refused sign-in logs out and must not bring the user back.
        SocialHelper facebook = new SocialHelper(a, Provider.FACEBOOK);
        facebook.setCallBack(() -> calls[0]++);
        signIn(facebook, null);
        Waits.until("signed in", () -> calls[0] == 1);
        for (String[] c : cases) {
            SocialHelper helper = c[0].equals("FACEBOOK") ? facebook : new SocialHelper(a, Provider.GOOGLE);
            helper.setCallBack(() -> calls[0]++);
            int toasts = ShadowToast.shownToastCount();
            // The explicit landing replaces the redirect lookup.
            signIn(helper, c[1]);
            Waits.until("sign-in error", () -> ShadowToast.shownToastCount() == toasts + 1);
            assertEquals("Lỗi đăng nhập!", ShadowToast.getTextOfLatestToast());
            // A fresh helper for that provider finds no user, so a refused sign-in also clears the
            // Facebook user stored earlier.
            assertNull(new SocialHelper(a, Provider.valueOf(c[0])).getUser());
        }
        // Only the first, good sign-in ran a callback.
        assertEquals(1, calls[0]);
    }
}
