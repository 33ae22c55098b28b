/*
 * Gives every screen one creation path. onCreate lets the subclass set its layout and may tint the
 * status bar. It then looks up the toolbar and makes it the support action bar, with the up arrow
 * tied to isParentReachable(). Last, it counts the creation in NavigationState.count. Once
 * creation ends, the theme's primary colour goes to the onToolbarSwatchReady hook. The options
 * handlers close the screen on up and share the app's name through a chooser.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the screen's layout through setContentView(), then its toolbar,
 * with up navigation when a parent dashboard is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null until onCreate finds R.id.toolbar, and it stays null when isToolbarEnabled() is false
     * or the layout has no such view; setToolbarTitle checks for that.
     */
    protected Toolbar toolbar;
    /**
     * Set by screens that show ads. The ad service itself is a stand-in (AdManager).
     */
    protected boolean adsEnabled;

    /**
     * Navigation rules shared by the screens.
     */
    public static class ActivityHelper {
        /**
         * A parent of the given style is reachable when the activity's theme is of that style
         * (its name holds the style, e.g. "material") and the parent lists the activity among the
         * classes of getParentClassNamesArray.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // getName gives the fully qualified name, and the parent list is matched against that
            // exact text with equals.
            String className = activity.getClass().getName();
            String themeName = activity.getResources().getResourceEntryName(
                    ThemeUtils.getThemeResIdForClass(activity, className));
            // Both sides are lowercased, so case never matters: a theme entry named
            // "Theme.Material.Light" matches the style "material". The && short-circuits, so the
            // parent list is read only when the theme matches.
            return themeName.toLowerCase().contains(style.toLowerCase())
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(className);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, or the toolbar view does not exist yet and the
        // toolbar stays null.
        setContentView();
        if (getHandleCustomWindowColor()) {
            // The colour is whatever the current theme gives for colorPrimaryDark.
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow shows only when the subclass says a parent is reachable;
                    // pressing it reaches onOptionsItemSelected as android.R.id.home.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Runs on every onCreate of any screen, so a screen rebuilt after a configuration change
        // counts again.
        NavigationState.count++;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has no image to take a palette from, so its colour is the theme's.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Called with the toolbar's primary and vibrant colours, -1 where there is none.
     */
    protected void onToolbarSwatchReady(int primaryColor, int vibrantColor) {
    }

    /**
     * Does nothing here; a screen that needs it overrides it.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        // Sets the activity's own title too, not only the toolbar's, and still works when no
        // toolbar was found.
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * Adds the share action when shareEnabled is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareEnabled) {
        // The findItem check keeps a rebuilt menu from getting a second share item.
        if (shareEnabled && menu.findItem(R.id.share) == null) {
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share)
                    .setIcon(R.drawable.ic_share_black_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // AppCompatActivity's answer decides whether the menu is shown at all.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The parent dashboard is below this screen in the task.
            finish();
            return true;
        } else if (id == R.id.share) {
            // Shares only the app's name as plain text; the chooser lets the user pick the
            // receiving app each time.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            return true;
        }
        // Every other id, including the overflow entries, goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
