package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, which the share text uses when a track has none.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The resource id of the app label, 0 when the label is not a resource.
     */
    public static int nameFor(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /**
     * The string of labelRes, or the label the package manager shows when labelRes is no string
     * (e.g. -1 or 0).
     */
    public static String nameFor(Context c, int labelRes) {
        if (labelRes != 0 && labelRes != -1) {
            try {
                return c.getString(labelRes);
            } catch (Resources.NotFoundException e) {
                // fall back to the package manager's label
            }
        }
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
