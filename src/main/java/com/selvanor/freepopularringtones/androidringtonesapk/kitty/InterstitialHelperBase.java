/*
 * Abstract base for interstitial ad helpers that runs a caller's action at a point in the ad's
 * lifecycle chosen by the subclass through getAdState. show stores the action, then runs it before
 * showing or right after showing, or leaves it pending until the subclass reports the ad finished
 * (handleFinishedWithState) or closed (handleClosed). The show, handleFinishedWithState and
 * handleClosed paths call AdsHelper.onInterstitialDone. Static state is shared by all instances: a
 * broadcast receiver, registered through registerReceiver, stores the current AudioItem from a
 * STATE_CHANGED broadcast when the player reports Paused and awaitingCurrentItem is set.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static AudioItem currentItem;
    static boolean isBusy;
    static boolean awaitingCurrentItem;
    static Context appContext;
    /**
     * One receiver for the process; null means not registered, so a repeated registerReceiver adds
     * nothing and a repeated unregisterReceiver does nothing.
     */
    private static AudioServiceReceiver stateReceiver;
    /**
     * Action from the latest show call; it is cleared after it runs so a later handler does not
     * run it again, and a new show call replaces it.
     */
    private Runnable pendingAction;
    boolean ready = true;

    static void registerReceiver(Context context) {
        // Register our receiver:
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            // Unregister our receiver:
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getAdState();

    protected abstract boolean canShow(Activity activity);

    /**
     * Tries to show the interstitial ad; the given action runs at the point chosen by {@link #getAdState()}.
     */
    public final boolean show(final Activity activity, final Runnable action) {
        pendingAction = action;
        // Run the action before showing:
        if (getAdState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialDone();
        }
        boolean result = tryShow(activity);
        // Not shown, or the action runs right after showing:
        if (!result || getAdState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialDone();
        }
        return result;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity activity);

    /**
     * Loads the ad.
     */
    protected abstract void load();

    protected void onAdClosed() {
    }

    /**
     * Runs the pending action if the state is {@link AdState#RUN_ON_FINISH} or {@link
     * AdState#RUN_ON_FINISH_OR_CLOSE}.
     */
    protected final void handleFinishedWithState() {
        // Both finish states run the action here, while handleClosed runs it only for
        // RUN_ON_FINISH_OR_CLOSE, so with RUN_ON_FINISH a close alone leaves the action pending.
        if (getAdState() == AdState.RUN_ON_FINISH || getAdState() == AdState.RUN_ON_FINISH_OR_CLOSE) {
            runPendingAction();
        }
        AdsHelper.onInterstitialDone();
    }

    protected final void handleClosed() {
        if (getAdState() == AdState.RUN_ON_FINISH_OR_CLOSE) {
            runPendingAction();
        }
        AdsHelper.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ensure intent is valid:
            if (intent == null ||
                    !("com.selvanor.freepopularringtones.androidringtonesapk.kitty.broadcast.STATE_CHANGED".equals(intent.getAction()))) {
                return;
            }
            // Get state extra:
            String stateExtra = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.STATE");
            // Select action, based on state changes:
            AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateExtra);
            switch (newState) {
                case Paused:
                    // Check if we are waiting to update the current item:
                    if (InterstitialHelperBase.awaitingCurrentItem) {
                        // Get current item:
                        InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.CURRENT_ITEM");
                        InterstitialHelperBase.awaitingCurrentItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
