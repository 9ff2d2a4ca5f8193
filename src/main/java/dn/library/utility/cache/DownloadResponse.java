/*
 * Implements every Response callback as empty, so a caller can override only the ones it needs.
 */
package dn.library.utility.cache;

import android.graphics.Bitmap;

public class DownloadResponse implements Response {
    @Override
    public void onStarted() {

    }

    @Override
    public void onFinishedWithLocalPath(String path) {

    }

    @Override
    public void onFinishedWithBitmap(Bitmap bitmap) {

    }

    @Override
    public void onError() {

    }
}
