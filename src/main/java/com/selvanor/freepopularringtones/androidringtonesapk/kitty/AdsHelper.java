package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Activity;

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
}
