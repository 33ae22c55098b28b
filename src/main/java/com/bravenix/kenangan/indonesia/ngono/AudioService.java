package com.bravenix.kenangan.indonesia.ngono;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the current playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The running service, if any. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * A playlist manager loaded a playlist: a running service that has no playlist, or is
     * stopped on the same playlist, takes it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && (service.playlist == null
                        || (service.state == PlaybackState.Stopped && service.playlist.isSameAs(loaded)))) {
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
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
