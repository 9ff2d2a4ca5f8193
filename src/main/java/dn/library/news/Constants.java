/*
 * Marker strings that NativeHelper writes into article text in place of HTML elements. SPLIT_1
 * brackets block items (images, frames and tables), SPLIT_2 brackets images inside table cells,
 * and SPLIT_3 brackets inline runs. SPLIT_4 separates a link's target from its text.
 */
package dn.library.news;

public final class Constants {
	public static final String TAG_A = "-_A_-";
	public static final String TAG_B = "-_B_-";
	public static final String TAG_I = "-_I_-";
	public static final String TAG_IMAGE = "-_IMAGE_-";
	public static final String TAG_FRAME = "-_FRAME_-";
	public static final String TAG_VIDEO_LEFT = "-_I_VIDEO_LEFT_-";
	public static final String TAG_VIDEO_CENTER = "-_I_VIDEO_CENTER_-";
	public static final String TAG_ZOOM = "-_I_ZOOM_-";
	public static final String TAG_COLUMN = "-_COLUMN_-";
	public static final String TAG_ROW = "-_ROW_-";
	public static final String TAG_TABLE = "-_TABLE_-";
	public static final String ALIGN_RIGHT = "-_RIGHT_-";

	public static final String SPLIT_1 = "AAAAA";
	public static final String SPLIT_2 = "BBBBB";
	public static final String SPLIT_3 = "CCCCC";
	public static final String SPLIT_4 = "DDDDD";

	public static final String RESOURCE_PATH = "file:///android_res/drawable/";
}
