package com.dortero.news;

import android.net.Uri;

/**
 * Shows the article's "title" and the comment thread of the article address "url".
 */
public class ActivityComment extends ActivityBrowser
{
    private static final String COMMENTS_URL = "http://comments.news.example/?url=";

    @Override
    protected String getAddress()
    {
        return COMMENTS_URL + Uri.encode(getIntent().getStringExtra("url"));
    }
}
