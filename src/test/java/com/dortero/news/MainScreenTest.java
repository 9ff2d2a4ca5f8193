/*
 * Robolectric tests of the home screen; startMain, page, list and text are package-level helpers
 * that ArticleDetailTest also uses to reach a loaded home page. Each home screen is built through
 * a static controller, so a test can recreate it as a configuration change would, and pages are
 * reached through their position tags in the pager. The tests cover the pages and home rows after
 * a start and a recreate, pull-to-refresh online and with nothing to fetch, and the
 * send-to-editors menu with text, photo and video.
 */
package com.dortero.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dn.library.utility.cache.CacheManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void settle() {
        Waits.settle();
    }

    /**
     * Static so tests can recreate the screen that startMain built; each startMain call replaces
     * it.
     */
    static ActivityController<ActivityMain> started;

    static ActivityMain startMain() {
        Waits.newPicasso();
        started = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = started.get();
        // More than two laid-out rows means the home list has loaded and been laid out, not merely
        // created.
        Waits.until("the home page's rows", () -> list(main, 0).getChildCount() > 2);
        return main;
    }

    static View page(ActivityMain main, int position) {
        // findViewWithTag finds a page only while the pager holds it, otherwise it returns null.
        return main.findViewById(R.id.pager).findViewWithTag(position);
    }

    static ListView list(ActivityMain main, int position) {
        return (ListView) page(main, position).findViewById(R.id.listView);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsOnePagePerCategoryAndTheHomeArticles() {
        ActivityMain main = startMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Trang chủ", main.getSupportActionBar().getTitle());
        ListView list = list(main, 0);
        // 23 is the adapter's full count, more than the rows laid out on screen.
        assertEquals(23, list.getAdapter().getCount());
        View top = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Hội nghị khí hậu khu vực thống nhất mục tiêu giảm phát thải", text(top, R.id.title));
        // The top row's layout has no lead view at all, so the lookup gives null; the second row
        // has one.
        assertNull(top.findViewById(R.id.lead));
        // The top thumbnail is 3/5 of the screen width high, multiplied before dividing: a 320 px
        // width gives 192 px.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels * 3 / 5, top.findViewById(R.id.thumbnail).getHeight());
        assertEquals("Tuyến metro số 1 chính thức đón khách", text(second, R.id.title));
        assertEquals("Sau hơn mười năm xây dựng, tuyến metro Bến Thành – Suối Tiên chở những hành khách đầu tiên trong sáng nay.", text(second, R.id.lead));
        // Thumbnails load asynchronously, so the wait ends only once both image views hold
        // drawables.
        Waits.until("the thumbnails", () -> ((ImageView) top.findViewById(R.id.thumbnail)).getDrawable() != null
                && ((ImageView) second.findViewById(R.id.thumbnail)).getDrawable() != null);

        // Turned, the system makes the screen and its pages again: each page still loads its own category.
        started.recreate();
        ActivityMain turned = started.get();
        Waits.until("the home page's rows again", () -> list(turned, 0).getChildCount() > 2);
        ((ViewPager) turned.findViewById(R.id.pager)).setCurrentItem(1);
        // Exactly 3 rows shows page 1 loaded its own category instead of the home list.
        Waits.until("the first category's rows", () -> list(turned, 1).getChildCount() == 3);
        assertEquals("Tuyến metro số 1 chính thức đón khách", text(list(turned, 1).getChildAt(0), R.id.title));
    }

    static SwipeRefreshLayout pull(ActivityMain main) {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page(main, 0).findViewById(R.id.refreshView);
        // One timestamp serves every event of the drag.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves from y = 30 to y = 610 in 20 px steps, 30 moves, a 600 px drag from the start at y
        // = 10, enough to start refreshing as the assertion below checks.
        for (int y = 30; y <= 610; y += 20)
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
        assertTrue(refresh.isRefreshing());
        // Robolectric draws no frames, so the spinner's settle animation is ended by hand.
        ((Animation.AnimationListener) ReflectionHelpers.getField(refresh, "mRefreshListener")).onAnimationEnd(null);
        return refresh;
    }

    @Test
    public void pullToRefreshFetchesThePageAgain() {
        ActivityMain main = startMain();
        ListView list = list(main, 0);
        // The old adapter is kept so the wait can tell that a new fetch replaced it.
        ListAdapter before = list.getAdapter();
        SwipeRefreshLayout refresh = pull(main);
        // Done means a new adapter is installed and the spinner has stopped.
        Waits.until("the list fetched again", () -> list.getAdapter() != before && !refresh.isRefreshing());
        assertEquals(23, list.getAdapter().getCount());
        assertEquals(View.GONE, page(main, 0).findViewById(R.id.progressView).getVisibility());

        // A refresh that gets nothing (offline, no cache) keeps the list shown and says so.
        boolean[] cleared = {false};
        // clearCache reports completion through a callback; the one-element array lets the lambda
        // set the flag.
        CacheManager.clearCache(main, () -> cleared[0] = true);
        Waits.until("the cache cleared", () -> cleared[0]);
        OfflineTest.disconnect();
        ListAdapter shown = list.getAdapter();
        pull(main);
        // Even a refresh that gets nothing installs a new adapter, which this wait relies on.
        Waits.until("the failed refresh", () -> list.getAdapter() != shown && !refresh.isRefreshing());
        assertEquals(23, list.getAdapter().getCount());
        // The 23 rows stay and the notification view appears.
        assertEquals(View.VISIBLE, page(main, 0).findViewById(R.id.notificationView).getVisibility());
    }

    @Test
    public void sendToTheEditorsByMail() {
        ActivityMain main = startMain();
        ShadowActivity shadow = shadowOf(main);
        shadow.clickMenuItem(R.id.action_send_to);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sendText).performClick();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Choosing text opens a mailto ACTION_SENDTO to the editors and closes the dialog.
        assertEquals("mailto:editor@newsportal.example", mail.getDataString());
        assertFalse(dialog.isShowing());
        // Photo and video take the same path: pick a file, then mail it.
        for (int button : new int[]{R.id.sendPhoto, R.id.sendVideo}) {
            shadow.clickMenuItem(R.id.action_send_to);
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            Intent pick = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals(button == R.id.sendPhoto ? "image/*" : "video/*", pick.getType());
            // The button id is part of the URI, so each pick has its own file to match against the
            // stream extra.
            Uri file = Uri.parse("content://media/external/file/" + button);
            // receiveResult delivers the picked file to the home screen as the picker's result,
            // which starts the mail intent.
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
            Intent send = shadow.getNextStartedActivity();
            assertNotNull(send);
            // SENDTO mailto carries no attachment: the file goes by SEND to the editors' address.
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The mail keeps the picked MIME type and attaches the file as EXTRA_STREAM.
            assertEquals(pick.getType(), send.getType());
            assertArrayEquals(new String[]{"editor@newsportal.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(file, send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }
}
