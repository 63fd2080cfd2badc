package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap stored by AudioCacheSaver under FILENAME in the app's private files and
 * broadcasts LOADED with FILENAME and the map as AUDIO_CACHE. A file not written yet is an empty
 * cache. A file that cannot be read or parsed gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && filename.indexOf(File.separatorChar) < 0) {
            AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
            try {
                cache = AudioCacheMap.fromJson(new JSONObject(new String(file.readFully(), "UTF-8")));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | JSONException e) {
                cache = null;
            }
        }
        Intent result = new Intent(cache != null
                ? "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.LOADED"
                : "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME", filename);
        if (cache != null) {
            result.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(result);
    }
}
