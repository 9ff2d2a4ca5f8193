/*
 * A mutable width and height pair in pixels; getScreenSize fills both public fields from the
 * default display's metrics.
 */
package dn.library.utility.model;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels.
 */
public class Size {
    public int width;
    public int height;

    public static Size getScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Size size = new Size();
        size.width = dm.widthPixels;
        size.height = dm.heightPixels;
        return size;
    }
}
