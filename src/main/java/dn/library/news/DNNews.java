/*
 * Sets up the library; its only step passes the context to TextSizeManager.
 */
package dn.library.news;

import android.content.Context;

public class DNNews {
	public static void initialize(Context context) {
		TextSizeManager.initialize(context);
	}
}
