/*
 * Keeps one MediaPlayer at a time and moves it through Stopped, Preparing, Playing and Paused,
 * driven by start intents, by the player's own prepared, completion and error callbacks, and by
 * the static playlist callbacks. Those callbacks reach the running instance through a static field
 * and run on the main thread, where onStartCommand also runs. Every state change is copied into
 * the current playlist's playerState and sent as a STATE_CHANGED broadcast. A PLAY for a playlist
 * that is not loaded is held in startIndex and pendingPlaylistId until onPlaylistLoaded brings
 * that playlist in.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with Android's MediaPlayer: bundled tracks through their asset file
 * descriptors, other tracks by uri. It is started with the actions its get...Action methods name,
 * bound by the screens through a ServiceBinder, and tells them what it does by local broadcasts.
 * At the end of a track it moves on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service {
    /**
     * play moves Stopped to Preparing, the prepared listener moves it to Playing, PAUSE moves
     * Playing to Paused, and stop or fail moves any state back to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Actions, extras and broadcasts are built by plain concatenation, so ACTION + "PLAY" is
     * PACKAGE + "audio.action.PLAY", and receivers must match the full strings.
     */
    private static final String PACKAGE = "com.bravenix.kenangan.indonesia.ngono.";
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";

    /** The running service, if any. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The track to start at once the playlist a PLAY intent asked for has been loaded.
     */
    public int startIndex;
    /** Whether the service starts playing startIndex when that playlist arrives. */
    private boolean autoResume;
    /**
     * The id onPlay sent a load for; only a loaded playlist with an equal id starts autoResume
     * playback.
     */
    private String pendingPlaylistId;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * The repeat mode is held by the service as well as the playlist, so it carries over when
     * setPlaylist swaps in another playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager loaded a playlist: a running service waiting for it plays its start
     * track; one that has no playlist, or is stopped on the same playlist, takes it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The fields are read when the post runs, not when it is made; if the service was
        // destroyed in between, instance is null and nothing happens.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) {
                    return;
                }
                // For example, a PLAY with PLAYLIST_ID "x" and TRACK_INDEX 3 leaves "x" pending
                // and startIndex 3; loading "x" takes it and plays track 3. autoResume is cleared,
                // so a later load of "x" only reaches the else branch.
                if (service.autoResume && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(loaded);
                    service.autoResume = false;
                    service.play(service.startIndex);
                } else if (service.playlist == null
                        || (service.state == PlaybackState.Stopped && service.playlist.isSameAs(loaded))) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded the playlist given: a running service stopped on that playlist
     * drops its copy, whose tracks are stale; the screen hands it the expanded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.state == PlaybackState.Stopped
                        && service.playlist != null && service.playlist.isSameAs(expanded)) {
                    // With no playlist left, the next onPlaylistLoaded call takes whatever
                    // playlist it brings.
                    service.setPlaylist(null);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service's repeat mode overrides whatever mode the incoming playlist had, so its
            // advance follows the mode already chosen.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Whether the service starts playing startIndex once the playlist it waits for is loaded.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether a track is being prepared, before it plays.
     */
    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * Whether a track is in the player, preparing, playing or paused.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Whether the current track comes over the network rather than from the app's files.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The current track's title (its uri when it has none), or the no_track text.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title falls back to the uri, as a null one does.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * The position in the current track in milliseconds, or -1 when there is none.
     */
    public int getPosition() {
        // The player is asked only when playing or paused; while preparing, or with no player, -1
        // is returned.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /**
     * The current track's length in milliseconds, or -1 when it is not known yet.
     */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            // The broadcast carries the requested millis, not a position read back from the
            // player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static callbacks find the service only through this field, which onDestroy clears.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so a callback posted meanwhile finds
        // either a live service or none.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, matches none of the branches and only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE does nothing unless a track is actually playing; a track still preparing goes
            // on to play.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance reports no next track, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY plays TRACK_INDEX of the current playlist, or resumes the paused track when it names
     * no other. A PLAY for another playlist (PLAYLIST_ID) has that playlist loaded first, through
     * its PLAYLIST_LOAD_INTENT, and plays once onPlaylistLoaded hands it over.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // The load path needs both extras and a playlist other than the current one; otherwise the
        // intent falls through and acts on the current playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            // A missing TRACK_INDEX (-1) becomes 0, so the loaded playlist starts at its first
            // track.
            startIndex = Math.max(index, 0);
            autoResume = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // With the load cancelled, autoResume is off, and if that playlist arrives later
                // it is only taken as in the else branch.
                autoResume = false;
            }
            return;
        }
        // Paused on track 2, a PLAY with index 2 or with no index resumes where it paused; a PLAY
        // with index 5 starts track 5 from the beginning.
        if (isPaused() && (index == -1 || (playlist != null && playlist.isCurrentIndex(index)))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist != null) {
            // No index means the playlist's current index.
            play(index == -1 ? playlist.getCurrentIndex() : index);
        }
    }

    /**
     * Starts preparing the track at index; it plays once prepared.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // When the playlist gives no item for index, the old player, track and state stay as they
        // were.
        if (item == null) {
            return;
        }
        // Releasing the old player first also drops its listeners, so its completion or error
        // cannot fire for the new track.
        release();
        // The index is set before preparing, so NEXT, PREVIOUS and end-of-track advance all count
        // from this track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // END_OF_TRACK lets the playlist's repeat and shuffle modes choose the next track;
                // when it reports none, playback stops.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
                    play(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.error_playing_track, getNowPlayingText()));
                // Returning true marks the error handled, so the MediaPlayer does not go on to
                // call the completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; with a null
                // or empty folder it is just "a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The offset and length select the track's bytes within the descriptor the asset
                // manager returned.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_playing_track, getNowPlayingText()));
            return;
        }
        // Receivers get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new now-playing
        // text, in that order.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void fail(String message) {
        // Stopping first means ERROR receivers already see the Stopped state.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        // currentItem is kept, so getNowPlayingText still names the last track, while hasTrack
        // turns false through the state.
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so it reflects the player while it is the
            // current playlist.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every intent category must appear in a receiver's filter, so only filters that declare
        // CATEGORY_DEFAULT receive these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
