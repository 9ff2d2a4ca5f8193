/*
 * Tests, under Robolectric, the app's service layer against a local server whose port comes from
 * the news.port system property. The tests cover ad requests on the detail screen, analytics hits,
 * the version check, notification parsing, HTTPConnection, and JSONParser signing and requests.
 * They also cover CacheManager's save, size, clear and failed-download paths. Ad.REQUESTED and
 * EasyTracker.HITS are static collections that a test clears before it acts and reads afterwards.
 * Asynchronous answers are awaited with Waits.until, and @After drains pending tasks. The pairs,
 * hmac and bytesIn helpers build the values that results are compared against.
 */
package com.dortero.news;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.dortero.news.api.APIHelper;
import com.dortero.news.api.HTTPConnection;
import com.dortero.news.api.JSONParser;
import com.dortero.news.app.Utilities;
import com.dortero.news.pnpn.ObjNotification;
import com.facebook.ads.Ad;
import com.google.analytics.tracking.android.EasyTracker;

import dn.library.utility.ServicesLibTest;
import dn.library.utility.cache.CacheManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @After
    public void settle() {
        Waits.settle();
    }

    /**
     * Built once when the class loads. If news.port is unset, string concatenation puts the text
     * "null" where the port should be.
     */
    static final String BASE = "http://127.0.0.1:" + System.getProperty("news.port");

    @Test
    public void detailScreenAsksBothAdsWithTheServedPlacementIds() {
        // Clears placement ids left by earlier tests, so the ids that are requested must be the
        // ones the server supplies.
        Utilities.setPlacementIds(null);
        Ad.REQUESTED.clear();
        ActivityMain main = MainScreenTest.startMain();
        ListView list = MainScreenTest.list(main, 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = Robolectric.buildActivity(ActivityArticleDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Both ads are asked for while the detail screen is set up, in this order, before any
        // waiting.
        assertEquals(Arrays.asList("100200300400500_600700800900102", "100200300400500_600700800900101"), new ArrayList<>(Ad.REQUESTED));
        Waits.idle(200);
        // After about 200 ms of looper time, the layoutFan area is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutFan).getVisibility());
    }

    @Test
    public void screenStartStopAndEventsAreTracked() {
        EasyTracker.HITS.clear();
        // setup runs create, start and resume, which produces the activityStart hit.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        Waits.until("the home page's list", () -> MainScreenTest.list(controller.get(), 0).getAdapter().getCount() > 0);
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        // Pausing and stopping produce the activityStop hit, and the menu item in between produces
        // the event hit.
        controller.pause().stop();
        List<String> hits = new ArrayList<>();
        // Iterates over a copy, so a hit added by another thread during the loop cannot break the
        // iteration. A screen hit (one with &cd) is summarised as type plus screen name. Any other
        // hit is summarised as type plus category/action/label, for example "event
        // ActivityMain/Offline/offline".
        for (Map<String, String> hit : new ArrayList<>(EasyTracker.HITS))
            hits.add(hit.get("&t") + " " + (hit.containsKey("&cd") ? hit.get("&cd") : hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el")));
        assertEquals(Arrays.asList("activityStart com.dortero.news.ActivityMain", "event ActivityMain/Offline/offline",
                "activityStop com.dortero.news.ActivityMain"), hits);
    }

    @Test
    public void newVersionCheckAsksTheVersionService() throws Exception {
        Activity host = MainScreenTest.startMain();
        // Sends the installed versionName, so the answer reflects what the server returns for this
        // build.
        String version = host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionName;
        JSONObject[] answer = new JSONObject[1];
        APIHelper.getNewVersionAsync(host, host.getPackageName(), version, "android", r -> answer[0] = r);
        Waits.until("the version answer", () -> answer[0] != null);
        assertTrue(answer[0].getJSONObject("Data").getBoolean("HasNewVersion"));
        assertEquals("1.2.0", answer[0].getJSONObject("Data").getString("Version"));
    }

    @Test
    public void notificationPayloadParsesAndNeedsItsKeys() throws Exception {
        // id and type arrive as strings and must come out as the ints 7 and 2.
        JSONObject json = new JSONObject("{\"id\":\"7\",\"type\":\"2\",\"icon\":\"http://img.news.example/i.png\","
                + "\"url\":\"http://news.example/a.html\",\"message\":\"Tin mới\",\"title\":\"Tiêu đề\"}");
        ObjNotification n = ObjNotification.parserObjNotification(json);
        assertEquals(7, n.getID());
        assertEquals(2, n.getType());
        assertEquals("http://news.example/a.html", n.getLink());
        assertEquals("Tin mới", n.getMessage());
        assertEquals("Tiêu đề", n.getTitle());
        // The payload has no user id key, so the getter gives null.
        assertNull(n.getUserID());
        json.remove("url");
        // Without "url", the parser returns null instead of an object with parts missing.
        assertNull(ObjNotification.parserObjNotification(json));
    }

    @Test
    public void httpConnectionGetsPostsAndUploads() throws Exception {
        HTTPConnection get = new HTTPConnection(BASE + "/echo-like?x=1");
        JSONObject echo = new JSONObject(get.getString());
        // /echo-like answers with a JSON echo of the method, path and query.
        assertEquals("GET /echo-like 1", echo.getString("method") + " " + echo.getString("path") + " " + echo.getJSONObject("query").getString("x"));

        HTTPConnection image = new HTTPConnection(BASE + "/photo.png");
        byte[] png = image.getArrByteContent();
        // Bytes 1 to 3 of the PNG signature spell "PNG" (byte 0 is not ASCII), which shows the
        // whole body arrived as raw bytes.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        // Both the total field and getSize must equal the number of bytes read.
        assertEquals(png.length, image.total);
        assertEquals(png.length, image.getSize());

        JSONObject form = new JSONObject(get.SendData(BASE + "/form", Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "Bài viết hay"))));
        // The Vietnamese form value must round-trip unchanged, which checks how the post body is
        // encoded.
        assertEquals("POST 1 Bài viết hay", form.getString("method") + " " + form.getJSONObject("form").getString("a") + " " + form.getJSONObject("form").getString("b"));

        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), png);
        new HTTPConnection(BASE + "/upload").sentImageToServer(file);
        JSONObject last = new JSONObject(new HTTPConnection(BASE + "/last").getString());
        assertEquals("POST /upload", last.getString("method") + " " + last.getString("path"));
        // The upload is sent as the userfile field, and /last reports that field's size from the
        // previous request.
        assertEquals(png.length, last.getJSONObject("files").getInt("userfile"));
    }

    /**
     * Keys are k0, k1, and so on in order, so pairs("a", "b") gives k0=a and k1=b.
     */
    static List<NameValuePair> pairs(String... values) {
        List<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++)
            list.add(new BasicNameValuePair("k" + i, values[i]));
        return list;
    }

    /**
     * Expected signature: HMAC-SHA256 over the UTF-8 bytes, written as two lowercase hex digits
     * per byte, giving 64 characters.
     */
    static String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("SIGN_KEY_PLACEHOLDER".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes("UTF-8")))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    public void jsonParserSignsTheLastFourValuesAndRequests() throws Exception {
        // createSign signs the values of at most the last four pairs, joined in reverse order. For
        // a to e, "a" is left out and the text is "edcb". Two pairs give "ba", and no pairs give
        // an empty text.
        assertEquals(hmac("edcb"), JSONParser.createSign(pairs("a", "b", "c", "d", "e")));
        assertEquals(hmac("ba"), JSONParser.createSign(pairs("a", "b")));
        assertEquals(hmac(""), JSONParser.createSign(pairs()));

        JSONParser parser = new JSONParser();
        List<NameValuePair> query = pairs("tin tức");
        // Each method is tried through both the string and the stream request. GET must carry k0
        // in the query and POST must carry it in the form.
        for (String method : new String[]{"GET", "POST"}) {
            String text = parser.makeHttpRequest(RuntimeEnvironment.getApplication(), BASE + "/search", method, query);
            String stream = HTTPConnection.convertStreamToString(parser.makeHttpRequestInputStream(BASE + "/search", method, query));
            for (String s : new String[]{text, stream}) {
                JSONObject echo = new JSONObject(s);
                assertEquals(method, echo.getString("method"));
                assertEquals("tin tức", echo.getJSONObject(method.equals("GET") ? "query" : "form").getString("k0"));
            }
        }
        OfflineTest.disconnect();
        // Once the network is disconnected, makeHttpRequest returns null.
        assertNull(parser.makeHttpRequest(RuntimeEnvironment.getApplication(), BASE + "/search", "POST", query));
    }

    /**
     * Adds up the sizes of the files directly inside dir. Subfolders are not entered.
     */
    static long bytesIn(File dir) {
        long n = 0;
        for (File f : dir.listFiles())
            n += f.length();
        return n;
    }

    @Test
    public void cacheSavesReadsCountsAndClears() throws Exception {
        // An activity serves as host for the clear-cache dialog and toast.
        Activity host = Robolectric.buildActivity(ActivityOffline.class).setup().get();
        String url = "http://img.news.example/cache/photo.png";
        File image = new File(CacheManager.getLocalPath(url));
        // The texts folder sits beside the image folder's parent, which follows from the layout of
        // the local image path.
        File texts = new File(image.getParentFile().getParentFile(), "texts");
        CacheManager.saveText("note", "Tin đã lưu");
        CacheManager.saveImage(host, url);
        // Cache size is in megabytes as a float: 2,097,152 bytes gives 2097152 / 1024 / 1024 =
        // 2.0. The exact comparison holds because both sides are computed in the same way.
        Waits.until("the text and the image saved and counted", () -> "Tin đã lưu".equals(CacheManager.getText("note"))
                && image.length() > 0 && CacheManager.getCacheSize() == (bytesIn(texts) + bytesIn(image.getParentFile())) / 1024f / 1024f);
        // Once the image is saved, getImageUrl gives the local file path instead of the web
        // address.
        assertEquals(image.getPath(), CacheManager.getImageUrl(url));

        boolean[] after = {false};
        // Clearing shows a waiting dialog, then runs the callback. By then the dialog is closed,
        // the files and texts are gone, the size is 0, and a completion toast has been shown.
        CacheManager.clearCache(host, () -> after[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(OfflineTest.hasText(dialog.getWindow().getDecorView(), "Vui lòng chờ trong giây lát..."));
        Waits.until("the cache cleared", () -> after[0]);
        assertFalse(dialog.isShowing());
        assertFalse(image.exists());
        assertNull(CacheManager.getText("note"));
        assertEquals(0f, CacheManager.getCacheSize(), 0f);
        assertEquals("Hoàn tất!", ShadowToast.getTextOfLatestToast());

        // An image whose download is cut short is not kept: its address stays the network one.
        AtomicInteger answered = new AtomicInteger();
        // answered counts the requests the served address answers, and the test waits until both
        // are answered.
        String cut = ServicesLibTest.cutImage(2, answered);
        CacheManager.saveImage(host, cut);
        Waits.until("both requests answered", () -> answered.get() == 2);
        // Drains pending tasks, so any write that was going to happen has finished before the test
        // checks that no file exists.
        Waits.settle();
        assertFalse(new File(CacheManager.getLocalPath(cut)).exists());
        assertEquals(cut, CacheManager.getImageUrl(cut));
    }
}
