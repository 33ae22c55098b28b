/*
 * Checks that Audio594096 starts row 0 as soon as it is opened from its tile and shows that
 * track's title. It also checks that, once the player is stopped, an open carrying the
 * notification extra leaves it stopped.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio594096, unlike the other screens, plays its first track as soon as it is opened fresh,
 * but not when it is opened from the player's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio594096Test {
    @Test
    public void playsTheFirstTrackWhenOpenedFreshButNotFromTheNotification() throws Exception {
        Host host = new Host();
        Intent started = host.clickTile(Audio594096.class.getName());
        Audio594096 screen = Robolectric.buildActivity(Audio594096.class, started).setup().get();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        // The expected title is read from the screen's own resource array, so the check keeps
        // working if the titles change.
        assertEquals(screen.getResources().getStringArray(R.array.Audio594096_track_titles)[0],
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        host.service(AudioService.class).onStartCommand(new Intent(player.getStopAction()), 0, 2);
        // The copied intent keeps the tile's extras, and only fromNotification is added.
        Robolectric.buildActivity(Audio594096.class, new Intent(started).putExtra("fromNotification", true)).setup();
        host.run();
        assertFalse(player.isPlaying());
    }
}
