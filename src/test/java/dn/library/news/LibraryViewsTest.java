/*
 * Tests, under Robolectric, the news library's views: NativeView, NativeAdapter with
 * FragmentNativeDetail, GalleryView, and PlayerView with its DNPlayer. The nested classes are
 * small implementations of library interfaces that feed fixed articles, photos, qualities and a
 * video into these views. Events records listener callbacks as words, so a test can compare the
 * order of calls. Each test builds a bare AppCompatActivity, sets the view under test as its
 * content, and drives it with clicks, touch events and Waits looper steps. Articles and images are
 * fetched from the served addresses. Picasso's singleton is reset before each test, so image loads
 * do not wait on the previous test's clock.
 */
package dn.library.news;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dortero.news.Waits;
import dn.library.news.adapter.GalleryAdapter;
import dn.library.news.adapter.NativeAdapter;
import dn.library.news.control.*;
import dn.library.news.fragment.FragmentNativeDetail;
import dn.library.news.media.*;
import dn.library.news.model.*;
import dn.library.news.option.ViewDisplayType;
import dn.library.news.view.*;
import dn.library.utility.DNUtility;
import java.lang.reflect.Field;
import java.util.*;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryViewsTest {

    @Before
    public void newPicasso() {
        Waits.newPicasso();
    }

    /**
     * Article detail built from one HTML string. getControls parses it with NativeHelper and keeps
     * the result, so a test can later wait on those same image controls. It has no link listener
     * and no share URL, and it always asks for native display.
     */
    static class Page implements IArticleDetail {
        final String html;
        ArrayList<NativeControl> controls;
        Page(String html) { this.html = html; }
        /**
         * Every call parses the HTML again and replaces the stored controls.
         */
        public ArrayList<NativeControl> getControls(Activity a) { return controls = NativeHelper.getNativeControls(a, html); }
        public ILinkListener getLinkListener() { return null; }
        public ViewDisplayType getDisplayType() { return ViewDisplayType.NATIVE; }
        public String getShareUrl() { return null; }
    }

    /**
     * Photo whose caption and addresses carry its number n. Photo(2) gives the caption "Ảnh số 2"
     * and the share URL anh-2.html, which the gallery test expects as caption and share address.
     */
    static class Photo implements IPhoto {
        final int n;
        Photo(int n) { this.n = n; }
        public String getShareUrl() { return "http://news.example/anh-" + n + ".html"; }
        public String getContent() { return "Ảnh số " + n; }
        public String getThumbnailUrl() { return "http://img.news.example/gallery/" + n + ".jpg"; }
    }

    /**
     * Quality whose media address ends with its name plus ".mp4", so Quality("360p") ends in
     * "/360p.mp4". The player test builds its expected URIs this way.
     */
    static class Quality implements IQuality {
        final String name;
        Quality(String name) { this.name = name; }
        public String getName() { return name; }
        public String getMediaUrl() { return "http://video.news.example/videoplayback/abc/" + name + ".mp4"; }
    }

    /**
     * Offers three qualities. getMediaUrl is the 720p address, yet the player test expects the
     * 360p address to load first.
     */
    static class Video implements IVideo {
        public String getMediaUrl() { return "http://video.news.example/videoplayback/abc/720p.mp4"; }
        public List<IQuality> getQualities() { return Arrays.<IQuality>asList(new Quality("144p"), new Quality("360p"), new Quality("720p")); }
        public String getTitle() { return "Bản tin"; }
    }

    /**
     * Each callback adds one word to list, so list gives the order of calls. The player test
     * compares it with an expected sequence.
     */
    static class Events implements IVideoActionListener {
        final List<String> list = new ArrayList<>();
        public void onVideoStopped() { list.add("stopped"); }
        public void onPlayerExpaneded() { list.add("expanded"); }
        public void onPlayerCollapsed() { list.add("collapsed"); }
        public void onPlayerClosed() { list.add("closed"); }
        public void onInformationClicked(boolean full) { list.add("info"); }
        public void onFullScreenExpanded() { list.add("full"); }
        public void onFullScreenCollapsed() { list.add("normal"); }
        public void onSettingClicked(boolean full) { list.add("setting"); }
        public void onVideoPlayed() { list.add("played"); }
    }

    /**
     * Bare activity with no layout, brought through setup to the resumed state.
     */
    static AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    // Waits until every image among the controls shows its downloaded picture (480 px wide on the server).
    static void waitImages(List<NativeControl> controls) {
        // Only NativeImage controls are checked, through the ImageView that is child 0 of each
        // native view. While the picture is loading, a missing drawable or one that is not a
        // BitmapDrawable throws. Waits.until counts that as "not yet".
        for (NativeControl c : controls) {
            if (c instanceof NativeImage) {
                ImageView image = (ImageView) ((NativeImage) c).getNative().getChildAt(0);
                Waits.until("image", () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 480);
            }
        }
    }

    static String rowText(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString().replace('\u00a0', ' ').trim();
    }

    /**
     * Fakes a downward drag: press at y=20, moves from 100 to 800 in steps of 100, release at 800,
     * all with one timestamp. That distance is enough to start SwipeRefreshLayout's refresh.
     */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 100; y <= 800; y += 100) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
    }

    // Job 20: NativeView lists the controls with padding, passes links on, refreshes on a pull, shows web pages, releases.
    @Test
    public void nativeViewShowsListOrWebPage() throws Exception {
        AppCompatActivity a = activity();
        NativeView view = new NativeView(a);
        a.setContentView(view);
        List<String> clicked = new ArrayList<>();
        int[] refreshed = {0};
        view.setLinkListener(clicked::add);
        view.setRefreshListener(() -> refreshed[0]++);
        // nanoTime makes the image address new on every run, so the picture must be fetched
        // instead of taken from an earlier load.
        ArrayList<NativeControl> controls = NativeHelper.getNativeControls(a,
                "<p>Đoạn đầu <a href=\"http://news.example/y.html\">đọc tiếp</a></p><p><img src=\"http://img.news.example/nv/" + System.nanoTime() + ".png\"/></p>");
        view.loadViews(controls);
        ListView list = (ListView) view.findViewById(R.id.listView);
        // Two rows: the paragraph with the link, and the paragraph holding the image.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Đoạn đầu đọc tiếp", rowText(list, 0));
        waitImages(controls);

        View first = controls.get(0).getNative();
        // Controls start with 10 dp of padding, and setPadding applies the new value to controls
        // that already exist.
        assertEquals(DNUtility.dpToPixel(10), first.getPaddingLeft());
        assertEquals(DNUtility.dpToPixel(10), first.getPaddingTop());
        view.setPadding(20);
        assertEquals(DNUtility.dpToPixel(20), first.getPaddingLeft());

        Spanned text = (Spanned) ((TextView) first).getText();
        // Clicking the HyperLink span passes its href to the link listener, which is the first
        // entry in clicked.
        text.getSpans(0, text.length(), HyperLink.class)[0].onClick(first);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) view.findViewById(R.id.refreshView2);
        pull(pull);
        assertTrue(pull.isRefreshing());
        // Robolectric draws nothing, so the spinner's end-of-animation call to the listener is made here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // One refresh reaches the listener, and the spinner stops.
        assertEquals(1, refreshed[0]);
        assertFalse(pull.isRefreshing());

        // WEB mode shows the refreshView1 layout with the WebView and hides the native list's
        // refreshView2.
        view.setDisplayType(ViewDisplayType.WEB);
        assertEquals(View.VISIBLE, view.findViewById(R.id.refreshView1).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.refreshView2).getVisibility());
        WebView web = (WebView) view.findViewById(R.id.webView);
        view.loadView("http://news.example/tuyen-metro-so-1-chinh-thuc-don-khach-1001.html");
        assertEquals("http://news.example/tuyen-metro-so-1-chinh-thuc-don-khach-1001.html", shadowOf(web).getLastLoadedUrl());
        // Calls the WebViewClient's link hook directly, and that URL must also reach the link
        // listener.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/z.html");
        assertEquals(Arrays.asList("http://news.example/y.html", "http://news.example/z.html"), clicked);

        view.release();
        // release empties the list's adapter.
        assertEquals(0, list.getAdapter().getCount());
    }

    // Job 21: NativeAdapter pages IArticleDetail items that the IRequestAction fetches into the ArticleManager.
    @Test
    public void nativeAdapterPagesRequestedArticles() {
        AppCompatActivity a = activity();
        ViewPager pager = new ViewPager(a);
        // A fragment pager adapter adds its fragments into the pager's id, so the pager needs one
        // before setAdapter.
        pager.setId(View.generateViewId());
        a.setContentView(pager);
        String[] aliases = {"tuyen-metro-so-1-chinh-thuc-don-khach-1001", "ha-noi-mo-rong-pho-di-bo-1002"};
        ArticleManager manager = new ArticleManager();
        // The adapter takes its page count from the manager's size: two.
        manager.setSize(aliases.length);
        List<Integer> shown = new ArrayList<>();
        // Kept in an array so the request runnables, created inside the anonymous class, can reach
        // the adapter after it is constructed.
        NativeAdapter[] adapter = new NativeAdapter[1];
        adapter[0] = new NativeAdapter(a.getSupportFragmentManager(), pager, manager, new IRequestAction() {
            // The returned runnable fetches the article's detail JSON over HTTP on whichever
            // thread runs it and stores a Page at index i. It then posts initItems(i) to the UI
            // thread. Any failure is rethrown unchecked.
            public Runnable requestArticle(int i) {
                return () -> {
                    try {
                        JSONObject json = new JSONObject(DNUtility.stringFromHttpGet("http://api.news.example/api/detail.json?ArticleAlias=" + aliases[i]));
                        manager.put(i, new Page(json.getJSONObject("Data").getString("ArticleContent")));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    a.runOnUiThread(() -> adapter[0].initItems(i));
                };
            }

            // Records each index whose callback runs, so the test can check which articles were
            // shown.
            public Runnable callBack(int i) {
                return () -> shown.add(i);
            }
        });
        pager.setAdapter(adapter[0]);
        // Pages are tagged with their index, and page 1 existing means the pager has built both
        // pages.
        Waits.until("pages", () -> pager.findViewWithTag(1) != null);
        assertEquals(2, adapter[0].getCount());

        // Starting item 0 by hand must end with its callback. After the images load, 0 is the only
        // index recorded.
        adapter[0].initItems(0);
        Waits.until("article 0 shown", () -> shown.contains(0));
        NativeView page = (NativeView) pager.findViewWithTag(0);
        ListView list = (ListView) page.findViewById(R.id.listView);
        assertTrue(rowText(list, 0).startsWith("Sáng nay, tuyến metro số 1"));
        waitImages(((Page) manager.get(0)).controls);
        assertEquals(Arrays.asList(0), shown);

        // A page the system recreates from its arguments keeps its index and needs no request action.
        FragmentNativeDetail restored = new FragmentNativeDetail();
        // Copies the arguments that newInstance builds onto an empty fragment, as the system does
        // when it restores one. commitNow attaches the fragment at once, so its view can be read
        // on the next line.
        restored.setArguments(FragmentNativeDetail.newInstance(manager, 1, null).getArguments());
        a.getSupportFragmentManager().beginTransaction().add(restored, "restored").commitNow();
        assertTrue(restored.getView().findViewWithTag(1) instanceof NativeView);
    }

    // Job 22: GalleryView pages IPhoto items with a counter and caption; a tap hides them, another shows them.
    @Test
    public void galleryPagesPhotos() {
        AppCompatActivity a = activity();
        GalleryView gallery = new GalleryView(a);
        a.setContentView(gallery);
        gallery.initialize();
        ArrayList<IPhoto> photos = new ArrayList<>(Arrays.<IPhoto>asList(new Photo(1), new Photo(2), new Photo(3)));
        gallery.setAdapter(new GalleryAdapter(a, 300, photos), 0);
        TextView counter = (TextView) gallery.findViewById(R.id.gallery_number_view);
        TextView caption = (TextView) gallery.findViewById(R.id.gallery_content_view);
        View captionBox = gallery.findViewById(R.id.gallery_scroll_view);
        // The counter shows the position plus one over the photo count, so the first photo gives
        // "1/3".
        assertEquals("1/3", counter.getText().toString());
        assertEquals("Ảnh số 1", caption.getText().toString());

        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_view);
        pager.setCurrentItem(1);
        assertEquals("2/3", counter.getText().toString());
        assertEquals("Ảnh số 2", caption.getText().toString());
        // The share address follows the current photo.
        assertEquals("http://news.example/anh-2.html", gallery.getShareUrl());

        // With three photos, the pager ends up holding a page for each one.
        Waits.until("photos", () -> pager.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            View cell = pager.getChildAt(i);
            // The spinner is hidden once the picture has loaded, and only then is hasImage
            // checked.
            Waits.until("photo " + i, () -> cell.findViewById(R.id.progress).getVisibility() == View.GONE);
            assertTrue(((SubsamplingScaleImageView) cell.findViewById(R.id.image)).hasImage());
        }

        View image = pager.getChildAt(0).findViewById(R.id.image);
        // One tap on the picture hides the counter and the caption box, and a second tap shows
        // them again.
        image.performClick();
        Waits.until("hidden", () -> counter.getVisibility() == View.GONE && captionBox.getVisibility() == View.GONE);
        image.performClick();
        Waits.until("shown", () -> counter.getVisibility() == View.VISIBLE && captionBox.getVisibility() == View.VISIBLE);
    }

    static PlayerView player(AppCompatActivity a) {
        PlayerView player = new PlayerView(a);
        a.setContentView(player);
        // Runs 200 ms of looper time, so the player's initial layout work has finished before a
        // test uses it.
        Waits.idle(200);
        return player;
    }

    // Job 23: PlayerView plays an IVideo with quality options, a controller, full screen and close.
    @Test
    public void playerPlaysVideoWithQualities() throws Exception {
        AppCompatActivity a = activity();
        PlayerView player = player(a);
        // The DNPlayer is the first child of the PlayerView's first child.
        DNPlayer dn = (DNPlayer) ((ViewGroup) player.getChildAt(0)).getChildAt(0);
        Events events = new Events();
        player.setVideoActionListener(events);
        player.setSettingType(SettingType.QUALITY);
        player.playVideo(new Video());
        VideoView video = (VideoView) dn.findViewById(R.id.playerVideoView);
        String url360 = new Quality("360p").getMediaUrl();
        // With the QUALITY setting, the player loads the 360p address and not the video's own 720p
        // address.
        assertEquals(url360, shadowOf(video).getVideoURIString());
        Waits.until("expanded", () -> video.getVisibility() == View.VISIBLE && events.list.contains("expanded"));
        assertTrue(dn.getLayoutParams().height > 0);

        // ShadowMediaPlayer needs media info for a data source before prepare. Here that is 65000
        // ms of duration and no preparation delay, and 65 s appears on screen as "01:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url360), new ShadowMediaPlayer.MediaInfo(65000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(url360);
        mp.prepare();
        // onPrepared is called by hand, because the shadow VideoView does not prepare media
        // itself.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        Waits.idle(1100); // lets the position polling start, so the close below ends it
        assertEquals("Bản tin", ((TextView) dn.findViewById(R.id.playerTitle)).getText().toString());
        assertEquals("01:05", ((TextView) dn.findViewById(R.id.playerDuration)).getText().toString());
        // The loading spinner is hidden once the video is prepared.
        assertEquals(View.GONE, dn.findViewById(R.id.playerProgress).getVisibility());

        dn.findViewById(R.id.playerSetting).performClick();
        Waits.until("qualities shown", () -> dn.findViewById(R.id.playerQualityGroup).getVisibility() == View.VISIBLE);
        RadioGroup qualities = (RadioGroup) dn.findViewById(R.id.playerQualityGroup);
        // One radio button per quality, with 360p checked to match the address loaded.
        assertEquals(3, qualities.getChildCount());
        assertEquals("360p", ((RadioButton) qualities.findViewById(qualities.getCheckedRadioButtonId())).getText().toString());
        // Child 2 is the 720p button. Choosing it switches the video address, and the group is
        // then taken off the screen.
        qualities.getChildAt(2).performClick();
        assertEquals(new Quality("720p").getMediaUrl(), shadowOf(video).getVideoURIString());
        Waits.until("qualities hidden", () -> qualities.getParent() == null);

        View controller = dn.findViewById(R.id.playerController);
        // Each tap on the player toggles the controller's visibility.
        dn.performClick();
        assertEquals(View.GONE, controller.getVisibility());
        dn.performClick();
        assertEquals(View.VISIBLE, controller.getVisibility());

        dn.findViewById(R.id.playerFullScreen).performClick();
        Waits.until("full screen", () -> events.list.contains("full"));
        // Full screen asks for landscape and stretches the player's height to MATCH_PARENT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, dn.getLayoutParams().height);

        dn.findViewById(R.id.playerClose).performClick();
        // Close returns to portrait, then reports that the video stopped, the player closed and
        // the player collapsed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        Waits.until("collapsed", () -> events.list.contains("collapsed") && video.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("expanded", "played", "setting", "full", "stopped", "closed", "collapsed"), events.list);
    }

    /**
     * Counts live threads whose stack contains a frame from a DNPlayer nested class (names
     * starting with "DNPlayer$"). The test treats that count as the number of position-polling
     * threads.
     */
    static long polling() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().startsWith(DNPlayer.class.getName() + "$"))).count();
    }

    // A player taken off the screen while it plays stops polling the position.
    @Test
    public void removedPlayerStopsPolling() throws Exception {
        AppCompatActivity a = activity();
        PlayerView player = player(a);
        player.playVideo(new Video());
        VideoView video = (VideoView) player.findViewById(R.id.playerVideoView);
        String url = shadowOf(video).getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(url);
        mp.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        // Once the video is prepared, exactly one such thread should be running.
        Waits.until("the position polling", () -> polling() == 1);
        // Replacing the content takes the player off the screen, and the polling thread must then
        // end.
        a.setContentView(new View(a));
        Waits.until("the polling ended", () -> polling() == 0);
    }

    // A null video is ignored: the player stays collapsed and reports nothing.
    @Test
    public void nullVideoIsIgnored() {
        AppCompatActivity a = activity();
        PlayerView player = player(a);
        Events events = new Events();
        player.setVideoActionListener(events);
        // After 400 ms with a null video, the video view stays hidden, the player container keeps
        // a height of 0, and no event is recorded.
        player.playVideo(null);
        Waits.idle(400);
        assertEquals(View.GONE, player.findViewById(R.id.playerVideoView).getVisibility());
        assertEquals(0, ((ViewGroup) player.getChildAt(0)).getChildAt(0).getHeight());
        assertTrue(events.list.isEmpty());
    }
}
