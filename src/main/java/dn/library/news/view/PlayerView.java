/*
 * Builds a vertical player screen: a wrap-content container holding a DNPlayer sits on top, and a
 * layout inflated from player_container fills the rest with a content area, an info area and a
 * shadow view. Most public methods forward straight to the DNPlayer. setView and setInfoView
 * replace the single child of the content and info areas, and the ad methods add an ad view
 * alongside the player's hidden main view. The context must be an Activity, because the
 * constructor measures the info area by casting the context to one.
 */
package dn.library.news.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dn.library.news.R;
import dn.library.news.media.DNPlayer;
import dn.library.news.media.IVideoActionListener;
import dn.library.news.media.SettingType;
import dn.library.news.model.IVideo;
import dn.library.utility.DNUtility;
import dn.library.utility.anim.Animations;
import dn.library.utility.anim.CallBack;

public class PlayerView extends LinearLayout {
    // VIEWs
    private LinearLayout mContainer;
    private LinearLayout mInfoView;
    private View mShadowView;
    private LinearLayout mPlayerContainer;

    /**
     * Created in initialize, which each constructor calls, so the forwarding methods can use it
     * from construction on.
     */
    private DNPlayer mDNPlayer;
    private View mAdView;

    public void setVideoActionListener(IVideoActionListener videoActionListener) {
        mDNPlayer.setVideoActionListener(videoActionListener);
    }

    public PlayerView(Context context) {
        super(context);
        initialize();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setSettingType(SettingType settingType) {
        mDNPlayer.setSettingType(settingType);
    }

    /**
     * Height left under a 16:9 video that spans the full screen width: the display height minus
     * the navigation and status bars, minus the video height. For example, 1080x1920 with bars of
     * 72 and 0 px gives 1848 - 607 = 1241 px, since 9 * 1080 / 16 = 607.5 is cut to 607.
     */
    private int getInfoHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels
                - DNUtility.getNavigationBarHeight(getContext())
                - DNUtility.getStatusBarHeight(getContext());
        int videoHeight = (int) (9.0f * displayMetrics.widthPixels / 16.0f);
        return displayHeight - videoHeight;
    }

    public void setDisplayButton(DNPlayer.ActionButton actionButton,boolean newState){
        mDNPlayer.setDisplayButton(actionButton,newState);
    }

    /**
     * Removing all children drops any earlier ad, so the player ends with only its hidden main
     * view and the new ad added after it.
     */
    public void setVideoAdView(View adView) {
        mDNPlayer.getMainView().setVisibility(View.GONE);
        mDNPlayer.removeAllViews();
        mDNPlayer.addView(mDNPlayer.getMainView());
        mAdView = adView;
        mDNPlayer.addView(adView);
    }

    /**
     * The parent check turns a second call, or a call with no ad set, into a no-op apart from
     * showing the main view. mAdView is not cleared.
     */
    public void removeVideoAdView() {
        mDNPlayer.getMainView().setVisibility(View.VISIBLE);
        if (mAdView != null && mAdView.getParent() == mDNPlayer) {
            mDNPlayer.removeView(mAdView);
        }
    }

    public void showPlayer() {
        mDNPlayer.showPlayer();
    }

    private void initialize() {
        this.setOrientation(VERTICAL);
        mPlayerContainer = new LinearLayout(getContext());
        mPlayerContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mPlayerContainer);
        mDNPlayer = new DNPlayer(getContext());
        mPlayerContainer.addView(mDNPlayer);

        // Inflating with a null root ignores the layout params on the XML root, which is why
        // MATCH_PARENT params are set on the view before it is added.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.player_container, null);
        mContainer = (LinearLayout) view.findViewById(R.id.player_container);
        mInfoView = (LinearLayout) view.findViewById(R.id.player_info_view);
        mShadowView = view.findViewById(R.id.player_shadow_view);
        mShadowView.startAnimation(Animations.getAlphaAnimation(0.0f, 0.0f, null));
        mInfoView.startAnimation(Animations.getTranslateYAnimation(0.0f, getInfoHeight(), null));
        view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(view);
    }

    public void playVideo(IVideo video) {
        mDNPlayer.play(video);
    }

    /**
     * Clears the content area first, so it holds only the latest view. The view must not already
     * have another parent, or addView throws.
     */
    public void setView(View view) {
        mContainer.removeAllViews();
        mContainer.addView(view);
    }

    public void setInfoView(View view) {
        mInfoView.removeAllViews();
        mInfoView.addView(view);
    }

    private final CallBack mShadowAnimationListener = new CallBack() {
        @Override
        public void onStarted() {
            if (mShadowView.getVisibility() == View.GONE) {

            }
        }

        @Override
        public void onFinished() {
            if (mShadowView.getVisibility() == View.GONE) {

            }
        }
    };

    private final CallBack mInfoAnimationListener = new CallBack() {
        @Override
        public void onStarted() {
            if (mInfoView.getVisibility() == View.GONE) {

            }
        }

        @Override
        public void onFinished() {
            if (mInfoView.getVisibility() == View.GONE) {
            }
        }
    };
}
