/*
 * Downloads the ticked categories for offline reading as a chain of callbacks. download resets
 * state and calls nextCategory, whose article-list response starts nextArticle. Each detail
 * response saves images and calls nextArticle again; when the list runs out, it moves to the next
 * category, and finish ends the chain. Only one list or detail request is out at a time. stop only
 * sets a flag that both steps check, so the run ends after the current response. The ticked ids,
 * last finish time and count persist in SharedPreferences. setControls must supply the views
 * before download runs.
 */
package com.dortero.news.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortero.news.api.APIHelper;
import com.dortero.news.model.Article;
import com.dortero.news.model.ArticleDetail;
import com.dortero.news.model.Category;

import dn.library.utility.cache.CacheManager;
import dn.library.utility.task.CallBack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Fetches the ticked categories' lists, details and images into CacheManager's cache, one step at
 * a time, through the same requests the pages make, so they open offline.
 */
public class DownloadOffline {
    public static DownloadOffline INSTANCE;

    private static final String STORE_NAME = "offline";
    private static final String KEY_CHECKED = "checked";
    private static final String KEY_TIME = "time";
    private static final String KEY_COUNT = "count";

    private Activity mActivity;
    private SharedPreferences mStore;
    private ProgressBar mProgressBar;
    private ToggleButton mDownloadButton;
    private TextView mLastView, mTitleView, mStatusView, mNumberView, mNotificationView;
    /**
     * Run by finish when the chain ends, whether it completed or was stopped.
     */
    private Runnable mCallBack;

    private boolean mDownloading;
    private boolean mStopped;
    private ArrayList<Category> mCategories;
    private int mCategoryIndex;
    private Article[] mArticles;
    private int mArticleIndex;
    /**
     * Details received in this run. Articles skipped as repeats are not counted.
     */
    private int mCount;
    // Aliases fetched in this run: the home list repeats the other categories' articles.
    private Set<String> mDone;

    public DownloadOffline(Activity activity) {
        mActivity = activity;
        mStore = activity.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    public void setControls(ProgressBar progressBar, ToggleButton download, TextView last, TextView title, TextView status, TextView number, TextView notification) {
        mProgressBar = progressBar;
        mDownloadButton = download;
        mLastView = last;
        mTitleView = title;
        mStatusView = status;
        mNumberView = number;
        mNotificationView = notification;
        // Re-attached while running: show the progress views and keep the toggle on.
        if (mDownloading) {
            mDownloadButton.setChecked(true);
            setVisible(View.VISIBLE);
            // The guard covers the moment after the last category, when the index equals the list
            // size.
            if (mCategoryIndex < mCategories.size())
                mTitleView.setText(mCategories.get(mCategoryIndex).categoryName);
            showNumber();
        }
    }

    public void setCallBack(Runnable callBack) {
        mCallBack = callBack;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public boolean isCurrentChecked(String categoryId) {
        // With no saved ticks, the empty default set means no category is checked.
        return mStore.getStringSet(KEY_CHECKED, new HashSet<String>()).contains(categoryId);
    }

    public String getStatus() {
        if (!mStore.contains(KEY_TIME))
            return "Bạn chưa tải tin nào để đọc offline.";
        // Formats the stored milliseconds as hour:minute day/month/year.
        String time = new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date(mStore.getLong(KEY_TIME, 0)));
        return "Lần tải gần nhất: " + time + ", đã lưu " + mStore.getInt(KEY_COUNT, 0) + " bài viết.";
    }

    public void stop() {
        mStopped = true;
    }

    public void download(ArrayList<Category> selected) {
        // A second call while a download is running is ignored.
        if (mDownloading) return;
        // A copy: the screen refills its own list from its ticks when the download ends.
        mCategories = new ArrayList<>(selected);
        Set<String> ids = new HashSet<>();
        for (Category c : mCategories)
            ids.add(c.categoryId);
        // commit writes synchronously, so the ticks are saved before the first request starts.
        mStore.edit().putStringSet(KEY_CHECKED, ids).commit();

        mDownloading = true;
        mStopped = false;
        mCategoryIndex = 0;
        mCount = 0;
        mDone = new HashSet<>();
        mArticles = null;
        setVisible(View.VISIBLE);
        nextCategory();
    }

    private void setVisible(int visibility) {
        mNotificationView.setVisibility(visibility);
        mTitleView.setVisibility(visibility);
        mStatusView.setVisibility(visibility);
        mNumberView.setVisibility(visibility);
        mProgressBar.setVisibility(visibility);
    }

    private void showNumber() {
        // Example: with 30 articles at index 5, the text reads 5/30 and the bar is at 5 of 30.
        // Before the list arrives, it reads 0/0.
        int total = mArticles == null ? 0 : mArticles.length;
        mNumberView.setText(mArticleIndex + "/" + total);
        mProgressBar.setMax(total);
        mProgressBar.setProgress(mArticleIndex);
    }

    private void nextCategory() {
        // This is also the exit after the last category: with three categories, index 3 ends the
        // run.
        if (mStopped || mCategoryIndex >= mCategories.size()) {
            finish();
            return;
        }
        Category category = mCategories.get(mCategoryIndex);
        mArticles = null;
        mArticleIndex = 0;
        mTitleView.setText(category.categoryName);
        mStatusView.setText("Đang tải danh sách tin...");
        showNumber();
        // The same request as the category's page (FragmentArticleList), so the cache name matches.
        APIHelper.getArticlesAsync(mActivity, 0, category.categoryId.equals("0") ? 40 : 30, "", category.categoryId, new CallBack<Article[]>() {
            @Override
            public void onResponse(Article[] articles) {
                mArticles = articles;
                nextArticle();
            }
        });
    }

    private void nextArticle() {
        if (mStopped) {
            finish();
            return;
        }
        // A null list from a failed request skips that category instead of stopping the run.
        if (mArticles == null || mArticleIndex >= mArticles.length) {
            mCategoryIndex++;
            nextCategory();
            return;
        }
        final Article article = mArticles[mArticleIndex];
        // Set.add returns false for an alias already fetched, so repeats are skipped without a
        // request.
        if (!mDone.add(article.articleAlias)) {
            mArticleIndex++;
            nextArticle();
            return;
        }
        showNumber();
        mStatusView.setText("Đang tải nội dung tin...");
        APIHelper.getArticleDetailAsync(mActivity, article.articleAlias, new CallBack<ArticleDetail>() {
            @Override
            public void onResponse(ArticleDetail detail) {
                if (detail != null) {
                    // Counted even if stop was requested while the request was out; only the image
                    // saving is skipped then.
                    mCount++;
                    if (!mStopped) {
                        saveImage(article.articleThumbnail);
                        // Content images are read back by NativeImage under their img src.
                        if (detail.articleContent != null)
                            for (Element img : Jsoup.parse(detail.articleContent).select("img"))
                                saveImage(img.attr("src"));
                    }
                }
                // A null detail is not counted, but the chain still moves on to the next article.
                mArticleIndex++;
                nextArticle();
            }
        });
    }

    private void saveImage(String url) {
        // startsWith("http") admits both http and https addresses. An image already at its cache
        // path is not fetched again.
        if (url != null && url.startsWith("http") && !new File(CacheManager.getLocalPath(url)).exists())
            CacheManager.saveImage(mActivity, url);
    }

    private void finish() {
        mDownloading = false;
        // Time and count are written even when the run was stopped or saved nothing, so getStatus
        // reports the last attempt.
        mStore.edit().putLong(KEY_TIME, System.currentTimeMillis()).putInt(KEY_COUNT, mCount).commit();
        mLastView.setText(getStatus());
        if (mCallBack != null)
            mCallBack.run();
    }
}
