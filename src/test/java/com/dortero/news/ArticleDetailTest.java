/*
 * Robolectric tests of the article detail screen, each opened as a user would:
 * MainScreenTest.startMain builds the home screen, a tapped row yields the intent the home screen
 * starts, and that intent builds ActivityArticleDetail. The current pager page is found by its
 * position tag, and its ListView adapter is expanded into row views that the tests read, tap and
 * click. main and opened keep the home screen and the tap's intent so a test can hand the detail
 * screen's result back. Together they cover the body, font size, bookmark, share, comment,
 * category, video and external links, and an unknown article.
 */
package com.dortero.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dortero.news.app.AppManager;
import com.dortero.news.model.Article;

import dn.library.news.TextSizeManager;
import dn.library.news.control.HyperLink;
import dn.library.news.view.FontSizeSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailTest {

    @After
    public void settle() {
        Waits.settle();
    }

    /**
     * Alias of the first home row's article, the key under which the bookmark store is checked.
     */
    private static final String ALIAS = "hoi-nghi-khi-hau-khu-vuc-1-2001";
    /**
     * Kept from tapRow so the category-link test can deliver the detail screen's result to this
     * home screen.
     */
    private ActivityMain main;
    private Intent opened;

    // Taps a row of the home page; the detail screen starts from the intent it sends.
    private Intent tapRow(int row) {
        // Each call builds a fresh home screen, so with the list still at its top the child index
        // equals the row position.
        main = MainScreenTest.startMain();
        ListView list = MainScreenTest.list(main, 0);
        list.performItemClick(list.getChildAt(row), row, row);
        // getNextStartedActivity removes the started intent from the queue; assigning opened keeps
        // it for receiveResult later.
        return opened = shadowOf(main).getNextStartedActivity();
    }

    private ActivityArticleDetail open(int row) {
        return start(tapRow(row));
    }

    private static ActivityArticleDetail start(Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // screen is shown when this returns.
        return Robolectric.buildActivity(ActivityArticleDetail.class, intent).setup().get();
    }

    private static ListView body(ActivityArticleDetail detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Pages are tagged with their position; the ListView inside the current page holds the
        // article body.
        return (ListView) pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.listView);
    }

    private static List<View> shown(ActivityArticleDetail detail) {
        // More than three rows means the body has loaded past the title, info line and lead.
        Waits.until("the article's page", () -> body(detail).getAdapter().getCount() > 3);
        ListView list = body(detail);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            views.add(list.getAdapter().getView(i, null, list));
        return views;
    }

    private static String text(View view) {
        // Non-breaking spaces become plain spaces so the expected texts can be written with
        // ordinary spaces.
        return ((TextView) view).getText().toString().replace('\u00A0', ' ');
    }

    private static HyperLink link(List<View> views, String url) {
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
                Spanned s = (Spanned) ((TextView) v).getText();
                // Searches every spanned text row for the HyperLink with exactly this URL; plain
                // texts are skipped, and no match fails the test.
                for (HyperLink h : s.getSpans(0, s.length(), HyperLink.class))
                    if (h.getUrl().equals(url)) return h;
            }
        throw new AssertionError("no link " + url);
    }

    private static List<ImageView> videoImages(List<View> views) {
        List<ImageView> images = new ArrayList<>();
        for (View v : views)
            if (v instanceof ViewGroup && v.findViewById(R.id.image_special_icon) != null)
                images.add((ImageView) ((ViewGroup) v).getChildAt(0));
        return images;
    }

    private static void tap(View view) {
        // A down then up at (5, 5) inside the view goes through the full touch path, so handlers
        // that react to touches, not only clicks, run too.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void tappingARowShowsTheArticleNatively() {
        ActivityController<ActivityArticleDetail> controller = Robolectric.buildActivity(ActivityArticleDetail.class, tapRow(0)).setup();
        ActivityArticleDetail detail = controller.get();
        assertEquals("TRANG CHỦ", ((TextView) detail.findViewById(R.id.titleView)).getText().toString());
        List<View> views = shown(detail);
        // The rows run title, category with time, lead and first paragraph; the last row is the
        // byline.
        assertEquals("Hội nghị khí hậu khu vực thống nhất mục tiêu giảm phát thải", text(views.get(0)));
        assertEquals("THẾ GIỚI / 15/05/2024 09:05", text(views.get(1)));
        assertEquals("Các nước tham dự cam kết giảm 30% lượng phát thải khí nhà kính vào năm 2035.", text(views.get(2)));
        assertEquals("Tuyên bố chung được thông qua sau ba ngày thảo luận, nhấn mạnh chuyển đổi năng lượng và bảo vệ rừng ngập mặn.", text(views.get(3)));
        assertEquals("Lan Phương", text(views.get(views.size() - 1)));

        // Turned, the system makes the screen and its pages again: the article shows again.
        controller.recreate();
        // shown waits again on the recreated instance's own pager, since the old views belong to
        // the destroyed activity.
        assertEquals("Hội nghị khí hậu khu vực thống nhất mục tiêu giảm phát thải", text(shown(controller.get()).get(0)));
    }

    @Test
    public void aNewFontSizeIsSavedAndResizesTheVisiblePage() {
        ActivityArticleDetail detail = open(0);
        TextView title = (TextView) shown(detail).get(0);
        SeekBar bar = (SeekBar) detail.findViewById(R.id.slider);
        View slider = bar;
        // The SeekBar sits somewhere inside the FontSizeSlider; climbing parents reaches the
        // container whose visibility the font button toggles.
        while (!(slider instanceof FontSizeSlider))
            slider = (View) slider.getParent();
        assertEquals(View.GONE, slider.getVisibility());
        detail.findViewById(R.id.fontSizeButton).performClick();
        View shownSlider = slider;
        Waits.until("the slider", () -> shownSlider.getVisibility() == View.VISIBLE);
        // Progress counts from TextSizeManager.getMin(), so subtracting it selects size 22.
        bar.setProgress(22 - TextSizeManager.getMin());
        // setProgress alone saves nothing; the listener's onStopTrackingTouch is called by hand,
        // as when a finger lifts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The title is expected 6 sp above the chosen size, 22 + 6 = 28 sp, converted to pixels
        // with the screen's metrics.
        float titleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22 + 6, detail.getResources().getDisplayMetrics());
        Waits.until("the resized title", () -> title.getTextSize() == titleSize);
        // Re-reading the stored size shows 22 was persisted, not only applied to the views.
        TextSizeManager.initialize(detail);
        assertEquals(22f, TextSizeManager.getCurrentSize(), 0f);
    }

    @Test
    public void theBookmarkBoxSavesAndDeletesTheArticle() {
        ActivityArticleDetail detail = open(0);
        // The body is awaited first so the bookmark is taken on a loaded page.
        shown(detail);
        CheckBox box = (CheckBox) detail.findViewById(R.id.bookmarkButton);
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals("Đã lưu tin!", ShadowToast.getTextOfLatestToast());
        assertEquals("Hội nghị khí hậu khu vực thống nhất mục tiêu giảm phát thải", AppManager.getBookmarkContext().getArticle(ALIAS).articleTitle);
        detail.finish();
        // A new detail screen from the same intent shows that the checked state comes from the
        // stored bookmark, not from the old instance.
        ActivityArticleDetail again = start(detail.getIntent());
        CheckBox box2 = (CheckBox) again.findViewById(R.id.bookmarkButton);
        assertTrue(box2.isChecked());
        shown(again);
        box2.performClick();
        assertFalse(box2.isChecked());
        assertEquals("Đã xóa tin!", ShadowToast.getTextOfLatestToast());
        // Unchecking deletes the entry, so the alias no longer finds an article.
        assertNull(AppManager.getBookmarkContext().getArticle(ALIAS));
    }

    @Test
    public void shareSendsTheArticleAddress() {
        ActivityArticleDetail detail = open(1);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        // The share goes through a chooser, whose EXTRA_INTENT extra carries the real ACTION_SEND
        // intent.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the article's page address, not its title.
        assertEquals("http://news.example/tuyen-metro-so-1-chinh-thuc-don-khach-1001.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentOpensWithTheArticleTitleAndAddress() {
        ActivityArticleDetail detail = open(1);
        detail.findViewById(R.id.commentButton).performClick();
        Intent comment = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityComment.class.getName(), comment.getComponent().getClassName());
        // The extras named title and url carry the article's title and page address.
        assertEquals("Tuyến metro số 1 chính thức đón khách", comment.getStringExtra("title"));
        assertEquals("http://news.example/tuyen-metro-so-1-chinh-thuc-don-khach-1001.html", comment.getStringExtra("url"));
    }

    @Test
    public void aCategoryLinkTurnsTheMainScreenToThatPage() {
        ActivityArticleDetail detail = open(2);
        List<View> views = shown(detail);
        // The article's "Bóng đá" (41) shows as its parent "Thể thao" (4); the video is in front of the title.
        assertEquals("THỂ THAO / 14/05/2024 22:10", text(views.get(2)));
        // Only the info row is searched, so the category link is clicked and not a body link; its
        // target is "category:" plus the parent category's id.
        link(views.subList(2, 3), "category:4").onClick(views.get(2));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Robolectric does not pass results between activities itself; receiveResult hands the
        // finished screen's code and intent to the home screen as onActivityResult would get them.
        shadowOf(main).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Thể thao", main.getSupportActionBar().getTitle());
        // The page's rows arrive asynchronously, so the test waits before reading its first title.
        Waits.until("the sports page's rows", () -> MainScreenTest.list(main, 4).getChildCount() > 1);
        assertEquals("Việt Nam thắng đậm ở vòng loại, rộng cửa đi tiếp", MainScreenTest.text(MainScreenTest.list(main, 4).getChildAt(0), R.id.title));
    }

    @Test
    public void videoAndOtherLinksInAnArticle() {
        ActivityArticleDetail detail = open(2);
        List<View> views = shown(detail);
        // The body's closing sentence ends with the category name, showing the text around the
        // links is kept.
        assertTrue(views.stream().anyMatch(v -> v instanceof TextView && text(v).endsWith("và các tin Bóng đá khác.")));
        List<ImageView> videos = videoImages(views);
        // Two video rows: the first plays in the app's player, the second is refused and goes
        // through a dialog.
        assertEquals(2, videos.size());
        tap(videos.get(0));
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), play.getComponent().getClassName());
        // The player's url extra holds the stream address, which the VideoView is later checked to
        // have been given.
        assertEquals("http://video.news.example/videoplayback/vnNews00002/large.mp4", play.getStringExtra("url"));
        ActivityPlayer player = Robolectric.buildActivity(ActivityPlayer.class, play).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.playerVideoView);
        // The player's own view sits two levels inside playerView; a height above 0 shows it has
        // been laid out.
        View dn = ((ViewGroup) ((ViewGroup) player.findViewById(R.id.playerView)).getChildAt(0)).getChildAt(0);
        Waits.until("the player shown", () -> video.getVisibility() == View.VISIBLE && dn.getHeight() > 0);
        assertEquals(play.getStringExtra("url"), shadowOf(video).getVideoURIString());
        player.findViewById(R.id.playerClose).performClick();
        // The close button finishes the player activity.
        assertTrue(player.isFinishing());


        tap(videos.get(1));
        // The second video opens a dialog instead of the player; its text starts with the refusal
        // message and a newline.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getContentView().getText().toString().startsWith("Chủ sở hữu video này không cho phép phát video trên ứng dụng khác.\n"));
        // The positive button starts an ACTION_VIEW intent for the video's page outside the app.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent youTube = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youTube.getAction());
        assertEquals("https://www.youtube.com/watch?v=vnBlocked01", youTube.getDataString());

        // onClick gets null for the view; an external address opens the in-app browser with the
        // address in its url extra.
        link(views, "http://vff.example/bang-xep-hang").onClick(null);
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://vff.example/bang-xep-hang", browser.getStringExtra("url"));
        // Unlike a category link, an external link leaves the detail screen open.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void linksStillWorkWhenAnArticleIsShownAgain() {
        ActivityArticleDetail detail = open(2);
        shown(detail);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Moving to the fifth article and back makes the third page show again; smoothScroll false
        // switches pages at once.
        pager.setCurrentItem(4, false);
        Waits.until("the fifth article", () -> pager.getCurrentItem() == 4 && body(detail).getAdapter().getCount() > 3);
        pager.setCurrentItem(2, false);
        Waits.until("back on the third", () -> pager.getCurrentItem() == 2);
        List<View> views = shown(detail);
        tap(videoImages(views).get(0));
        // Each intent is read right after its tap, so each assertion sees only what that tap
        // started.
        assertEquals(ActivityPlayer.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        link(views, "http://vff.example/bang-xep-hang").onClick(null);
        assertEquals(ActivityBrowser.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownArticleShowsTheNotification() {
        Intent intent = tapRow(0);
        // The tapped row's articles travel as a Parcelable array under data; the first alias is
        // changed to one with no article so its load fails.
        Parcelable[] data = intent.getParcelableArrayExtra("data");
        ((Article) data[0]).articleAlias = "khong-co-bai-nay";
        // The changed array is put back before the screen is built from the intent.
        ActivityArticleDetail detail = start(intent.putExtra("data", data));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // The notification view is looked up from the parent of the page's tagged view.
        View page = (View) pager.findViewWithTag(0).getParent();
        Waits.until("the notification", () -> page.findViewById(R.id.notificationView).getVisibility() == View.VISIBLE);
        assertEquals("Không tải được dữ liệu!", ShadowToast.getTextOfLatestToast());
        // A failed load leaves the list with no adapter at all, not an empty one.
        assertNull(body(detail).getAdapter());
    }
}
