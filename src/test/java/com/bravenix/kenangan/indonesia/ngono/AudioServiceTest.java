/*
 * Drives AudioService directly through onStartCommand, using action intents that carry a track
 * index, and records every local broadcast it sends. The tests cover play, pause, seek, stepping
 * and stop, what repeat and shuffle do at a track's end, and SetRingtoneService setting each
 * default sound. setUp gives every track a 1000 ms length and registers one receiver for the
 * state, text, position and ringtone broadcasts before it creates the service. Each helper idles
 * the main looper, so that queued MediaPlayer callbacks and broadcasts have arrived before
 * anything is asserted.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every extra key, for example EXTRA + "TRACK_INDEX" or EXTRA + "STATE".
     */
    private static final String EXTRA = "com.bravenix.kenangan.indonesia.ngono.extra.";
    private static final String BROADCAST = "com.bravenix.kenangan.indonesia.ngono.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver matched, in the order it was sent; setRingtone clears it before
     * each call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every track is a second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 1000 ms and a preparation delay of 0, so preparing completes without
                // waiting.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "POSITION_CHANGED");
        filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
        // An intent that carries the default category still matches; an intent with no category
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created only after the receiver is registered, so no broadcast from the service is
        // missed.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Audio593531's playlist: two bundled tracks and a remote one. */
    private Playlist playlist() {
        // Each call builds a fresh, unshuffled Playlist, which lets the shuffle test compare
        // against the list order.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio593531/playlist_1";
        return expander.fromResources(app, R.array.Audio593531_track_files, R.array.Audio593531_track_titles,
                R.array.Audio593531_track_descriptions, R.array.Audio593531_track_types).build();
    }

    private void send(String action, int index) {
        // Flags 0 and start id 1; tests pass -1 for actions that act on the current track rather
        // than choosing one.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks only the STATE_CHANGED broadcasts, in order. Playing index 1, for example, yields
     * ["Preparing", "Playing"].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // 1100 ms is the 1000 ms track plus 100 ms of margin, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsPausesResumesStepsAndStops() {
        service.setPlaylist(playlist());
        send(service.getPlayAction(), 1);
        // Exactly two states, so no other state change may come before the track plays.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        assertEquals("Album 2, track 2", service.getNowPlayingText());
        // The second broadcast recorded must be the one that carries the now-playing text.
        assertEquals("Album 2, track 2", broadcasts.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1000, service.getDuration());

        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        // At least the 400 ms target and below the 1000 ms length, since playback may have moved
        // on after the seek.
        assertTrue(service.getPosition() >= 400 && service.getPosition() < 1000);
        assertEquals(400, broadcasts.get(broadcasts.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play with -1 resumes the paused track, so the index stays at 1.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Next moves from 1 to 2 and keeps playing; previous then returns to 1.
        send(service.getNextAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stop also clears the current track, not just the playing state.
        assertFalse(service.hasTrack());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        service.setPlaylist(playlist());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 2 is the last of the three tracks, so its end is also the playlist's end.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue("off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From the last track, ALL_TRACKS wraps around from 2 to 0.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals("all wraps to the first", 0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The mode changes while track 0 plays; after another 1100 ms the index is still 0.
        finishTrack();
        assertEquals("one repeats the same", 0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledTracksEachPlayOnceBeforeTheEnd() {
        Playlist playlist = playlist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With three tracks, a shuffle can return the list order, so it is repeated until the
        // order differs from a fresh playlist.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(playlist()));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        List<Integer> played = new ArrayList<>();
        played.add(service.getPlaylist().getCurrentIndex());
        finishTrack();
        played.add(service.getPlaylist().getCurrentIndex());
        finishTrack();
        played.add(service.getPlaylist().getCurrentIndex());
        finishTrack();
        // Three distinct indices mean each track played exactly once, and after the third end the
        // service has stopped.
        assertEquals(3, played.stream().distinct().count());
        assertTrue(service.isStopped());

        // With shuffle off again, the tracks play in the list's order.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Restarting at 0 in sequential mode steps 0, 1, 2 as each track ends.
        send(service.getPlayAction(), 0);
        finishTrack();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        finishTrack();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    private Intent setRingtone(AudioItem item, int type) throws Exception {
        // Cleared first, so index 0 is this call's result.
        broadcasts.clear();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", "Audio593531/playlist_1")
                .putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously on the test thread, and the idle then delivers its
        // broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(0);
    }

    @Test
    public void setRingtoneServiceSetsEachDefaultToTheCopiedTrack() throws Exception {
        AudioItem track = playlist().getItem(0);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertEquals("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET",
                    setRingtone(track, type).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The new default must be an entry under the MediaStore external audio URI, that is,
            // the copied track.
            assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        }
        // An ASSET item named missing.wav, which is expected to end in the ERROR broadcast.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET);
        assertEquals("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR",
                setRingtone(missing, RingtoneManager.TYPE_ALARM).getAction());
    }
}
