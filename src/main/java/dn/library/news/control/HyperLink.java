/*
 * A clickable text span that hands its URL to a link listener when tapped, and draws with a color
 * and underline setting shared by all links.
 */
package dn.library.news.control;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import dn.library.news.ILinkListener;

public class HyperLink extends ClickableSpan {
    private String text, url;
    private ILinkListener listener;

    /**
     * Static, so setLinkColor and setHasUnderline change every link the next time it is drawn; the
     * color must be a string Color.parseColor accepts, such as "#EA4335".
     */
    private static String LINK_COLOR = "#EA4335";
    private static boolean HAS_UNDER_LINE = true;

    public static void setHasUnderline(boolean hasUnderline) {
        HAS_UNDER_LINE = hasUnderline;
    }
    public static void setLinkColor(String color) {
        LINK_COLOR = color;
    }

    public HyperLink(ILinkListener listener, String url, String text) {
        this.listener = listener;
        this.url = url;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onLinkClicked(url);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(HAS_UNDER_LINE);
        ds.setColor(Color.parseColor(LINK_COLOR));
    }
}
