// Stand-in for the ad service's client (com.facebook.ads NativeAd): a load answers no fill.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class NativeAd extends Ad {

    /** An ad image; the stand-in never has one. */
    public static class Image {
    }

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(AdListener listener) {
        setListener(listener);
    }

    // No ad is ever loaded, so there is no content.
    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public void registerViewForInteraction(View view) {
    }
}
