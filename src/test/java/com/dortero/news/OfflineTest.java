/*
 * Tests, under Robolectric, the offline-download screen that opens from the main screen's menu.
 * openOffline starts ActivityOffline from the intent the menu item fires, and the row, box and
 * text helpers read its category list and labels. Each test ticks categories and presses the
 * download toggle. It then waits with Waits.until for the toggle to turn off, and checks the cache
 * through CacheManager and the selection kept on a reopened screen. disconnect replaces the active
 * network with a disconnected one for the rest of a test. Every test starts with
 * DownloadOffline.INSTANCE cleared and ends by letting background tasks drain, so no download
 * state or late result reaches the next test.
 */
package com.dortero.news;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortero.news.api.APIHelper;
import com.dortero.news.app.DownloadOffline;

import dn.library.utility.cache.CacheManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @After
    public void settle() {
        // Waits for the AsyncTask pool and the main looper to empty, so that a download or page
        // load still running cannot deliver its result into the next test's app.
        Waits.settle();
    }

    @Before
    public void freshDownloader() {
        // Statics outlive each test, so the previous test's downloader, with its ticked categories
        // and running state, is dropped here.
        DownloadOffline.INSTANCE = null;
    }

    static ActivityOffline openOffline(ActivityMain main) {
        // The menu handler is expected to start ActivityOffline. Under Robolectric the shadow only
        // records the intent, so the test takes that intent and builds the activity itself; setup
        // runs it through create, start and resume.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_offline));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityOffline.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityOffline.class, intent).setup().get();
    }

    static View row(ActivityOffline offline, int row) {
        ListView list = (ListView) offline.findViewById(R.id.listView);
        // Asks the adapter for the row at this position, passing no view to recycle, so the row is
        // built whether or not the list has laid it out on screen.
        return list.getAdapter().getView(row, null, list);
    }

    static CheckBox box(ActivityOffline offline, int row) {
        return row(offline, row).findViewById(R.id.check);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of a view tree that returns true at the first TextView whose text
     * contains the string. A leaf that is not a TextView gives false.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    static void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a Wi-Fi network info whose state is DISCONNECTED, so the app's connectivity
        // checks see no connection from here to the end of the test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    static ToggleButton download(ActivityOffline offline) {
        ToggleButton download = (ToggleButton) offline.findViewById(R.id.download);
        // A click flips the toggle and runs its listener. The tests read checked as "download
        // running" and wait for it to return to unchecked.
        download.performClick();
        return download;
    }

    @Test
    public void downloadFetchesTickedCategoriesIntoTheCache() {
        ActivityMain main = MainScreenTest.startMain();
        ActivityOffline offline = openOffline(main);
        // Before any download, the label shows its never-downloaded text.
        assertEquals("Bạn chưa tải tin nào để đọc offline.", text(offline, R.id.last));
        box(offline, 2).performClick();
        box(offline, 3).performClick();
        ToggleButton download = download(offline);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.progressBar).getVisibility());
        // The title shows row 2's category first, which means the ticked rows are fetched in list
        // order.
        assertEquals("Kinh doanh", text(offline, R.id.title));
        assertEquals("Đang tải danh sách tin...", text(offline, R.id.status));

        // The download runs in the background, and the toggle turns itself off when it ends.
        Waits.until("the download's end", () -> !download.isChecked());
        assertEquals(View.GONE, offline.findViewById(R.id.progressBar).getVisibility());
        // After the download, the label holds a time and then the count of saved articles: 4 for
        // the two ticked categories served here.
        assertTrue(text(offline, R.id.last), text(offline, R.id.last).matches("Lần tải gần nhất: .+, đã lưu 4 bài viết\\."));
        // Lists, details and images can still be written after the toggle turns off, so the cache
        // is polled on its own.
        Waits.until("lists, details and images in the cache", () ->
                CacheManager.getText("cache_articles_0_30__2").contains("le-hoi-den-long-thu-hut-du-khach-2002")
                        && CacheManager.getText("cache_article_gia-vang-tang-manh-dau-tuan-3001").contains("90,5 triệu")
                        && new File(CacheManager.getLocalPath("http://img.news.example/photo/hoi-nghi-khi-hau.png")).exists()
                        && new File(CacheManager.getLocalPath("http://img.news.example/thumb/xuat-khau-nong-san-quy-mot-3002.png")).exists());

        // A reopened screen reads the stored selection back: only boxes 2 and 3 are ticked, and
        // the last-download label is the same.
        ActivityOffline again = openOffline(main);
        assertTrue(box(again, 2).isChecked() && box(again, 3).isChecked());
        assertFalse(box(again, 0).isChecked() || box(again, 1).isChecked() || box(again, 4).isChecked());
        assertEquals(text(offline, R.id.last), text(again, R.id.last));

        // The boxes still ticked after a download are what the next one fetches.
        download(offline);
        // The first click starts a second download, and the next click stops it. The wait that
        // follows keeps the stopped task from running on into settle.
        assertTrue(download.isChecked());
        download(offline);
        Waits.until("the stopped download's end", () -> !download.isChecked());
    }

    @Test
    public void allBoxRulesAnEmptySelectionAndEachArticleSavedOnce() {
        ActivityMain main = MainScreenTest.startMain();
        ActivityOffline offline = openOffline(main);
        int rows = ((ListView) offline.findViewById(R.id.listView)).getAdapter().getCount();
        // Six rows: "Tất cả" in row 0, followed by five categories.
        assertEquals(6, rows);
        assertEquals("Tất cả", ((TextView) row(offline, 0).findViewById(R.id.title)).getText().toString());
        // Ticking row 0 ticks every row. Unticking one category clears row 0, ticking it again
        // restores row 0, and unticking row 0 clears every row.
        box(offline, 0).performClick();
        for (int i = 1; i < rows; i++)
            assertTrue(box(offline, i).isChecked());
        box(offline, 2).performClick();
        assertFalse(box(offline, 0).isChecked());
        box(offline, 2).performClick();
        assertTrue(box(offline, 0).isChecked());
        box(offline, 0).performClick();
        for (int i = 1; i < rows; i++)
            assertFalse(box(offline, i).isChecked());

        // With nothing ticked, the click leaves the toggle off and shows a toast. No download
        // starts and the progress bar stays hidden.
        ToggleButton download = download(offline);
        assertFalse(download.isChecked());
        assertEquals("Bạn chưa chọn chuyên mục để tải.", ShadowToast.getTextOfLatestToast());
        // INSTANCE is read without a null check, so the screen must have created a new downloader
        // after the one cleared in @Before.
        assertFalse(DownloadOffline.INSTANCE.isDownloading());
        assertEquals(View.GONE, offline.findViewById(R.id.progressBar).getVisibility());

        // Every category saved, then the screen again: "Tất cả" now adds the home list, which
        // repeats every category's articles, and each of the 23 is saved once.
        box(offline, 0).performClick();
        download(offline);
        Waits.until("the first download's end", () -> !download.isChecked());
        ActivityOffline again = openOffline(main);
        ToggleButton downloadAgain = download(again);
        Waits.until("the second download's end", () -> !downloadAgain.isChecked());
        assertTrue(text(again, R.id.last), text(again, R.id.last).endsWith(", đã lưu 23 bài viết."));

        // Every category saved: unticking one unticks "Tất cả" too, and leaves it out of the download.
        ActivityOffline last = openOffline(main);
        assertTrue(box(last, 0).isChecked());
        box(last, 2).performClick();
        assertFalse(box(last, 0).isChecked());
        ToggleButton downloadLast = download(last);
        // Key "0" is not among the current download's choices once a category has been unticked.
        assertFalse(DownloadOffline.INSTANCE.isCurrentChecked("0"));
        // This click stops the download that the previous click started.
        download(last);
        Waits.until("the stopped download's end", () -> !downloadLast.isChecked());
    }

    @Test
    public void downloadedCategoryAndArticleOpenWithoutNetwork() {
        ActivityOffline offline = openOffline(MainScreenTest.startMain());
        box(offline, 2).performClick();
        ToggleButton download = download(offline);
        Waits.until("the download's end", () -> !download.isChecked());
        // The article detail reaches the cache after the list does, so the test waits for it as
        // well.
        Waits.until("the detail in the cache", () -> CacheManager.getText("cache_article_hoi-nghi-khi-hau-khu-vuc-1-2001") != null);

        disconnect();
        // This main screen is built after disconnect, so its pages, lists and article can come
        // only from the cache.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        Waits.until("the pages from the cache", () -> pager.getAdapter() != null);
        pager.setCurrentItem(2);
        // Page 2's list must be loaded from the cache with its two saved articles.
        Waits.until("the category's list from the cache", () -> MainScreenTest.list(main, 2).getAdapter().getCount() == 2);
        ListView list = MainScreenTest.list(main, 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The item click records an intent for ActivityArticleDetail, which is built from that
        // intent in the same way as the offline screen.
        ActivityArticleDetail detail = Robolectric.buildActivity(ActivityArticleDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Waits.until("the article from the cache", () ->
                hasText(detail.findViewById(R.id.pager), "Tuyên bố chung được thông qua sau ba ngày thảo luận"));
    }

    @Test
    public void apiHelperErrorMessageAndOfflineWithoutCache() {
        ActivityMain host = MainScreenTest.startMain();
        // The callback can validly answer null, so a "none" sentinel tells "not answered yet"
        // apart from null. Comparing with != works because both "none" literals are the same
        // interned string.
        Object[] answer = {"none"};
        APIHelper.getArticleDetailAsync(host, "khong-co-bai-nay", r -> answer[0] = r);
        Waits.until("the answer", () -> answer[0] != "none");
        // For an alias the server does not know, the callback gets null and an error toast is
        // shown.
        assertNull(answer[0]);
        assertEquals("Không tải được dữ liệu!", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Offline, with nothing cached for this alias, the answer is still null, but no toast is
        // shown.
        disconnect();
        answer[0] = "none";
        APIHelper.getArticleDetailAsync(host, "chua-tai-bai-nay", r -> answer[0] = r);
        Waits.until("the offline answer", () -> answer[0] != "none");
        assertNull(answer[0]);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
