package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preferences and attach them as the current screen:
        PreferenceScreen preferenceScreen = this.a_4.a(d_3, getPreferenceScreen());
        PreferenceManager preferenceManager = this.a_4;
        boolean flag = false;
        // The screen is swapped only when it differs; the old one's l() is called before replacing
        // it.
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            flag = true;
        }
        if (flag && preferenceScreen != null) {
            b = true;
            if (c_3) {
                // hasMessages keeps message 1 from being queued twice.
                if (!e.hasMessages(1))
                    e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume reads this field without a null check, so this must run first and the screen
        // must contain DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // Paired with the registration in onResume, so changes are heard only while the
            // fragment is resumed.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Ensure summary shows the latest value:
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Returns null for keys not on this screen, and null fails the instanceof check below.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            preference.a(((ListPreference) preference).f());
        }
    }

}
