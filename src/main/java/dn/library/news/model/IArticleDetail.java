/*
 * Contract for an article's detail: its native controls built for an activity, link listener,
 * display type and share URL.
 */
package dn.library.news.model;

import android.app.Activity;

import dn.library.news.ILinkListener;
import dn.library.news.control.NativeControl;
import dn.library.news.option.ViewDisplayType;

import java.util.ArrayList;

public interface IArticleDetail {
    ArrayList<NativeControl> getControls(Activity activity);
    ILinkListener getLinkListener();
    ViewDisplayType getDisplayType();
    String getShareUrl();
}
