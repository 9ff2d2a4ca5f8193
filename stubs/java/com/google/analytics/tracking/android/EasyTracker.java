// Stand-in for the analytics service's client (com.google.analytics.tracking.android EasyTracker):
// hits are logged and kept in memory, nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One lazily created shared tracker turns each activity start and stop into a hit naming the
 * activity's class, then passes it through send.
 */
public class EasyTracker {
    /** Every hit, in order (read by tests). */
    public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static EasyTracker INSTANCE;

    public static synchronized EasyTracker getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new EasyTracker();
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
        screenHit("activityStart", activity);
    }

    public void activityStop(Activity activity) {
        screenHit("activityStop", activity);
    }

    private void screenHit(String type, Activity activity) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", type);
        hit.put("&cd", activity.getClass().getName());
        send(hit);
    }

    public void send(Map<String, String> params) {
        Log.i("AnalyticsStandIn", params.toString());
        HITS.add(params);
    }
}
