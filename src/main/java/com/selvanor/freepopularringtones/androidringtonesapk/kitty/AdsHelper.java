package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: every call is accepted and shows no ad.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onInterstitialDone() {
    }

    /**
     * Would load a content ad into container; there is no ad service.
     */
    public static void loadAds(Activity activity, LinearLayout container) {
    }

    /**
     * Would reload the content ad.
     */
    public static void refresh() {
    }
}
