/*
 * Glide module that sets image decoding options: applyOptions asks the builder to prefer 32-bit
 * ARGB_8888 bitmaps, and registerComponents registers no extra components with Glide.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
