/*
 * Robolectric tests that feed article HTML to NativeHelper.getNativeControls and to
 * ArticleDetail.getControls, then check the NativeControl list that comes back. The checks cover
 * how many controls there are and in what order, the visible text, and the bold and italic spans.
 * They also cover the HyperLink spans and the URLs they report, image overlay icons, table types
 * and themes, and the address a frame loads. Each test builds a real activity first. The small
 * static helpers then reach into each control's native Android view and its Spanned text, so every
 * assertion is made on views and spans, not on the HTML.
 */
package dn.library.news;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import com.dortero.news.model.ArticleDetail;
import dn.library.news.control.*;
import dn.library.news.option.TableTheme;
import dn.library.news.option.TableType;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {

    /**
     * Builds a fresh AppCompatActivity through setup so the controls get a themed context; each
     * test takes its own instance.
     */
    static Activity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    static String text(NativeControl c) {
        // Reads the text a text control shows, turns no-break spaces into plain spaces and trims,
        // so assertions compare against ordinary strings; any control that is not a NativeText
        // throws ClassCastException here.
        return ((NativeText) c).getNative().getText().toString().replace('\u00a0', ' ').trim();
    }

    static int style(NativeControl c, String word) {
        Spanned s = (Spanned) ((NativeText) c).getNative().getText();
        // Only the first occurrence of word is examined.
        int i = s.toString().indexOf(word);
        StyleSpan[] spans = s.getSpans(i, i + word.length(), StyleSpan.class);
        // Returns the Typeface style only when exactly one StyleSpan overlaps the word, so a word
        // covered by two spans (say bold and italic) gives -1 and fails the assertion.
        return spans.length == 1 ? spans[0].getStyle() : -1;
    }

    static HyperLink[] links(NativeControl c) {
        Spanned s = (Spanned) ((NativeText) c).getNative().getText();
        // Collects every HyperLink span over the whole text, in the order getSpans returns them.
        return s.getSpans(0, s.length(), HyperLink.class);
    }

    static int iconRes(NativeControl c) {
        // Looks up the overlay icon by id inside the control's view; no icon gives 0, otherwise
        // the resource id the drawable was created from, as Robolectric's shadow records it.
        ImageView icon = (ImageView) c.getNative().findViewById(R.id.image_special_icon);
        return icon == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static void touch(View v, int action) {
        // One event at (5,5) with zero times; a DOWN then an UP is how the tests simulate a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    // Job 19: an article's HTML becomes texts with bold/italic/links, an image, a table and a frame.
    @Test
    public void articleHtmlBecomesNativeControls() {
        Activity a = activity();
        List<String> clicked = new ArrayList<>();
        ArrayList<NativeControl> cs = NativeHelper.getNativeControls(a,
                "<p>Mở đầu <b>đậm</b>, <i>nghiêng</i> và <a href=\"http://news.example/x.html\">liên kết</a></p>"
                        + "<p><img src=\"-_I_VIDEO_CENTER_-http://img.news.example/v.png\"/></p>"
                        + "<table><tr><td>Ô một</td><td>Ô hai</td></tr></table>"
                        + "<iframe src=\"http://video.news.example/embed/1\"></iframe>");
        // Four controls: inline b, i and a stay inside the first paragraph's text, then come the
        // image paragraph, the table and the iframe.
        assertEquals(4, cs.size());

        assertEquals("Mở đầu đậm, nghiêng và liên kết", text(cs.get(0)));
        assertEquals(Typeface.BOLD, style(cs.get(0), "đậm"));
        assertEquals(Typeface.ITALIC, style(cs.get(0), "nghiêng"));
        // The listener is set before the click, so the link's URL becomes the first entry in
        // clicked.
        cs.get(0).setLinkClickedListener(clicked::add);
        links(cs.get(0))[0].onClick(cs.get(0).getNative());

        NativeImage image = (NativeImage) cs.get(1);
        // The marker prefix in the image src selects the video overlay icon; the address reported
        // on tap comes without it, as the expected list shows.
        assertEquals(R.drawable.video_icon, iconRes(image));
        image.setLinkClickedListener(clicked::add);
        // The first child of the image's container is the picture view that receives the touches.
        View picture = image.getNative().getChildAt(0);
        touch(picture, MotionEvent.ACTION_DOWN);
        touch(picture, MotionEvent.ACTION_UP);
        // The link click comes first and the image tap second.
        assertEquals(Arrays.asList("http://news.example/x.html", "http://img.news.example/v.png"), clicked);

        // The table's first child holds the rows; the second child of row 0 is the second cell.
        LinearLayout row = (LinearLayout) ((ViewGroup) ((ViewGroup) cs.get(2).getNative()).getChildAt(0)).getChildAt(0);
        assertEquals("Ô hai", ((TextView) row.getChildAt(1)).getText().toString().trim());

        WebView web = (WebView) ((NativeFrame) cs.get(3)).getNative().getChildAt(0);
        // The frame's first child is a WebView that loads the iframe src as given.
        assertEquals("http://video.news.example/embed/1", shadowOf(web).getLastLoadedUrl());
    }

    // NativeHelper's markers: links without http, right alignment per line, media inside bold/italic, table types and themes.
    @Test
    public void markersFollowTheirRules() {
        Activity a = activity();
        ArrayList<NativeControl> cs = NativeHelper.getNativeControls(a,
                "<p>Xem <a href=\"category:5\">mục</a><strong>Mạnh</strong>. <em>Nhẹ</em></p>"
                        + "<p align=\"right\">Dòng một<br>Dòng <b>hai</b></p>"
                        + "<p><b><img src=\"-_I_ZOOM_-http://img.news.example/z.png\"/></b></p>"
                        + "<table><tr><td><img src=\"http://img.news.example/t.png\"/></td></tr><tr><td>Chú thích</td></tr></table>"
                        + "<table><tr><td><img src=\"http://img.news.example/l.png\"/></td><td>Bên phải</td></tr></table>"
                        + "<table><tr><td>a</td><td>b</td></tr><tr><td><table><tr><td>c</td><td>d</td></tr></table></td><td>e</td></tr></table>"
                        + "<p><i><iframe src=\"http://video.news.example/embed/2\"></iframe></i></p>");
        // Eight controls: the first paragraph, then the right-aligned paragraph split at br into
        // two, the image taken out of bold, three tables (the nested one stays inside the third),
        // and the frame taken out of italic.
        assertEquals(8, cs.size());
        assertTrue(text(cs.get(0)).contains("mục"));
        // A link whose href is not http keeps its label as plain text and gets no HyperLink span.
        assertEquals(0, links(cs.get(0)).length);
        // strong and em act like b and i, and the text right after the link follows it directly.
        assertTrue(text(cs.get(0)).endsWith("Mạnh. Nhẹ"));
        assertEquals(Typeface.BOLD, style(cs.get(0), "Mạnh"));
        assertEquals(Typeface.ITALIC, style(cs.get(0), "Nhẹ"));

        // Each line after a br becomes its own control, and both keep the paragraph's right
        // alignment.
        for (int i = 1; i <= 2; i++) {
            assertEquals(Gravity.RIGHT, ((TextView) cs.get(i).getNative()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
        assertEquals("Dòng một", text(cs.get(1)));
        // The bold inside the second line survives the split.
        assertEquals(Typeface.BOLD, style(cs.get(2), "hai"));

        assertEquals(R.drawable.zoom_icon, iconRes(cs.get(3)));
        // An image row above a text row gives HAS_IMAGE_TOP; an image beside text in one row gives
        // HAS_IMAGE_LEFT.
        assertEquals(TableType.HAS_IMAGE_TOP, ((NativeTable) cs.get(4)).getType());
        assertEquals(TableType.HAS_IMAGE_LEFT, ((NativeTable) cs.get(5)).getType());
        NativeTable table = (NativeTable) cs.get(6);
        // The nested table adds neither a control nor a row: the outer table keeps its two rows.
        assertEquals(TableType.TEXT, table.getType());
        LinearLayout rows = (LinearLayout) table.getNative().getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertTrue(cs.get(7) instanceof NativeFrame);

        // The table goes into the activity's content so its views are attached before themes are
        // applied.
        a.setContentView(table.getNative());
        table.setTheme(TableTheme.BORDER);
        // Advances the main looper by 20 ms so work queued there by setTheme runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(LinearLayout.SHOW_DIVIDER_MIDDLE, ((LinearLayout) rows.getChildAt(0)).getShowDividers());
        table.setTheme(TableTheme.NEAR_GRAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // After switching from BORDER to NEAR_GRAY, the rows container shows no dividers and the
        // second cell of row 1 gets a solid background of 0xFFF4F4F4.
        assertEquals(LinearLayout.SHOW_DIVIDER_NONE, rows.getShowDividers());
        assertEquals(0xFFF4F4F4, ((ColorDrawable) ((LinearLayout) rows.getChildAt(1)).getChildAt(1).getBackground()).getColor());
    }

    // Span text ending in C (the marker's letter) stays whole, and a link without http keeps its spaces.
    @Test
    public void spansEndingInCAndPlainLinksKeepTheirText() {
        Activity a = activity();
        ArrayList<NativeControl> cs = NativeHelper.getNativeControls(a,
                "<p>Học sinh bắt đầu với ngôn ngữ <b>C</b>, sau đó chuyển sang <i>Python</i>.</p>"
                        + "<p>xem các tin khác trong mục <a href='category:7'>Công nghệ</a>.</p>"
                        + "<p><strong>TIN TỨC</strong> hôm nay <a href='http://news.example/c'>ĐỌC TIN TỨC</a></p>");
        // A bold span holding only C must not split or drop text: the sentence stays whole and C
        // is bold.
        assertEquals("Học sinh bắt đầu với ngôn ngữ C, sau đó chuyển sang Python.", text(cs.get(0)));
        assertEquals(Typeface.BOLD, style(cs.get(0), "C"));
        // A non-http link keeps the spaces around its label.
        assertEquals("xem các tin khác trong mục Công nghệ.", text(cs.get(1)));
        assertEquals("TIN TỨC hôm nay ĐỌC TIN TỨC", text(cs.get(2)));
        assertEquals(Typeface.BOLD, style(cs.get(2), "TIN TỨC"));
        Spanned s = (Spanned) ((NativeText) cs.get(2)).getNative().getText();
        HyperLink link = links(cs.get(2))[0];
        // The link span must cover the link's own label, not the earlier bold TIN TỨC that shares
        // its words.
        assertEquals("ĐỌC TIN TỨC", s.subSequence(s.getSpanStart(link), s.getSpanEnd(link)).toString());
    }

    // Each link's span covers its own label, where it stands; an image address is taken as it is, not as a pattern.
    @Test
    public void linksAndImageAddressesFindTheirOwnText() {
        Activity a = activity();
        // Two links share the label tin mới, and one shares Công nghệ with the leading text, so
        // spans must be placed by position, not by the first match.
        NativeControl c = NativeHelper.getNativeControls(a, "<p>Công nghệ: <a href='http://news.example/1'>tin mới</a>, "
                + "<a href='http://news.example/2'>tin mới</a> và <a href='http://news.example/3'>Công nghệ</a></p>").get(0);
        String s = ((NativeText) c).getNative().getText().toString();
        int first = s.indexOf("tin mới");
        Map<String, Integer> starts = new HashMap<>();
        for (HyperLink link : links(c))
            starts.put(link.getUrl(), ((Spanned) ((NativeText) c).getNative().getText()).getSpanStart(link));
        // The first link starts at the first tin mới, the second at the next occurrence, and the
        // third at the last Công nghệ rather than the one opening the text.
        assertEquals(first, (int) starts.get("http://news.example/1"));
        assertEquals(s.indexOf("tin mới", first + 1), (int) starts.get("http://news.example/2"));
        assertEquals(s.lastIndexOf("Công nghệ"), (int) starts.get("http://news.example/3"));

        ArrayList<NativeControl> cs = new ArrayList<>();
        // A NativeText built directly on text that embeds an image marker; the address contains
        // '(', which is a regex metacharacter.
        NativeText text = new NativeText(a, "Ảnh CCCCC-_A_-http://img.news.example/a(1.png CCCCC");
        // plusData moves the embedded image into cs as a NativeImage and leaves only the
        // surrounding text in this control.
        text.plusData(cs);
        assertEquals("Ảnh", text(text));
        // The '(' comes through unchanged, so the address is matched literally.
        assertEquals("http://img.news.example/a(1.png", ((NativeImage) cs.get(0)).getSource());
    }

    // ArticleDetail.getControls: title, time line (its whole category name linked), lead ahead of the content, after a YouTube thumbnail, behind a mecloud frame.
    @Test
    public void articleDetailControlOrder() {
        Activity a = activity();
        ArticleDetail d = new ArticleDetail();
        d.articleTitle = "Tiêu đề";
        d.articleSummary = "Tóm tắt";
        d.categoryId = "5";
        d.categoryName = "Giáo dục";
        d.publishedDate = "01/02/2024 10:00";
        d.author = "Tác giả";
        d.articleContent = "<p><img src=\"-_I_VIDEO_CENTER_-http://img.youtube.com/vi/abc/0.jpg\"/></p><p>Nội dung</p>";

        // An empty youtubeUrl gives the order title, time line, summary, content controls, then
        // author.
        d.youtubeUrl = "";
        List<NativeControl> cs = d.getControls(a);
        // The time line shows the category name in upper case, joined to the date by " / ".
        assertEquals(Arrays.asList("Tiêu đề", "GIÁO DỤC / 01/02/2024 10:00", "Tóm tắt"), Arrays.asList(text(cs.get(0)), text(cs.get(1)), text(cs.get(2))));
        Spanned time = (Spanned) ((NativeText) cs.get(1)).getNative().getText();
        HyperLink category = links(cs.get(1))[0];
        // The category link is "category:" followed by categoryId.
        assertEquals("category:5", category.getUrl());
        assertEquals("GIÁO DỤC", time.subSequence(time.getSpanStart(category), time.getSpanEnd(category)).toString().trim());
        assertTrue(cs.get(3) instanceof NativeImage);
        assertEquals("Nội dung", text(cs.get(4)));
        NativeControl author = cs.get(5);
        assertEquals("Tác giả", text(author));
        assertEquals(Gravity.RIGHT, ((TextView) author.getNative()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Six controls: title, time line, summary, the content image, the content text and the
        // author.
        assertEquals(6, cs.size());

        d.youtubeUrl = "https://www.youtube.com/watch?v=abc";
        cs = d.getControls(a);
        // A youtube.com address puts a NativeImage first and shifts everything else down by one.
        assertTrue(cs.get(0) instanceof NativeImage);
        assertEquals("Tiêu đề", text(cs.get(1)));
        assertEquals("Tóm tắt", text(cs.get(3)));

        d.youtubeUrl = "http://mecloud.example/v/1";
        cs = d.getControls(a);
        // This non-YouTube address puts a NativeFrame first, so the count grows from 6 to 7.
        assertTrue(cs.get(0) instanceof NativeFrame);
        assertEquals("Tiêu đề", text(cs.get(1)));
        assertEquals(7, cs.size());
    }
}
