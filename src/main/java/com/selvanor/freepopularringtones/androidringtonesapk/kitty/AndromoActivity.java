package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the Audio screens: sets the content through the {@link #setContentView()} hook,
 * makes the layout's toolbar the action bar, hands its colours to {@link #onToolbarSwatchReady},
 * adds the Preferences item to the options menu and navigates Up to a parent screen when one is
 * reachable. The analytics part is a stand-in: the analytics service is not rebuilt here, so
 * {@link #logScreenView} records nothing.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        logScreenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    /**
     * The toolbar colours go to the screen only now, after the screen's own onCreate: the screens
     * inflate their music_controls stub there, and onToolbarSwatchReady casts its root.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            Drawable background = toolbar == null ? null : toolbar.getBackground();
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // -1 as text colour: the screen derives it from the toolbar theme.
            onToolbarSwatchReady(color, -1);
        }
    }

    /**
     * Sets the content view of the screen; called by onCreate right after super.onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the content exists with the toolbar background colour and the text colour to
     * use with it, each -1 when there is none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * True when the status bar takes the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A detail screen shows one item of another screen, so Up returns to that screen.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names of the parent screens, tried in order by Up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Stand-in for the analytics service: records nothing.
     */
    private void logScreenView(String type, String title) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Adds the items every screen has, after the screen's own: Preferences, which opens
     * PodcastPreferences. With showAsAction it goes to the bar when there is room, otherwise to
     * the overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        MenuItem item = menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY,
                R.string.options_menu_preferences);
        item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (id == android.R.id.home) {
            String parent = ParentHelper.firstReachableParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can navigate Up to one of its parent screens.
     */
    public static class ParentHelper {

        /**
         * The only navigation style of this app: Up in the toolbar.
         */
        static final String STYLE_MATERIAL = "material";

        public ParentHelper() {
        }

        /**
         * True when the navigation style is "material" and one of the activity's parent screens
         * is declared in this app.
         */
        public boolean isReachable(Activity activity, String style) {
            return STYLE_MATERIAL.equals(style) && firstReachableParent(activity) != null;
        }

        static String firstReachableParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[i]), 0);
                    return names[i];
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next one
                }
            }
            return null;
        }
    }
}
