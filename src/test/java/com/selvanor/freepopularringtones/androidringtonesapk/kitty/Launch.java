/*
 * Starts one activity, named by the "screen" system property, as the device would, then prints
 * what it shows. start builds an explicit intent and switches it to a launcher intent when the
 * manifest lists that activity as a launcher. It then binds AudioService and AudioCacheService
 * through Host under the listed actions, sets up the activity, and lets host.run finish every
 * started service before print reads the views. print shows the title and either the preference
 * list or the playlist rows and player text.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts one screen the way the device would, in Robolectric, and prints what it shows.
 * Run it as {@code mvn -q test -Dtest=Launch -Dscreen=Audio302963}. Not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Defaults to Audio302963 when -Dscreen is not given.
        String screen = System.getProperty("screen", "Audio302963");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Plain explicit intent, kept when the screen is not a launcher activity.
        Intent intent = new Intent().setClassName(packageName, packageName + "." + screen);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        // When the screen is among this package's launcher activities, it is started with
        // ACTION_MAIN and CATEGORY_LAUNCHER, as a home-screen tap delivers it.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(packageName + "." + screen)) {
                intent = new Intent(launcher).setClassName(packageName, info.activityInfo.name);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Host host = new Host(RuntimeEnvironment.getApplication());
        // Binding comes before the activity is built, so its bindService calls with these actions
        // receive the real service's binder.
        host.bind(AudioService.class, packageName + ".audio.action.START", packageName + ".audio.action.PLAY");
        host.bind(AudioCacheService.class, packageName + ".AudioCache.action.START");
        // setup drives the activity from creation to visible before any service work is run.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs every started service intent and what those start, idling between them, so the
        // printed views reflect their broadcasts.
        host.run();
        print(activity);
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        // Every screen is assumed to be an AppCompatActivity with a support action bar; otherwise
        // the cast or getTitle fails.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // The preferences screen has no recycler, and its content lives in the fragment in
        // podcast_pref_content.
        if (activity instanceof PodcastPreferences) {
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((PodcastPreferences) activity)
                    .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
            printPreferences(fragment.getPreferenceScreen());
        } else {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
            // A missing adapter prints no rows; rows are numbered from 1.
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + rows.getItem(i).title + " - " + rows.getItem(i).description);
            }
            // Shows the player text exactly as displayed, e.g. title then current / total time.
            System.out.println("Player: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + " " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        }
    }

    private static void printPreferences(PreferenceGroup group) {
        // Only direct children are printed; a nested group shows as one line with its own title
        // and summary.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println("Preference: " + preference.getTitle() + " = " + preference.getSummary());
        }
    }
}
