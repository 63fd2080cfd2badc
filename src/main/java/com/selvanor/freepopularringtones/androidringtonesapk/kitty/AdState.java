package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * Stand-in for the ad service, which is not rebuilt here: the points at which an interstitial
 * helper runs the caller's action, as returned by InterstitialHelperBase.getAdState().
 */
public final class AdState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_FINISH = 2;
    public static final int RUN_ON_FINISH_OR_CLOSE = 3;

    private AdState() {
    }
}
