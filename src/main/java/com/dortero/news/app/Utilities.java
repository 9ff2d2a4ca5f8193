/*
 * Collects small app-wide helpers: analytics events through EasyTracker, Facebook SDK ads, an
 * HMAC-SHA256 signer and a network check. Both ad helpers look up a placement name in the map that
 * setPlacementIds fills from ActivityMain's placement request. When they find no id, they do
 * nothing. So before that response arrives, or if it carries no "Data" object, no ad loads.
 */
package com.dortero.news.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortero.news.library.ScaleImageView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import dn.library.utility.DNUtility;

import java.nio.charset.Charset;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Utilities {
    /**
     * Maps placement names to ids. It is null until set, and becomes null again when
     * setPlacementIds gets a null response.
     */
    private static JSONObject PLACEMENT_IDS;

    public static void sentEventGA(Context context, String category, String action, String label, Long value) {
        // value may be null for an event without a number.
        EasyTracker.getInstance(context).send(MapBuilder.createEvent(category, action, label, value).build());
    }

    /**
     * Keeps the "Data" object of the ad placement list (APIHelper.getFANAsync): placement name to id.
     */
    public static void setPlacementIds(JSONObject json) {
        PLACEMENT_IDS = json != null ? json.optJSONObject("Data") : null;
    }

    private static String getPlacementId(String placementName) {
        // isNull covers both a missing name and a JSON null. optString then turns a present value
        // into text, and an empty id also counts as none.
        if (PLACEMENT_IDS == null || PLACEMENT_IDS.isNull(placementName)) return null;
        String id = PLACEMENT_IDS.optString(placementName);
        return id.length() > 0 ? id : null;
    }

    /**
     * The native ad for the placement named, or null (no ad) when the name has no id.
     */
    public static NativeAd showNativeAd(Activity activity, String placementName, final RelativeLayout layout, final ScaleImageView icon, ImageView fakeExit, ImageView exit,
                                        final TextView title, final TextView desc, final TextView action) {
        String placementId = getPlacementId(placementName);
        if (placementId == null) return null;

        // Tapping either exit or fakeExit hides the whole ad layout.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.setVisibility(View.GONE);
            }
        };
        exit.setOnClickListener(close);
        fakeExit.setOnClickListener(close);

        final NativeAd nativeAd = new NativeAd(activity, placementId);
        // The views are filled and the layout shown only in onAdLoaded. An error only hides the
        // layout.
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                DNUtility.logInfo("Native ad: " + adError.getErrorMessage());
                layout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                title.setText(nativeAd.getAdTitle());
                desc.setText(nativeAd.getAdBody());
                action.setText(nativeAd.getAdCallToAction());
                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);
                // Registers the layout with the ad, so the SDK handles taps on it as ad clicks.
                nativeAd.registerViewForInteraction(layout);
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });
        return nativeAd;
    }

    /**
     * Loads the full-screen ad for the placement named and shows it once loaded; nothing when the
     * name has no id.
     */
    public static void showFullPlacementID(String placementName, Activity activity) {
        String placementId = getPlacementId(placementName);
        if (placementId == null) return;

        final InterstitialAd interstitialAd = new InterstitialAd(activity, placementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                DNUtility.logInfo("Full screen ad: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown as soon as it loads. A load error is only logged, so the user
                // sees nothing.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });
        // Loading runs asynchronously, so this method returns before the ad appears.
        interstitialAd.loadAd();
    }

    /**
     * HMAC-SHA256 of data with key, as lowercase hex.
     */
    public static String createSignHMAC_SHA256(String data, String key) {
        try {
            Charset utf8 = Charset.forName("UTF-8");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(utf8))) {
                // b & 0xff gives a value from 0 to 255, printed as exactly two digits: -1 becomes
                // ff and 10 becomes 0a. The 32-byte digest yields 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as a null key or null data, is logged and yields an empty string
            // instead of an exception.
            DNUtility.logError(e.toString());
            return "";
        }
    }

    public static boolean isOnlineConnected(Context context) {
        return DNUtility.isNetworkAvailable(context);
    }
}
