package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * Resources that add one playlist definition (files, titles, descriptions, types) to the app's,
 * under the ids below: two asset tracks and the more.m3u of Audio302963's asset folder.
 */
final class TestArrays extends Resources {
    static final String FOLDER = "Audio302963/playlist_785904_504518_302963";
    static final int FILES = 0x7f7f0001, TITLES = 0x7f7f0002, DESCRIPTIONS = 0x7f7f0003, TYPES = 0x7f7f0004;

    private final String[][] arrays;

    TestArrays(Resources base, String... files) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        arrays = new String[][] {files, {"One", "Two", "More"}, {"first", "second", "more tones"},
                {"asset", "asset", "playlist"}};
    }

    @Override
    public String[] getStringArray(int id) {
        return id >= FILES && id <= TYPES ? arrays[id - FILES] : super.getStringArray(id);
    }

    static Context contextWith(Context base, final Resources res) {
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }
}
