/*
 * Checks that Audio593773's download-then-play entry plays the downloaded track in this screen's
 * playlist while another screen's track is already playing. Screens are built from a class name,
 * so the helper needs only the simple name.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio593773Test {
    private Activity open(Host host, String screen) throws Exception {
        // A misspelt name makes Class.forName throw ClassNotFoundException, and the throws clause
        // lets that fail the test.
        String name = "com.bravenix.kenangan.indonesia.ngono." + screen;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                host.clickTile(name)).setup().get();
        host.run();
        return activity;
    }

    /**
     * Download-then-play (group 11) names this screen's playlist, so its track plays even while
     * the player holds another screen's playlist.
     */
    @Test
    public void aDownloadedTrackPlaysInItsOwnPlaylist() throws Exception {
        Host host = new Host();
        Activity screen = open(host, "Audio593773");
        RecyclerView other = (RecyclerView) open(host, "Audio593531").findViewById(R.id.recycler);
        // Without a measure and layout, the RecyclerView creates no view holders and the lookup of
        // row 0 returns null.
        other.measure(0, 0);
        other.layout(0, 0, 1000, 2000);
        other.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();

        // Item id 2 picks row 2, and that row's URI is what the player is later expected to hold.
        RoboMenuItem downloadThenPlay = new RoboMenuItem(2);
        downloadThenPlay.setGroupId(11);
        screen.onContextItemSelected(downloadThenPlay);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ((PendingIntent) download.getParcelableExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT")).send();
        // The auto-play intent has just been sent as though the download had finished; running the
        // host lets the player act on it.
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals("Audio593773/playlist_18", player.getPlaylist().id);
        // The current item must be row 2 of this screen's playlist, the row the menu item id
        // named.
        assertEquals(player.getPlaylist().getUri(2), player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
    }
}
