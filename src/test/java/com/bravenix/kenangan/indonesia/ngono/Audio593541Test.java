/*
 * Checks that Audio593541's download-then-play entry plays the downloaded track in this screen's
 * own playlist, even after another screen's track has started. Both screens share one Host: row 0
 * of Audio593531 is played first, then the PendingIntent handed to the download service is sent
 * and the player is examined.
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
public class Audio593541Test {
    private Activity open(Host host, Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, host.clickTile(screen.getName())).setup().get();
        host.run();
        return activity;
    }

    /**
     * Download-then-play (group 11) names this screen's playlist by its id, so its track plays
     * even while the player holds another screen's playlist.
     */
    @Test
    public void aDownloadedTrackPlaysInItsOwnPlaylist() throws Exception {
        Host host = new Host();
        Activity screen = open(host, Audio593541.class);
        RecyclerView other = (RecyclerView) open(host, Audio593531.class).findViewById(R.id.recycler);
        // Measure and layout give the RecyclerView a size so that it binds view holders; without
        // them, findViewHolderForAdapterPosition(0) returns null.
        other.measure(0, 0);
        other.layout(0, 0, 1000, 2000);
        other.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();

        // Item id 2 picks row 2, which is why the current index is expected to be 2.
        RoboMenuItem downloadThenPlay = new RoboMenuItem(2);
        downloadThenPlay.setGroupId(11);
        screen.onContextItemSelected(downloadThenPlay);
        // Robolectric only records the started download service, so the test sends its auto-play
        // intent itself, as though the download had finished.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ((PendingIntent) download.getParcelableExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT")).send();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertEquals("Audio593541/playlist_4", player.getPlaylist().id);
        assertEquals(2, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());
    }
}
