/*
 * Checks that every screen in SCREENS, opened by clicking its dashboard tile inside a Host, fills
 * the track info dialog from the item's own resource fields when the lookup returns nothing, and
 * shows a toast when no item is chosen. open builds each screen from the intent its tile click
 * starts, then lets the Host run the services that screen started. Each test shares one Host
 * across all screens, so the services it creates are reused from one screen to the next.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens built on AudioPlayerScreen report their track info lookups through their own
 * helper classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    private static final String[] SCREENS = {"Audio593533", "Audio593540", "Audio593578", "Audio593589",
            "Audio593755", "Audio593769", "Audio593778", "Audio593781"};

    private AudioPlayerScreen open(Host host, String screen) throws Exception {
        // Each SCREENS entry must name an Activity subclass of AudioPlayerScreen in this package,
        // and it must be listed in the dashboard's class array, because clickTile finds the tile
        // by that full class name.
        Class<? extends Activity> type = Class.forName("com.bravenix.kenangan.indonesia.ngono." + screen)
                .asSubclass(Activity.class);
        AudioPlayerScreen activity = (AudioPlayerScreen) Robolectric.buildActivity(type, host.clickTile(type.getName()))
                .setup().get();
        // Handles the services the screen started, and delivers their broadcasts, before the test
        // looks at the screen.
        host.run();
        return activity;
    }

    @Test
    public void aLookupWithNoInfoShowsTheItemsOwnFields() throws Exception {
        Host host = new Host();
        for (String screen : SCREENS) {
            AudioPlayerScreen activity = open(host, screen);
            Dialog dialog = host.openTrackInfo(activity);
            // Entry 0 of the screen's descriptions is expected, because openTrackInfo picks row 0.
            String[] descriptions = activity.getResources().getStringArray(activity.getTrackDescriptionsRes());
            assertEquals(screen, descriptions[0], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            assertEquals(screen, View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
            dialog.dismiss();
        }
    }

    @Test
    public void aLookupWithNoItemEndsInTheUnableToGetTrackInfoToast() throws Exception {
        Host host = new Host();
        for (String screen : SCREENS) {
            // Cleared for each screen, so the latest toast can only come from the screen under
            // test.
            ShadowToast.reset();
            AudioPlayerScreen activity = open(host, screen);
            // Asks for dialog 3 directly, without picking a row from the context menu first, and
            // then idles the main looper so the toast is posted.
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, "Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        }
    }
}
