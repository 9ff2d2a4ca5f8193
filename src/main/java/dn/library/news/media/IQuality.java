package dn.library.news.media;

/**
 * One stream of a video, e.g. "360p" and its address.
 */
public interface IQuality {
    String getName();
    String getMediaUrl();
}
