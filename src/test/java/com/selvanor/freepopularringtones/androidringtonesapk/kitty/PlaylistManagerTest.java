/*
 * Runs the same two checks against each screen's PlaylistManager IntentService, loaded by class
 * name as the screen plus "_PlaylistManager". request builds intents whose action combines the
 * screen and the operation and which carry the filename extra. handle calls the protected
 * onHandleIntent by reflection, while CANCEL goes through onStartCommand directly. broadcasts
 * collects the STATUS extra of every broadcast of one kind for this screen, in send order.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's playlist manager, handed its requests as the device hands them: onStartCommand on
 * the main thread, onHandleIntent one at a time.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String K = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.";
    private static final String FILENAME = K + "PlaylistManager.extra.FILENAME";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one run, labelled with the screen name through "{0}".
        return Arrays.asList(new Object[][] {{"Audio302963"}, {"Audio302973"}, {"Audio302982"},
            {"Audio302985"}, {"Audio302989"}, {"Audio302990"}, {"Audio303000"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    private IntentService manager() throws Exception {
        // Class.forName fails for a screen without a manager class; create runs only onCreate.
        return Robolectric.buildService(Class.forName(K + screen + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
    }

    private Intent request(String action, String filename) {
        return new Intent(K + screen + ".PlaylistManager.action." + action).putExtra(FILENAME, filename);
    }

    private static void handle(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod looks only at the concrete class, so onHandleIntent must be declared
        // by the manager itself.
        Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
    }

    private List<String> broadcasts(String action) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((K + screen + ".PlaylistManager.broadcast." + action).equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(K + "PlaylistManager.extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void aSavedListThatIsNotAPlaylistIsReportedAsALoadError() throws Exception {
        // Mode 0 is MODE_PRIVATE; the file holds text that is not a saved playlist.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(manager(), request("LOAD", "broken.json"));
        assertEquals(Arrays.asList("ERROR_LOADING"), broadcasts("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void aCancelBeforeTheExpandRunsIsReportedOnceAsCancelled() throws Exception {
        // A valid saved file is written and loaded first, so the only reason the expand below can
        // report is the cancel.
        new Playlist.PlaylistFileStore(new Playlist()).save(app, "saved.json");
        handle(manager(), request("LOAD", "saved.json"));

        IntentService manager = manager();
        // CANCEL arrives through onStartCommand before onHandleIntent runs EXPAND, the order a
        // cancel takes while an expand waits in the queue.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        handle(manager, request("EXPAND", "saved.json"));
        // The list equality also rules out a second cancelled report.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), broadcasts("ERROR"));
    }
}
