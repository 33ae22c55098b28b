/*
 * Robolectric tests of the Audio593531 screen, each opened through Host as if its dashboard tile
 * had been tapped. They check three things: the share text that row 0's context menu builds from a
 * playlist item's fields, that a negative row index leaves the player stopped, and that the
 * shuffle and repeat toggles show toasts and survive reopening the screen on the same Host.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio593531Test {
    /**
     * The host is run once setup is done, so every test starts from a screen whose startup work
     * has already been carried out.
     */
    private Audio593531 open(Host host) throws Exception {
        Audio593531 screen = Robolectric.buildActivity(Audio593531.class, host.clickTile(Audio593531.class.getName())).setup().get();
        host.run();
        return screen;
    }

    /** What the share entry of row 0's context menu sends. */
    private String shareText(Audio593531 screen) {
        // Each selection starts a new activity, so getNextStartedActivity returns the one started
        // by this call.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void describeTrackJoinsTheTitleWithTheItemsParts() throws Exception {
        Audio593531 screen = open(new Host());
        // The item is fetched once and changed in place, so each later share reflects the fields
        // just set.
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        assertEquals("Listening to Album 2, track 1", shareText(screen));
        item.album = "A";
        item.year = "Y";
        assertEquals("Listening to Album 2, track 1 (A, Y)", shareText(screen));
        item.artist = "B";
        // Artist lands between album and year even though it was set last, so the parts keep a
        // fixed album, artist, year order.
        assertEquals("Listening to Album 2, track 1 (A, B, Y)", shareText(screen));
        item.album = "";
        // An empty album is dropped along with its comma instead of leaving an empty slot.
        assertEquals("Listening to Album 2, track 1 (B, Y)", shareText(screen));
        item.title = "";
        // With an empty title the text names the track's file, and the parentheses disappear even
        // though artist and year are still set.
        assertEquals("Listening to track1.wav", shareText(screen));
    }

    @Test
    public void aNegativeRowIndexPlaysNothing() throws Exception {
        Host host = new Host();
        Audio593531 screen = open(host);
        // -1 is outside the list, and the stopped player shows that no track was started.
        screen.onItemClick(-1);
        host.run();
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void shuffleAndRepeatModesShowTheirToastAndPersist() throws Exception {
        Host host = new Host();
        Audio593531 screen = open(host);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The repeat indicator cycles from off to current song to all songs, and then back to off
        // in the reopened screen.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // The modes are read from the player's playlist after reopening, so they must have
        // outlived the first screen.
        Audio593531 reopened = open(host);
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        reopened.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        reopened.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The playlist reference was taken before the last two clicks, so these checks show the
        // reopened screen changed that same object.
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }
}
