/*
 * Callbacks for one download: start, a local-path result, a bitmap result, or failure.
 */
package dn.library.utility.cache;

import android.graphics.Bitmap;

public interface Response {
    void onStarted();
    void onFinishedWithLocalPath(String localPath);
    void onFinishedWithBitmap(Bitmap bitmap);
    void onError();
}
