/*
 * Nine void callbacks; only onInformationClicked and onSettingClicked take an argument, a flag
 * named isFullScreen.
 */
package dn.library.news.media;

/**
 * Events DNPlayer reports to its owner.
 */
public interface IVideoActionListener {
    void onVideoStopped();
    void onPlayerExpaneded();
    void onPlayerCollapsed();
    void onPlayerClosed();
    void onInformationClicked(boolean isFullScreen);
    void onFullScreenExpanded();
    void onFullScreenCollapsed();
    void onSettingClicked(boolean isFullScreen);
    void onVideoPlayed();
}
