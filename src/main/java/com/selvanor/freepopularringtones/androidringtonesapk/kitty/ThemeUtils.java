package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour value of a theme attribute, e.g. R.attr.colorPrimary; 0 (transparent) when the
     * theme does not set it.
     */
    public static int resolveColor(Context c, int attr) {
        return colorAttr(c, attr, 0);
    }

    /**
     * The resource id a theme attribute refers to, e.g. the theme of R.attr.toolbar_theme; 0 when
     * the theme does not set it.
     */
    public static int resolveResourceId(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context themeOf(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /**
     * The primary text colour of a theme: the colour of active icons on it.
     */
    public static int colorOf(Context themed) {
        return colorAttr(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary text colour of a theme: the colour of inactive icons on it. When the theme has
     * none, activeColor at half its alpha.
     */
    public static int getSecondaryTextColor(Context themed, int activeColor) {
        int dimmed = (((activeColor >>> 24) / 2) << 24) | (activeColor & 0x00FFFFFF);
        return colorAttr(themed, android.R.attr.textColorSecondary, dimmed);
    }

    /**
     * A colour attribute, either a plain colour or the default colour of a colour state list.
     */
    private static int colorAttr(Context c, int attr, int fallback) {
        TypedArray a = c.obtainStyledAttributes(new int[] {attr});
        try {
            ColorStateList list = a.getColorStateList(0);
            return list == null ? fallback : list.getDefaultColor();
        } finally {
            a.recycle();
        }
    }
}
