/*
 * Drives SetRingtoneService end to end under Robolectric. Each test builds an intent with an audio
 * item, a folder and a ringtone type, and runs the service's handler directly. It then reads the
 * last broadcast action to learn the outcome and checks what RingtoneManager now reports as the
 * default for that type.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the intent extra keys and the broadcast actions; run() strips it from the
     * action, so tests compare short names such as RINGTONE_SET.
     */
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.";
    private static final String FOLDER = "Audio302963/playlist_785904_504518_302963";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns the outcome name of one service run. onHandleIntent is called directly after
     * create(), so it finishes synchronously and its broadcast is already recorded when the list
     * is read. With no broadcast at all, get(-1) throws IndexOutOfBoundsException.
     */
    private String run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().substring(P.length());
    }

    @Test
    public void setsARemoteTrackThatIsNotDownloadedFromItsUrl() throws Exception {
        // Starts with the Ogg capture pattern so the payload looks like Ogg data; the test later
        // requires a byte-for-byte copy of it.
        byte[] body = {'O', 'g', 'g', 'S', 1, 2, 3};
        HttpServer server = Host.serve("/tone.ogg", "audio/ogg", body);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg";
            AudioItem item = new AudioItem(url, "Remote", "", AudioItem.SourceType.REMOTE);
            assertEquals("RINGTONE_SET", run(item, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop(0);
        }
        // Checked after the server has stopped, so the bytes read back through the default URI
        // must come from a stored copy rather than the URL.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(body, copy.readAllBytes());
        }
    }

    @Test
    public void aRemoteTrackWhoseServerAnswers404GivesAnError() throws Exception {
        HttpServer server = Host.serve("/tone.ogg", "audio/ogg", new byte[] {1});
        try {
            // Requests a path other than the one being served, so the download fails.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/none.ogg";
            AudioItem item = new AudioItem(url, "None", "", AudioItem.SourceType.REMOTE);
            assertEquals("ERROR", run(item, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        // A failed download must leave no default alarm behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
