/*
 * Runs playlist work on the single background thread of an IntentService: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can read
 * progress from any ContextWrapper. Outcomes go out as local broadcasts built from ACTION_PREFIX
 * and EXTRA_PREFIX. The loaded or expanded playlist lives in a static field shared by all
 * instances, and CANCEL is acted on in onStartCommand on the main thread.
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

public class Audio593827_PlaylistManager
        extends IntentService {
    /**
     * Also prefixes every broadcast action sent here, and getActionPrefix exposes it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Differs from ACTION_PREFIX, so receivers must read extras with this exact prefix.
     */
    private static final String EXTRA_PREFIX = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.";

    /**
     * Name of the preferences file; the status is stored in it under the key "STATUS".
     */
    private static final String PREFS_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL in onStartCommand; nothing in this class resets it, so it stays true for
     * the rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Holds the loading loader, or after savePlaylist the saving one, so cancelling and onDestroy
     * act on whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a single service instance; SAVE and EXPAND both work from it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no STATUS key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public Audio593827_PlaylistManager() {
        super(Audio593827_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster is ready for every
        // reply.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // With no extra the limit is 86400000 ms, one day; createLoadIntent passes 0, which
            // loadPlaylist treats as no age limit.
            long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                    86400000L);
            // A null or empty name fails at once with ERROR_LOADING, without touching any file.
            if ((filename == null) || ("".equals(filename))) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            } else {
                Playlist result = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel during loading discards the
                // result even if it loaded; a cancelled expander left from an earlier EXPAND also
                // counts.
                if ((cancelled) ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (result == null) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

                    notifyIntent.addCategory("android.intent.category.DEFAULT");
                    notifyIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    notifyIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(notifyIntent);
                } else {
                    if (result != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");

                        notifyIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist changes only on a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = result;
                        notifyIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        notifyIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(notifyIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Works from a snapshot of the static playlist, so a later change to it does not
            // affect this expansion.
            Playlist playlist = currentPlaylist;
            Playlist result = null;

            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // The four ids must name string-array resources; each defaults to 0 when the extra
                // is absent.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                        0);

                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                boolean saveAfterExpanding = false;
                // An empty filename ignores the save flag; a null filename still reads it, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX +
                            "SAVE_AFTER_EXPANDING", false);
                }
                // Cancellation that arrived before the expansion starts skips building entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the playlist's own metadata, so only the track data comes
                            // from the resources.
                            expander.loadMode = playlist.loadMode;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.options = playlist.options;

                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if ((expander != null) && (expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (result == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist,
                    // before currentPlaylist is replaced by the result.
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        notifyIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = result;
                        notifyIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(notifyIntent);
                    }
                    // Saving runs after the broadcast and moves the status on from EXPANDED to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                }
            } else {
                // Reached when there is no current playlist, so the error carries neither filename
                // nor id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the data is
     * fresh; otherwise null, with the status recording STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                long currentTimeMillis = System.currentTimeMillis();

                this.loader.load(this, filename);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    // Example: timestamp 1000, now 5000, age 4000; a limit of 3000 makes it STALE.
                    // A negative age, from a timestamp in the future, is STALE too.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of fresh loads only, before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Null or empty arguments fail with ERROR_SAVING and an error broadcast; otherwise a new
     * loader wrapping the playlist writes it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a cancel or onDestroy from now on targets this save,
        // not the earlier load.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The field is set first, then the value is written with commit, which returns only after the
     * write, so readStatus elsewhere sees it once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed or was
     * cancelled.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            notifyIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(notifyIntent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        this.broadcaster.sendBroadcast(notifyIntent);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) &&
                    ((this.loader.isRunning()) || (this.loader.isPending()))) {
                this.loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may still be busy, so setting the
        // flags here reaches the running work instead of queueing behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio593827_PlaylistManager.class);
        result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        result.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return result;
    }
}
