/*
 * Pages through article details with one fragment per array element, all sharing the single
 * ArticleManager this adapter creates. Fragments are built on demand and released as the pager
 * destroys them.
 */
package com.dortero.news.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.dortero.news.fragment.FragmentArticleDetail;
import com.dortero.news.model.Article;
import com.dortero.news.model.ArticleManager;

public class ArticleDetailAdapter extends FragmentStatePagerAdapter {

    private Article[] data;
    private ArticleManager articleManager;

    /**
     * Gives the owner the same manager instance every page fragment receives.
     */
    public ArticleManager getArticleManager() {
        return articleManager;
    }

    public ArticleDetailAdapter(FragmentManager fragmentManager, Article[] data) {
        super(fragmentManager);
        this.data = data;
        articleManager = new ArticleManager();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.length;
    }

    @Override
    public Fragment getItem(int index) {
        // A fresh fragment gets the shared manager, the article and its page index.
        return FragmentArticleDetail.newInstance(articleManager, data[index], index);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentArticleDetail fragmentArticleDetail = (FragmentArticleDetail) object;
        // The fragment is released before the state pager removes it from the container.
        fragmentArticleDetail.release();
        super.destroyItem(container, position, object);
    }
}
