/*
 * Shows a web address inside the app. onCreate sets up the toolbar, titles it, and loads the
 * address that getAddress returns into a WebView with JavaScript enabled. Subclasses change only
 * getAddress; ActivityComment does this to open the comment page for an article address. The
 * toolbar's up arrow acts as the back key, and onStart/onStop report the screen to Google
 * Analytics through EasyTracker.
 */
package com.dortero.news;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Shows the "url" extra inside the app (titled with the "title" extra when given); links opened
 * from the page stay in this WebView.
 */
public class ActivityBrowser extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = getAddress();
        // Without a "title" extra, the address itself becomes the toolbar title.
        getSupportActionBar().setTitle(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : url);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load in this WebView instead of another app.
        // With a null address, nothing is loaded.
        webView.setWebViewClient(new WebViewClient());
        if (url != null)
            webView.loadUrl(url);
    }

    protected String getAddress()
    {
        return getIntent().getStringExtra("url");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
}
