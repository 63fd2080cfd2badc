/*
 * Activity hosting the podcast settings screen: onCreate inflates the layout, places a
 * PodcastPreferencesFragment in its content container and sets up the toolbar as an action bar
 * with an up button and title. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE key, the
 * same key the fragment's list preference edits, from the default shared preferences. onStop tells
 * AdsHelper that this activity stopped.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Retrieves the {@link PlayerType} stored in the default shared preferences, or
     * {@link PlayerType#STREAM} if they are unavailable.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        final PlayerType defPlayMode = PlayerType.STREAM;

        PlayerType result = defPlayMode;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            // The stored string must be a PlayerType constant name, since valueOf throws for any
            // other value; a missing key falls back to the name of STREAM.
            result = PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE",
                    defPlayMode.name()));
        }

        return result;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content:
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Setup toolbar:
        if ((toolbar = findViewById(R.id.toolbar)) != null) {
            setSupportActionBar(toolbar);
        }
        // Set up the action bar:
        ActionBar actionBar;
        if ((actionBar = getSupportActionBar()) != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is handled by finishing this activity; the super call still runs and its result is
        // returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdsHelper.onActivityStopped(this);
    }
}
