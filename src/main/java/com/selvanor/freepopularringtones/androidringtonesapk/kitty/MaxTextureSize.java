package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

/**
 * The largest bitmap a hardware canvas can draw, as read by MaxTextureSizeLinearLayout.
 */
public final class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
