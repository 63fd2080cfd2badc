/*
 * IntentService runs each request on its worker thread, one at a time. The map is turned into
 * UTF-8 JSON bytes before the file is opened. A null, empty or separator-containing file name, or
 * a missing map, skips writing and yields ERROR. AudioCacheLoader applies the same name checks
 * when reading the file back.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given as AUDIO_CACHE, as JSON, to the file FILENAME in the app's
 * private files, and broadcasts SAVED or ERROR with FILENAME. The old file stays whole until the
 * new one is written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.AUDIO_CACHE");
        boolean saved = false;
        // Rejecting a separator keeps the file directly inside getFilesDir.
        if (filename != null && filename.length() > 0 && filename.indexOf(File.separatorChar) < 0 && cache != null) {
            AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                // If toJson throws here, out is still null, so nothing is written and no failWrite
                // is needed.
                byte[] bytes = cache.toJson().toString().getBytes("UTF-8");
                out = file.startWrite();
                out.write(bytes);
                file.finishWrite(out);
                saved = true;
            } catch (IOException | JSONException e) {
                if (out != null) {
                    // failWrite discards the partly written new file, so the previous contents
                    // remain.
                    file.failWrite(out);
                }
            }
        }
        Intent result = new Intent(saved
                ? "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.SAVED"
                : "com.selvanor.freepopularringtones.androidringtonesapk.kitty.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is sent back as it arrived, null included, for both SAVED and ERROR.
        result.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.kitty.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
