/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent handles
 * one queued intent at a time on a worker thread, while onStartCommand and onDestroy run on the
 * main thread. A load reads a file through a PlaylistLoader and rejects it as STALE when it is
 * older than the requested age. On success the load stores the playlist in the static
 * currentPlaylist. Expand and save then work on that shared playlist, so a load or
 * setCurrentPlaylist call must come first. Each action records its progress through setStatus,
 * both in a field and in SharedPreferences, which the static query methods read, and reports
 * outcomes by local broadcast. A cancel intent marks the running loader or expander as cancelled
 * from the main thread.
 */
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

public class Audio594094_PlaylistManager extends IntentService {

    /**
     * All action and broadcast strings below are built from this prefix; the EXTRA keys use a
     * different prefix.
     */
    public static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * One day in milliseconds, 1000 * 60 * 60 * 24 = 86,400,000; onHandleIntent falls back to it
     * only when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * SharedPreferences file that holds the status, so getStatus can read in other components what
     * this service wrote.
     */
    private static final String STATUS_PREFS = "com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    // Currently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * also supplies the EXTRA_STATUS value of failure broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; the worker thread checks it before expanding
     * and after loading.
     */
    private volatile boolean cancelled;
    /**
     * Holds the job in progress so onStartCommand and onDestroy can mark it cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audio594094_PlaylistManager() {
        super("Audio594094_PlaylistManager");
    }

    // Create an intent to (re-)load the playlist with the specified filename
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio594094_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which applies only when
        // maxAgeMillisecs > 0, so a reload accepts the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Get the current playlist status
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences statePrefs = contextWrapper.getSharedPreferences(STATUS_PREFS, 0);
        if (statePrefs != null && statePrefs.contains(STATUS_PREF_KEY)) {
            // The stored string is a PlaylistStatus name written by putStatus, so valueOf maps it
            // back; a string that names no constant would throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(statePrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Set the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers supply the playlist that a later EXPAND or SAVE intent will act on.
        currentPlaylist = playlist;
    }

    /*
     * onHandleIntent() performs the load, expand or save action specified in
     * the incoming intent. Cancellation is signalled to the PlaylistLoader and
     * PlaylistExpander from onStartCommand() and onDestroy().
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading starts so that a cancel arriving on the main thread
        // can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long loadStart = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that throws nothing sets no status here and returns
                // null, which leaves the LOADING status set by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from the loader's timestamp to the moment loading began. For
                    // example, a loadStart of 100,000,000 and a timestamp of 10,000,000 give
                    // 90,000,000 ms, which exceeds the 86,400,000 default and marks the playlist
                    // STALE.
                    long fileAge = loadStart - loader.timestamp;
                    // A negative age, meaning a timestamp later than loadStart, also counts as
                    // stale; a stale result returns null, so the caller sends a NOT_LOADED
                    // broadcast carrying STALE.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it is caught first to give NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId,
            boolean saveAfter, String saveFilename) {
        // Reached when EXPAND arrives before any load or setCurrentPlaylist has set
        // currentPlaylist.
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            return;
        }
        String playlistId = playlist.id;
        Playlist expanded;
        // A cancel received before expansion starts skips reading the resources.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            expanded = null;
            return;
        } else {
            Resources resources = this.getResources();
            if (resources != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    // Resource ids default to 0 when the intent omits them; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    String[] filesArr = resources.getStringArray(filesId);
                    String[] titlesArr = resources.getStringArray(titlesId);
                    String[] descriptionsArr = resources.getStringArray(descriptionsId);
                    String[] trackTypesArr = resources.getStringArray(trackTypesId);
                    // The expander takes only id and title in its constructor, so author, title,
                    // category and artwork are copied over to keep the original metadata in the
                    // expanded playlist.
                    expander.author = playlist.author;
                    expander.title = playlist.title;
                    expander.category = playlist.category;
                    expander.artwork = playlist.artwork;
                    expanded = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
        }

        // Cancellation is checked after expand returns and takes precedence over a built result,
        // so a playlist expanded while a cancel arrived is discarded.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
        } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            sendExpandBroadcast(expanded);
            // Saving runs only after a successful expansion and its broadcast, on this same worker
            // thread, so the SAVED or error broadcast follows EXPANDED.
            if (saveAfter) {
                savePlaylist(expanded, saveFilename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails before any file work, and the error
        // broadcast reports the filename without a playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // SAVING is set before the loader field is replaced, so onDestroy leaves this loader
        // running.
        setStatus(PlaylistStatus.SAVING);
        // Save the playlist
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The field feeds broadcasts and onDestroy; the preference lets other components query the
     * status through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences statePrefs = this.getSharedPreferences(STATUS_PREFS, 0);
        if (statePrefs != null) {
            SharedPreferences.Editor editor = statePrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, and the calls to setStatus in this class run on
                // the worker thread.
                editor.commit();
            }
        }
    }

    private void sendLoadBroadcast(Playlist playlist, String filename) {

        Intent intent = new Intent();
        intent.setAction(Audio594094_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Loading publishes the playlist as current, so later EXPAND and SAVE intents act on it.
        currentPlaylist = playlist;
        intent.putExtra(Audio594094_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio594094_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendLoadFailBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio594094_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status explains the failure, e.g. STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
        // the loader stopped without an exception.
        intent.putExtra(Audio594094_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio594094_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendExpandBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audio594094_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one as current, so a later SAVE writes the
        // expanded version.
        currentPlaylist = playlist;
        intent.putExtra(Audio594094_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio594094_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio594094_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when known; receivers read EXTRA_STATUS to tell
     * which step failed.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio594094_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio594094_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio594094_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio594094_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    // Get the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Check if the playlist is expanding
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These static checks read the persisted status, not the instance field, so they work from
        // any component without a reference to the service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Check if the playlist is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Check if the playlist is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the first onHandleIntent runs, and every broadcast method relies on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel the loader if we're saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day, while createLoadIntent always
                // passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation from any source overrides the result, even after a completed
                    // load, and is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendLoadBroadcast(playlist, filename);
                    } else {
                        sendLoadFailBroadcast(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Missing resource ids come through as 0.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Save-after needs the flag and a filename other than "". A missing (null)
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                expandPlaylist(playlist, filesId, titlesId, descriptionsId, trackTypesId, saveAfter, saveFilename);
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well, because savePlaylist sets SAVING only after its input checks
                // pass.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Do nothing
                 * The onStartCommand() method will signal cancellation to a
                 * PlaylistLoader or PlaylistExpander.
                 */

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before super queues
            // it, so a cancel reaches the running job without waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // super queues the intent, so the cancel intent also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
