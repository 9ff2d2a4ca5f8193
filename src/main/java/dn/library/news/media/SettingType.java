package dn.library.news.media;

/**
 * What the player's setting button offers.
 */
public enum SettingType {
    NONE,
    QUALITY,
    CUSTOM
}
