/*
 * Initializes, in order, the API helper, the utility library's root directory, the cache manager
 * and the news library. It then creates the single BookmarkContext that getBookmarkContext shares
 * with every screen.
 */
package com.dortero.news.app;

import android.app.Application;

import com.dortero.news.api.APIHelper;

import dn.library.news.DNNews;
import dn.library.utility.DNUtility;
import dn.library.utility.cache.CacheManager;

/**
 * The Application: sets up what every screen needs before any activity runs.
 */
public class AppManager extends Application {
    private static BookmarkContext BOOKMARK_CONTEXT;

    public static BookmarkContext getBookmarkContext() {
        return BOOKMARK_CONTEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        APIHelper.initialize();
        DNUtility.setRootDir("DorteroNews");
        CacheManager.initialize(this);
        DNNews.initialize(this);
        BOOKMARK_CONTEXT = new BookmarkContext(this);
    }
}
