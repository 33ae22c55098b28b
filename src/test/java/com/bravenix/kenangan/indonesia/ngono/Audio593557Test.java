/*
 * Opens Audio593557 twice on one Host. A fresh open should leave the player playing row 0 of this
 * screen's playlist, and after the player is stopped, an open carrying the notification extra
 * should leave it stopped.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio593557, unlike the model screen, plays its first track once its playlist is loaded when it
 * is opened fresh, but not when it is opened from the player's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio593557Test {
    @Test
    public void playsTheFirstTrackWhenOpenedFreshButNotFromTheNotification() throws Exception {
        Host host = new Host();
        Intent started = host.clickTile(Audio593557.class.getName());
        Robolectric.buildActivity(Audio593557.class, started).setup();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Audio593557/playlist_6", player.getPlaylist().id);
        assertEquals(0, player.getPlaylist().getCurrentIndex());

        // Stopping through the player's own stop action means the final check depends only on the
        // notification open, not on leftover playback.
        player.onStartCommand(new Intent(player.getStopAction()), 0, 2);
        // Copying the first intent keeps the tile's extras, so fromNotification is the only
        // difference.
        Robolectric.buildActivity(Audio593557.class, new Intent(started).putExtra("fromNotification", true)).setup();
        host.run();
        assertFalse(player.isPlaying());
    }
}
