// Stand-in for the ad service's client (com.facebook.ads Ad): no ad is ever served.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Ad {
    /** Every placement id a load asked for, in order (read by tests). */
    public static final List<String> REQUESTED = Collections.synchronizedList(new ArrayList<String>());

    private final String mPlacementId;
    private AdListener mListener;

    Ad(String placementId) {
        mPlacementId = placementId;
    }

    void setListener(AdListener listener) {
        mListener = listener;
    }

    /** Records the placement id and answers no fill through the listener, posted to the main thread. */
    public void loadAd() {
        REQUESTED.add(mPlacementId);
        Log.i("AdStandIn", "load " + getClass().getSimpleName() + " " + mPlacementId + ": no fill");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onError(Ad.this, AdError.NO_FILL);
            }
        });
    }
}
