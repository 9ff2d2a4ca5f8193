/*
 * Plain holder for a video's id, URLs and reason.
 */
package com.dortero.news.model;

public class YouTubeMedia {
	public String reason;
	public String thumbnailUrl;
	public String videoUrl;
	public String videoId;
}
