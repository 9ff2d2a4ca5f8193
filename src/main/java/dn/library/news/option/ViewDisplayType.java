package dn.library.news.option;

/**
 * How NativeView shows an article: native controls, a web page, or both.
 */
public enum ViewDisplayType {
    NATIVE,
    WEB,
    WITH_ADS_INPAGE
}
