package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service is responsible for loading, expanding and saving playlists.
 * <p>
 * Broadcasts are sent by this service to notify interested components whenever a playlist is loaded, expanded or saved,
 * or when an error occurs.
 */
public class Audio594092_PlaylistManager extends IntentService {

    /**
     * Send one of these intents to load a playlist, described by the <code>Bundle</code> for the filename of the playlist and the maximum age (in milliseconds) for any cached playlist.
     */
    public static final String ACTION_LOAD =
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.action.LOAD";
    /**
     * Send one of these intents to expand the loaded playlist, described by the <code>Bundle</code> for the filename of the playlist and the integer references to the track files, titles, descriptions, and track types.
     */
    public static final String ACTION_EXPAND =
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.action.EXPAND";
    /**
     * Send one of these intents to save the loaded playlist, described by the <code>Bundle</code> for the filename into which the playlist should be saved.
     */
    public static final String ACTION_SAVE =
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.action.SAVE";
    /**
     * Send one of these intents to cancel any loading or expanding of a playlist that's currently in progress.
     */
    public static final String ACTION_CANCEL =
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.action.CANCEL";

    public static final String ACTION_PREFIX =
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.";
    private static final String PLAYLIST_PREFS_NAME =
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager";
    private static final String PLAYLIST_PREFS_LOADED = "STATUS";

    /**
     * This broadcast is sent when a playlist is saved to file (following successful completion of <code>ACTION_SAVE</code> or <code>ACTION_EXPAND</code>).
     * <p>
     * The broadcast itself contains the filename of the newly saved playlist.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * This broadcast is sent when a playlist is successfully loaded from file.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * This broadcast is sent when a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * This broadcast is sent when a playlist is successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Notifies the various components of any errors that occur while trying save/load/expand a playlist.
     */
    public static final String BROADCAST_PLAYLIST_ERROR = 
    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.ERROR";

    /**
     * The filename of the playlist to be loaded or saved.
     */
    public static final String EXTRA_FILENAME =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
    /**
     * The ID of the playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * For <code>ACTION_EXPAND</code>: the resource ID of the string array of track files used to expand the loaded playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
    /**
     * For <code>ACTION_EXPAND</code>: the resource ID of the string array of track titles used to expand the loaded playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * For <code>ACTION_EXPAND</code>: the resource ID of the string array of track descriptions used to expand the loaded playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * For <code>ACTION_EXPAND</code>: the resource ID of the string array of track types used to expand the loaded playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The name of the current status, included in error and "not loaded" broadcasts.
     */
    public static final String EXTRA_STATUS =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
    /**
     * When an intent is sent to this service to load a <code>Playlist</code>, the intent's Bundle <i>may</i> also optionally specify the maximum age (in milliseconds) after which a playlist is considered "stale".
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Once set, every later LOAD or EXPAND handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance, because an IntentService stops once
     * its queue is empty. getLoadedPlaylist reads it without an instance.
     */
    private static Playlist loadedPlaylist;
    /**
     * Replaced on the worker thread but cancelled from onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio594092_PlaylistManager() {
        // IntentService gives this name to the worker thread that runs onHandleIntent.
        super(Audio594092_PlaylistManager.class.getSimpleName());
    }


    /*
     * STATIC METHODS
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        /*
         * Returns null if the playlist couldn't be loaded, was cancelled or is older than maxAge.
         */
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from the moment this request started, not from when loading
                // finished.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadTime - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. With the
                    // 24-hour default of 86,400,000 ms, a playlist saved 25 hours earlier has age
                    // 90,000,000 and is rejected.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached after a cancelled or failed load and after either exception. Only the exception
        // cases set a status here.
        return null;
    }


    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Mode 0 is MODE_PRIVATE. The status lives in preferences so these static queries work
        // without a running service.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        if ((prefs != null) && prefs.contains(PLAYLIST_PREFS_LOADED)) {
            // The stored value is a PlaylistStatus name written by setStatus. Renaming a constant
            // makes valueOf throw IllegalArgumentException for a value saved under the old name.
            return PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_PREFS_LOADED, PlaylistStatus.UNKNOWN.name())
            );
        }

        return PlaylistStatus.UNKNOWN;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Saves the playlist to the given file and broadcasts the outcome.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Missing input fails before any file is touched. The error broadcast leaves out a null
        // filename.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the save threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Keeps the new status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        // broadcastError reads the field, so this must run first.
        saveStatusToPrefs(PLAYLIST_PREFS_LOADED, newStatus);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, since a filter matches only if it
        // contains every category the intent carries.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts the current status as an error; the filename and playlist ID are added when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so setStatus has to be called before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /*
     * QUERY METHODS
     */

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /*
     * LIFECYCLE EVENTS
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }


    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so that a save under way is not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 86,400,000 ms (24 hours). createLoadIntent passes 0 to
                // turn the check off.
                long maxAge =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); /* 24 hrs */
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel arrives on the main thread and may land
                // while the load is running.
                if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so a receiver that calls getLoadedPlaylist gets
                    // this playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING when loadPlaylist set one of them.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first so isExpanding and isSavingOrExpanding report true during expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that failure broadcasts name the playlist that was being expanded.
                String playlistID = playlist.id;
                Playlist expandedPlaylist = null;
                Resources resources;
                // A missing resource ID reads as 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four extras must be supplied.
                int filesResID =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A null one still saves, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                ((!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((playlist != null) && ((resources = getResources()) != null)) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] filesArray = resources.getStringArray(filesResID);
                        String[] titlesArray = resources.getStringArray(titlesResID);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResID);

                        // Copied so the expanded playlist keeps the current track, position,
                        // shuffle and repeat settings.
                        expander.setCurrentIndex(playlist.getCurrentIndex());
                        expander.currentPosition = playlist.currentPosition;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist =
                        expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                }
                // A cancel during expansion takes precedence over any result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers read the expanded playlist.
                        // PLAYLIST_EXPANDED is always sent before any PLAYLIST_SAVED.
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the final status: SAVED, or ERROR_SAVING when there is no
                // loaded playlist, no filename, or the write fails.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio594092_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs intents one at a time
            // and would see a queued cancel only after the current work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
