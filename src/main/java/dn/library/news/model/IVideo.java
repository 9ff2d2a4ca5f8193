package dn.library.news.model;

import dn.library.news.media.IQuality;

import java.util.List;

/**
 * A video for DNPlayer; the qualities may be null or empty.
 */
public interface IVideo {
    String getMediaUrl();
    List<IQuality> getQualities();
    String getTitle();
}
