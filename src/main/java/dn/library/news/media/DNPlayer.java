/*
 * A self-contained video player view that lays out a control overlay around a VideoView, animates
 * its own height between 0 and a 16:9 inline size, and switches between inline portrait and
 * landscape full screen, reporting each change to an optional IVideoActionListener. play builds
 * optional quality buttons and calls replay, which loads a URI; mPreparedListener then starts
 * playback, keeps the MediaPlayer in currentPlayer and starts a background thread that polls the
 * position while isPlaying stays true. One shared Runnable on mHandler hides the controller 7 s
 * after the last play click, slider release, tap or prepare. The view casts its context to
 * Activity or AppCompatActivity, so it must be hosted directly in one.
 */
package dn.library.news.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import dn.library.news.R;
import dn.library.news.model.IVideo;
import dn.library.utility.DNUtility;
import dn.library.utility.anim.Animations;
import dn.library.utility.anim.CallBack;

import java.util.concurrent.TimeUnit;

public final class DNPlayer extends RelativeLayout{

    /**
     * May stay null; every callback site checks it first.
     */
    private IVideoActionListener vActionListener;

    /**
     * Volatile because it is written on the UI thread (stop, replay, play, onDetachedFromWindow)
     * and read by the polling thread's loop condition.
     */
    private volatile boolean isPlaying;
    /**
     * Position in milliseconds saved when the play button pauses and used to seek on resume; play
     * and stop reset it to 0.
     */
    private int currentPosition;

    /**
     * Milliseconds of inactivity before the controller and quality options are hidden.
     */
    private static final int    DELAY_TIME_TO_HIDE_CONTROLLER = 7000;
    /**
     * Milliseconds between two position polls while playing.
     */
    private static final int    DELAY_TIME_TO_UPDATE_SLIDER   = 500;

    private IVideo              video;
    /**
     * NONE, QUALITY or CUSTOM; decides whether the setting button shows, and only QUALITY makes
     * play build quality buttons and the setting button toggle them.
     */
    private SettingType         settingType;
    /**
     * The MediaPlayer passed to onPrepared; null before the first prepare and after stop, so the
     * play button's uses of it sit inside try blocks.
     */
    private MediaPlayer         currentPlayer;

    private View                mainView;
    private Handler             mHandler;
    private ImageView           settingButton, closeButton, infoButton;
    private LinearLayout        linearLayout;
    private RadioGroup          qualityGroup;
    private CheckBox            playButton, fullScreenButton;
    private View                controller, progressView;
    private TextView            titleView, runtimeView, durationView;
    private VideoView           videoView;
    private SeekBar             slider;
    private LayoutInflater      mInflater;

    public DNPlayer(Context context) {
        super(context);
        initialize();
    }

    public DNPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DNPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Splits milliseconds into whole minutes and remaining seconds; 125000 gives m = 2, temp =
     * 5000, s = 5, so "02:05". Minutes are not folded into hours: 3725000 gives "62:05".
     */
    private String getTime(int time) {
        int m = (int) TimeUnit.MILLISECONDS.toMinutes(time);
        int temp = (int) (time - TimeUnit.MINUTES.toMillis(m));
        int s = (int) TimeUnit.MILLISECONDS.toSeconds(temp);

        return twoDigits(m) + ":" + twoDigits(s);
    }

    /**
     * Pads only 0 to 9 with a leading zero; 125 stays "125".
     */
    private String twoDigits(int number) {
        return number < 10? "0" + number : "" + number;
    }

    public void setVideoActionListener(IVideoActionListener iVideoActionListener) {
        this.vActionListener = iVideoActionListener;
    }

    public View getMainView() {
        return mainView;
    }

    private void initialize() {
        this.setBackgroundColor(Color.BLACK);
        // Height 0 starts the player collapsed, and LinearLayout params are what
        // isAnimationAccepted needs for the height animations to run.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

        this.mHandler = new Handler();
        this.settingType = SettingType.NONE;

        this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so its match-parent params are set by hand before addView.
        this.mainView = mInflater.inflate(R.layout.video_player, null);

        this.linearLayout     = (LinearLayout) mainView.findViewById(R.id.linearLayout);
        this.qualityGroup     = (RadioGroup) mainView.findViewById(R.id.playerQualityGroup);

        this.controller       = mainView.findViewById(R.id.playerController);
        this.progressView     = mainView.findViewById(R.id.playerProgress);

        this.infoButton        = (ImageView) mainView.findViewById(R.id.playerInfo);
        this.settingButton    = (ImageView) mainView.findViewById(R.id.playerSetting);
        this.closeButton      = (ImageView) mainView.findViewById(R.id.playerClose);
        this.titleView        = (TextView) mainView.findViewById(R.id.playerTitle);
        this.runtimeView      = (TextView) mainView.findViewById(R.id.playerRuntime);
        this.durationView     = (TextView) mainView.findViewById(R.id.playerDuration);
        this.slider           = (SeekBar) mainView.findViewById(R.id.playerSlider);
        this.fullScreenButton = (CheckBox) mainView.findViewById(R.id.playerFullScreen);
        this.playButton       = (CheckBox) mainView.findViewById(R.id.playerPlay);
        this.videoView        = (VideoView) mainView.findViewById(R.id.playerVideoView);

        mainView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mainView);

        setUpListener();

        // The info listener is only registered from API 17, where VideoView gained
        // setOnInfoListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setUpForNewApi();
        }

        // A 0-to-0 animation changes no height; it exists for its onFinished, which hides the
        // video view so that showPlayer's GONE check treats the player as collapsed.
        this.startAnimation(getAnimation(0, 0, 100, new CallBack() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished() {
                videoView.setVisibility(View.GONE);
            }
        }));

        // Applies the default NONE, which hides the setting button.
        this.setSettingType(settingType);

        // The quality group stays detached from the linear layout until showQualityOption adds it
        // back at index 0.
        linearLayout.removeView(qualityGroup);
    }

    /**
     * QUALITY and CUSTOM show the setting button; every other value hides it.
     */
    public void setSettingType(SettingType settingType) {
        this.settingType = settingType;

        switch (this.settingType) {
            case QUALITY:
            case CUSTOM:
                settingButton.setVisibility(View.VISIBLE);
                break;

            default:
                settingButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Full-screen state lives only in the checkbox's checked state.
     */
    public boolean isFullScreen() {
        return fullScreenButton.isChecked();
    }

    /**
     * Resets playback state: isPlaying false ends the polling thread, the pending auto-hide is
     * cancelled and the controller is shown, so controls stay up after a stop. The video view ends
     * visible after the GONE/VISIBLE pair.
     */
    public void stop() {
        this.isPlaying = false;
        this.currentPlayer = null;
        this.currentPosition = 0;
        this.slider.setProgress(0);
        this.videoView.setVisibility(View.GONE);
        this.videoView.setVisibility(View.VISIBLE);
        this.playButton.setChecked(false);
        this.videoView.stopPlayback();
        this.mHandler.removeCallbacks(delayToHideControllerRunnable);
        this.controller.setVisibility(View.VISIBLE);

        this.requestLayout();
        if (vActionListener != null) {
            vActionListener.onVideoStopped();
        }
    }

    /**
     * Height of a 16:9 frame across the shorter screen side; a 1080 x 1920 display gives 9 * 1080
     * / 16.0 = 607.5, which callers truncate to 607.
     */
    private float getPlayerHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (float) (9 * Math.min(dm.heightPixels, dm.widthPixels) / 16.0);
    }

    /**
     * Acts only while the video view is GONE, that is collapsed; grows from 0 to the inline height
     * over 250 ms, then notifies the listener and shows the video view.
     */
    public void showPlayer() {
        if (videoView.getVisibility() == View.GONE) {
            this.startAnimation(getAnimation(0, getPlayerHeight(), 250, new CallBack() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onFinished() {
                    if (vActionListener != null) {
                        vActionListener.onPlayerExpaneded();
                    }
                    videoView.setVisibility(View.VISIBLE);
                }
            }));
        }
    }

    /**
     * Both branches animate from the inline height to 0; in full screen the height is first reset
     * to the inline value and, off tablets, the orientation forced back to portrait, so the
     * collapse starts from a known size.
     */
    public void hidePlayer() {
        final double h = getPlayerHeight();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                startAnimation(getAnimation(h, 0, 250, new CallBack() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onFinished() {
                        if (vActionListener != null) {
                            vActionListener.onPlayerCollapsed();
                        }
                        videoView.setVisibility(View.GONE);
                    }
                }));
            }
        };

        if (isFullScreen()) {
            if (!DNUtility.isTablet()) {
                ((Activity) this.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            getLayoutParams().height = (int) h;
            runnable.run();
        }
        else {
            runnable.run();
        }
    }

    /**
     * Setting the listener before the URI makes the new source's preparation land in
     * mPreparedListener.
     */
    private void replay(String url) {
        // Ends the running position polling; the prepared listener starts a new one.
        isPlaying = false;
        videoView.setOnPreparedListener(mPreparedListener);
        videoView.setVideoURI(Uri.parse(url));
        videoView.requestFocus();
    }

    /**
     * A null video is ignored. Otherwise the progress view shows until onPrepared, position and
     * slider reset to 0, and the quality group is rebuilt from scratch before replay loads the
     * chosen URL.
     */
    public void play(IVideo inVideo) {
        if (inVideo != null) {
            showProgress(true);
            titleView.setText("");
            isPlaying = false;
            slider.setProgress(currentPosition = 0);
            video = inVideo;
            qualityGroup.removeAllViews();
            // Width restarts at 0 because each added button adds 50 dp to it; three qualities give
            // 150 dp, which the slide animations use as their distance.
            qualityGroup.getLayoutParams().width = 0;

            String url = video.getMediaUrl();

            if (settingType == SettingType.QUALITY) {
                if (video.getQualities() != null    &&
                    video.getQualities().size() > 0) {
                    qualityGroup.setVisibility(View.VISIBLE);

                    for (IQuality quality : video.getQualities()) {
                        final RadioButton rad = (RadioButton) mInflater.inflate(R.layout.video_quality, null);
                        rad.setText(quality.getName());
                        rad.setTag(quality.getMediaUrl());
                        // The ID equals the child count before adding, so 0, 1, 2 and so on;
                        // getChildCount() - 1 after adding then names the button just added.
                        rad.setId(qualityGroup.getChildCount());
                        rad.setLayoutParams(new ViewGroup.LayoutParams(DNUtility.dpToPixel(50), ViewGroup.LayoutParams.MATCH_PARENT));
                        qualityGroup.addView(rad);
                        qualityGroup.getLayoutParams().width += rad.getLayoutParams().width;

                        // A quality named "240p" or "360p" becomes the start URL and is checked;
                        // if both exist, the later one in the list wins.
                        if (quality.getName().equals("240p") || quality.getName().equals("360p")) {
                            url = quality.getMediaUrl();
                            qualityGroup.check(qualityGroup.getChildCount() - 1);
                        }

                        // Attached after any initial check, so that check triggers no reload;
                        // later only the newly checked button reacts, showing progress, sliding
                        // the group away and reloading from its tagged URL.
                        rad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    showProgress(true);
                                    hideQualityOption(true);
                                    replay(rad.getTag().toString());
                                }
                            }
                        });
                    }

                    // A zero-length hide detaches the freshly built group until the setting button
                    // shows it.
                    hideQualityOption(false);
                }
                else {
                    qualityGroup.setVisibility(View.GONE);
                }
            }

            // url is video.getMediaUrl() unless a 240p or 360p quality replaced it; without
            // QUALITY the qualities are never read.
            replay(url);

            if (videoView.getVisibility() == View.GONE) {
                showPlayer();
            }
        }
    }

    /**
     * Slides in from its full width; onStarted re-attaches the group first because
     * hideQualityOption removed it.
     */
    private void showQualityOption() {
        qualityGroup.startAnimation(Animations.getTranslateXAnimation(qualityGroup.getLayoutParams().width, 0, 250, new CallBack() {
            @Override
            public void onStarted() {
                linearLayout.addView(qualityGroup, 0);
                qualityGroup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {
                qualityGroup.requestLayout();
            }
        }));
    }

    /**
     * Slides out by its full width, instantly when animation is false; onFinished detaches the
     * group, which showQualityOption relies on.
     */
    private void hideQualityOption(boolean animation) {
        qualityGroup.startAnimation(Animations.getTranslateXAnimation(0, qualityGroup.getLayoutParams().width, animation? 250 : 0, new CallBack() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished() {
                qualityGroup.setVisibility(View.GONE);
                qualityGroup.requestLayout();
                linearLayout.removeView(qualityGroup);
            }
        }));
    }

    private void showProgress(boolean isVisible) {
        progressView.setVisibility(isVisible? View.VISIBLE : View.GONE);
    }

    /**
     * Buffering start disables play and shows progress, buffering end reverses both, and any other
     * info code re-enables play. Returning false leaves the info unhandled.
     */
    @SuppressLint("NewApi")
    private void setUpForNewApi() {
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        playButton.setEnabled(false);
                        showProgress(true);
                        break;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        playButton.setEnabled(true);
                        showProgress(false);
                        break;

                    default:
                        playButton.setEnabled(true);
                        break;
                }

                return false;
            }
        });
    }

    /**
     * One shared instance, so removeCallbacks before each postDelayed cancels a pending hide and
     * restarts the 7 s countdown.
     */
    private final Runnable delayToHideControllerRunnable = new Runnable() {
        @Override
        public void run() {
            hideQualityOption(false);
            controller.setVisibility(View.GONE);
        }
    };

    private void setUpListener() {
        // Restores the action bar and portrait, stops, then unchecks full screen before hidePlayer
        // so it takes the non-full-screen branch.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatActivity activity = ((AppCompatActivity) getContext());
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().show();
                }
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                stop();
                fullScreenButton.setChecked(false);
                hidePlayer();

                if (vActionListener != null) {
                    vActionListener.onPlayerClosed();
                }
            }
        });

        infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vActionListener != null) {
                    vActionListener.onInformationClicked(isFullScreen());
                }
            }
        });

        // Reaching the end runs the same reset as a manual stop.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });

        // Only user drags seek; the poller's setProgress calls arrive with fromUser false. A drag
        // suspends the auto-hide and release restarts it.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    videoView.seekTo(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mHandler.removeCallbacks(delayToHideControllerRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mHandler.postDelayed(delayToHideControllerRunnable, DELAY_TIME_TO_HIDE_CONTROLLER);
            }
        });

        // The posted Runnable reads the checkbox state: checked hides the action bar, forces
        // landscape and fills the parent; unchecked reverses this with the 16:9 height. The cast
        // needs a LinearLayout parent.
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppCompatActivity activity = ((AppCompatActivity) getContext());
                        if (isFullScreen()) {
                            if (activity.getSupportActionBar() != null) {
                                activity.getSupportActionBar().hide();
                            }
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            ((LinearLayout.LayoutParams) getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

                            if (vActionListener != null) {
                                vActionListener.onFullScreenExpanded();
                            }
                        }
                        else {
                            if (activity.getSupportActionBar() != null) {
                                activity.getSupportActionBar().show();
                            }
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            ((LinearLayout.LayoutParams) getLayoutParams()).height = (int) getPlayerHeight();

                            if (vActionListener != null) {
                                vActionListener.onFullScreenCollapsed();
                            }
                        }
                    }
                });
            }
        });

        // The listener hears every setting click; only QUALITY toggles the quality group, chosen
        // by its current visibility.
        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vActionListener != null) {
                    vActionListener.onSettingClicked(isFullScreen());
                }

                switch (settingType) {
                    case QUALITY:
                        if (qualityGroup.getVisibility() == View.VISIBLE) {
                            hideQualityOption(true);
                        }
                        else {
                            showQualityOption();
                        }
                        break;
                }
            }
        });

        // Each click restarts the hide timer. When checked, a position strictly between 0 and the
        // duration resumes the kept player at the saved position; otherwise, before start or at
        // the end, play(video) reloads. Unchecked saves the position and pauses. Exceptions, such
        // as a null currentPlayer, are printed and dropped.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(delayToHideControllerRunnable);
                mHandler.postDelayed(delayToHideControllerRunnable, DELAY_TIME_TO_HIDE_CONTROLLER);

                if (playButton.isChecked()) {
                    if (videoView.getCurrentPosition() > 0 && videoView.getCurrentPosition() < videoView.getDuration()) {
                        try {
                            videoView.requestFocus();
                            currentPlayer.seekTo(currentPosition);
                            currentPlayer.start();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        play(video);
                    }
                }
                else {
                    try {
                        currentPosition = currentPlayer.getCurrentPosition();
                        currentPlayer.pause();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // A tap toggles the controller; showing it schedules the auto-hide, hiding it leaves
        // nothing pending.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(delayToHideControllerRunnable);

                if (controller.getVisibility() == View.GONE) {
                    controller.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(delayToHideControllerRunnable, DELAY_TIME_TO_HIDE_CONTROLLER);
                } else {
                    controller.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Runs for every source replay prepares. The slider max is the duration in milliseconds, so
     * slider progress and position share units; a null title shows as empty.
     */
    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            if (video.getTitle() != null) {
                titleView.setText(video.getTitle());
            }
            else {
                titleView.setText("");
            }

            currentPlayer = mp;
            durationView.setText(getTime(mp.getDuration()));
            slider.setMax(mp.getDuration());

            videoView.start();
            // Restarts the hide countdown for the new playback.
            mHandler.removeCallbacks(delayToHideControllerRunnable);
            mHandler.postDelayed(delayToHideControllerRunnable, DELAY_TIME_TO_HIDE_CONTROLLER);

            // After a 1 s delay, a background thread polls the position every 500 ms until
            // isPlaying turns false in stop, replay or when the player leaves its window. Only
            // the time text is posted to the UI thread.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                isPlaying = true;

                                while (isPlaying) {
                                    final int current = videoView.getCurrentPosition();
                                    slider.setProgress(current);

                                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            runtimeView.setText(getTime(current));
                                        }
                                    });
                                    // An interrupt, or any exception in the loop such as a failed
                                    // Activity cast, leaves the loop through the outer catch and
                                    // ends the thread.
                                    sleep (DELAY_TIME_TO_UPDATE_SLIDER);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }, 1000);

            // setChecked does not fire the click listener, so this only brings the button's look
            // in line with playback.
            playButton.setChecked(true);
            showProgress(false);

            if (vActionListener != null) {
                vActionListener.onVideoPlayed();
            }
        }
    };

    /**
     * Clearing isPlaying stops the polling thread once the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isPlaying = false;
    }

    /**
     * Height animations apply only under LinearLayout params; otherwise the frame steps and the
     * start and end callbacks are all skipped, so the video view is neither shown nor hidden by
     * them.
     */
    private boolean isAnimationAccepted() {
        return getLayoutParams() != null && getLayoutParams() instanceof LinearLayout.LayoutParams;
    }

    /**
     * Interpolates height linearly: from 0 to 607 at interpolatedTime 0.5 sets 303. Each frame
     * posts requestLayout and an INVISIBLE/VISIBLE pair that leaves the view visible. If building
     * fails, null is returned.
     */
    private Animation getAnimation(final double from, final double to, final long duration, final CallBack listener) {
        Animation a;
        try {
            // Bound to the looper of the thread that calls getAnimation, where the per-frame
            // layout work is posted.
            final Handler handler = new Handler();
            a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (isAnimationAccepted()) {
                        double currentValue = from + (to - from) * interpolatedTime;
                        getLayoutParams().height = (int) currentValue;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestLayout();
                                setVisibility(View.INVISIBLE);
                                setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            };

            a.setDuration(duration);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (isAnimationAccepted() && listener != null) {
                        listener.onStarted();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isAnimationAccepted() && listener != null) {
                        listener.onFinished();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            a = null;
        }

        return a;
    }

    /**
     * Maps each enum value to its button; false uses GONE, so a hidden button frees its space.
     */
    public void setDisplayButton(ActionButton button, boolean isVisible) {
        switch (button) {
            case CLOSE_BUTTON:
                closeButton.setVisibility(isVisible? View.VISIBLE : View.GONE);
                break;

            case INFORMATION_BUTTON:
                infoButton.setVisibility(isVisible? View.VISIBLE : View.GONE);
                break;
        }
    }

    public enum ActionButton {
        CLOSE_BUTTON,
        INFORMATION_BUTTON
    }
}
