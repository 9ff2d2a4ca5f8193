/*
 * Pages articles as FragmentNativeDetail fragments that share one ArticleManager and request
 * action, with the page count taken from the manager. initItems fills a page's NativeView once its
 * article is in the manager, and otherwise submits a request for it. destroyItem releases each
 * fragment before the base class detaches it.
 */
package dn.library.news.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import dn.library.news.ArticleManager;
import dn.library.news.fragment.FragmentNativeDetail;
import dn.library.news.model.IArticleDetail;
import dn.library.news.model.IRequestAction;
import dn.library.news.view.NativeView;

public class NativeAdapter extends FragmentPagerAdapter {
    private ViewPager viewPager;
    private ArticleManager articleManager;
    private IRequestAction requestAction;

    public NativeAdapter(FragmentManager fm, ViewPager viewPager, ArticleManager articleManager, IRequestAction requestAction) {
        super(fm);
        this.viewPager = viewPager;
        this.articleManager = articleManager;
        this.requestAction = requestAction;
    }

    /**
     * Precondition: when the article is present, a NativeView tagged with the boxed position must
     * already be in the pager, or nativeView is null.
     */
    public void initItems(int position) {
        if (articleManager.contains(position)) {
            final NativeView nativeView = (NativeView) viewPager.findViewWithTag(position);
            nativeView.startRefresh();
            IArticleDetail detail = articleManager.get(position);
            nativeView.setLinkListener(detail.getLinkListener());
            nativeView.setDisplayType(detail.getDisplayType());
            // NATIVE builds the article's controls inside the page, and WEB loads the article's
            // share URL; any other display type only gets the listener and type set.
            switch (detail.getDisplayType()) {
                case NATIVE:
                    nativeView.loadViews(detail.getControls((Activity) viewPager.getContext()));
                    break;
                case WEB:
                    nativeView.loadView(detail.getShareUrl());
                    break;
            }

            // The position's callback runs while the view is still marked refreshing, and
            // stopRefresh follows it.
            requestAction.callBack(position).run();
            nativeView.stopRefresh();
        } else {
            articleManager.submit(requestAction.requestArticle(position));
        }
    }

    @Override
    public int getCount() {
        return articleManager == null ? 0 : articleManager.getSize();
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentNativeDetail.newInstance(articleManager, position, requestAction);
    }

    @Override
    public void destroyItem(ViewGroup container, int index, Object object) {
        FragmentNativeDetail fragmentNativeDetail = (FragmentNativeDetail) object;
        // The fragment is released before the base class detaches it.
        fragmentNativeDetail.release();

        super.destroyItem(container, index, object);
    }
}
