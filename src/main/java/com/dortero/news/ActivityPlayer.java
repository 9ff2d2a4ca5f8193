/*
 * Plays one stream from the "url" extra in a PlayerView. The only listener event acted on is
 * onPlayerClosed, which finishes the activity; the other callbacks do nothing. After layout, a
 * runnable checks the player's video view every 50 ms and calls playVideo once that view is GONE.
 * Playback does not start while the view is visible or invisible.
 */
package com.dortero.news;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import dn.library.news.media.IQuality;
import dn.library.news.media.IVideoActionListener;
import dn.library.news.model.IVideo;
import dn.library.news.view.PlayerView;

import java.util.ArrayList;

/**
 * Plays the stream at the "url" extra once the player has collapsed from its start, so that play
 * expands it; the player's close button finishes the screen.
 */
public class ActivityPlayer extends ActionBarActivity
{
    private PlayerView mPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Declared final so the posted runnable can use it. A missing extra gives a video with a
        // null media url.
        final IVideo video = video(getIntent().getStringExtra("url"));
        mPlayerView = (PlayerView) findViewById(R.id.playerView);
        mPlayerView.setVideoActionListener(new IVideoActionListener()
        {
            @Override public void onVideoStopped() {}
            @Override public void onPlayerExpaneded() {}
            @Override public void onPlayerCollapsed() {}
            @Override public void onInformationClicked(boolean isFullScreen) {}
            @Override public void onFullScreenExpanded() {}
            @Override public void onFullScreenCollapsed() {}
            @Override public void onSettingClicked(boolean isFullScreen) {}
            @Override public void onVideoPlayed() {}

            @Override
            public void onPlayerClosed()
            {
                finish();
            }
        });
        final View videoView = findViewById(R.id.playerVideoView);
        mPlayerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (videoView.getVisibility() != View.GONE)
                {
                    // The runnable re-posts itself. For example, a video view that stays visible
                    // for 120 ms is checked at about 0, 50, 100 and 150 ms, and playback starts on
                    // the 150 ms check.
                    mPlayerView.postDelayed(this, 50);
                    return;
                }
                mPlayerView.playVideo(video);
            }
        });
    }

    /**
     * Wraps the address in the IVideo the player expects. It offers no quality choices and no
     * title; both are returned as null.
     */
    private IVideo video(final String url)
    {
        return new IVideo()
        {
            @Override
            public String getMediaUrl()
            {
                return url;
            }

            @Override
            public ArrayList<IQuality> getQualities()
            {
                return null;
            }

            @Override
            public String getTitle()
            {
                return null;
            }
        };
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
