package dn.library.news.model;

/**
 * One gallery item: caption, image address and the address to share.
 */
public interface IPhoto {
    String getShareUrl();
    String getContent();
    String getThumbnailUrl();
}
