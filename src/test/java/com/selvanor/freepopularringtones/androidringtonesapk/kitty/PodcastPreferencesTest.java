/*
 * Starts PodcastPreferences and checks the fragment in podcast_pref_content: the DEFAULT_PLAY_MODE
 * list shows its entry label as the summary, and the toolbar carries the options_menu_preferences
 * title.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsThePlayModeEntryAsSummary() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The summary is the entry label, "Stream" with no saved preferences, not the stored
        // value.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(activity.getString(R.string.options_menu_preferences),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
