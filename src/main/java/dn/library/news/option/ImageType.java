package dn.library.news.option;

/**
 * Overlay icon drawn on a NativeImage.
 */
public enum ImageType {
    DEFAULT,
    HAS_VIDEO_ICON_LEFT,
    HAS_VIDEO_ICON_CENTER,
    HAS_ZOOM_ICON
}
