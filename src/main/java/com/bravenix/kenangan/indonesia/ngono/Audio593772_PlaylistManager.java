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
 * A class for loading and saving Playlists asynchronously.
 * Instead of instantiating this class directly from the UI thread, it is
 * invoked with an intent that contains information for the operation to perform.
 * See {@link #loadPlaylist(String, long)}, etc.
 *
 * @see Intent
 */
public class Audio593772_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are built on PACKAGE_PREFIX, but extras are built on EXTRA_PREFIX,
     * which is a different string. Receivers and callers must use these constants rather than
     * rebuilding the names.
     */
    private static final String PACKAGE_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager";
    public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    private static final String EXTRA_PREFIX = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    /**
     * Static, so it outlives each service instance. broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded set it before sending, so receivers can read it with
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Status is persisted here so getStatus can read it from any ContextWrapper, even when no
     * service instance exists.
     */
    private static final String PREFERENCES = PACKAGE_PREFIX;
    private static final String PREF_STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand writes the cancel flags on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Constructor.
     */
    public Audio593772_PlaylistManager() {
        super("Audio593772_PlaylistManager");
        // This is in memory only. The persisted status keeps its last value until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Create a LOAD PlaylistManager intent using the specified filename.
     * The playlist is accepted regardless of its age.
     *
     * @param context  the applicationContext
     * @param filename the filename
     * @return the Intent object
     */
    static Intent createLoadIntent(
            final Context context, final String filename) {
        Intent i = new Intent(Audio593772_PlaylistManager.ACTION_LOAD,
                null, context, Audio593772_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent uses
        // 86400000 ms, which is 24 h.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Get the package prefix of the PlaylistManager intent action's parameter.
     *
     * @return the package's prefix
     */
    public static String getPackagePrefix() {
        // Includes the trailing dot, so a caller can append a suffix directly.
        return PACKAGE_PREFIX + ".";
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio593772_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Retrieve the last stored status of the PlaylistManager.
     *
     * @param serviceContext the service context
     * @return a PlaylistStatus object
     */
    static PlaylistStatus getStatus(final ContextWrapper serviceContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = serviceContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                // The stored string must be a PlaylistStatus constant name, or valueOf throws
                // IllegalArgumentException. Renaming a constant affects values that are already
                // stored.
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Convenience method for determining whether a playlist is being expanded.
     *
     * @param serviceContext the service context
     * @return true if a playlist is currently being expanded
     */
    static boolean isExpanding(final ContextWrapper serviceContext) {
        boolean expanding = false;
        PlaylistStatus status = Audio593772_PlaylistManager.getStatus(serviceContext);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Convenience method for determining whether a playlist is being loaded
     * or expanded.
     *
     * @param serviceContext the service context
     * @return true if a playlist is currently being loaded or expanded
     */
    static boolean isLoading(final ContextWrapper serviceContext) {
        boolean loading = false;
        PlaylistStatus status = Audio593772_PlaylistManager.getStatus(serviceContext);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    /**
     * Convenience method for determining whether a playlist is being saved
     * or expanded.
     *
     * @param serviceContext the service context
     * @return true if a playlist is currently being saved or expanded
     */
    static boolean isBusySaving(final ContextWrapper serviceContext) {
        boolean saving = false;
        PlaylistStatus status = Audio593772_PlaylistManager.getStatus(serviceContext);
        // EXPANDING counts as saving because an expansion ends in savePlaylist when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're loading, cancel the loader... but not if we're saving!
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before validation, so even a missing filename first passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    // *** ERROR: filename not provided.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // True only if neither the loader nor an expander left from an earlier expand in
                // this instance was cancelled.
                boolean notLoading = (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled());
                // Only an ACTION_CANCEL in onStartCommand sets the cancelled field, and nothing
                // here resets it. Every later intent handled by this instance reports as
                // cancelled.
                if (cancelled || !notLoading) {
                    // *** Cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed open. The
                // status, already persisted, is what carries the reason.
                if (playlist != null) {
                    // *** Playlist loaded.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // *** Playlist failed to load.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expansion = null;
                // This local snapshot shadows the static field, which broadcastPlaylistExpanded
                // replaces later.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    // *** No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = currentPlaylist.id;
                // All four array ids must be supplied, because 0 is not a valid resource id for
                // getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean afterExpand = false;
                // A null filename passes this check, so the save flag is still read. savePlaylist
                // then reports ERROR_SAVING for the null name.
                if (!"".equals(filename)) {
                    afterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    // *** Cancelled; return so the checks below don't report a failed expansion.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.ownerName = currentPlaylist.ownerName;
                            expander.location = currentPlaylist.location;
                            expander.description = currentPlaylist.description;
                            expander.loadMode = currentPlaylist.loadMode;
                            expansion = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // This shadows the field and reflects only the expander's own flag.
                boolean cancelled = expander != null && expander.isCancelled();
                if (cancelled) {
                    // *** Cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expansion != null) {
                    // *** Successfully expanded.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The static
                    // current playlist becomes the expansion only afterwards, in
                    // broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(expansion);
                    broadcastPlaylistExpanded(filename, expansion, afterExpand);
                } else {
                    // *** Expand operation failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever getCurrentPlaylist returns. A null playlist or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent queues intents behind the one being processed.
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
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the given playlist file, unless it is older than the given maximum age.
     *
     * @param filename        the filename of the playlist
     * @param maxAgeMilliSecs the maximum age in milliseconds; 0 or less accepts any age
     * @return the loaded playlist, or null if it was stale or could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent opening does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    long age = now - lastModified;
                    // A modification time in the future gives a negative age, which also counts as
                    // stale. Example: maxAge 86400000 and a file written 25 h ago gives age
                    // 90000000, which is STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load (update) the playlist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService of the loaded playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * Saves the given playlist to filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean abort = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            // *** ERROR saving playlist.
            abort = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader. onDestroy skips cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so receivers that call getStatus see
                // it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                abort = true;
            }
        }
        if (abort) {
            // *** ERROR saving playlist.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        saveStatusPreference(PREF_STATUS, status);
    }

    private void savePreference(final String key, final String value) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    private void saveStatusPreference(final String key, final PlaylistStatus status) {
        String value = status.name();
        savePreference(key, value);
    }

    private void broadcastError(final String filename, final String pid) {
        Intent intent = new Intent();
        // The Intent contains the following possible extras:
        // EXTRA_STATUS - the PlaylistStatus being reported
        // EXTRA_FILENAME (optional) - the filename on which the operation was attempted
        // EXTRA_PLAYLIST_ID (optional) - the playlist ID
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status already set by the caller, so setStatus must come before every
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // The Intent contains the following extras:
        // EXTRA_FILENAME - the filename the playlist was saved to
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist) {
        if (playlist == null) {
            // (Disaster prevention measure, should never reach here.)
            return;
        }
        // The Intent contains the following extras:
        // EXTRA_FILENAME - the filename on which the operation was performed
        // EXTRA_PLAYLIST_ID - the playlist ID that was loaded
        // The playlist itself is retrievable from getCurrentPlaylist()
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so receivers can read it through getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        // The Intent contains the following extras:
        // EXTRA_STATUS - the PlaylistStatus that caused the PlaylistLoader to abort
        // EXTRA_FILENAME - the filename of the playlist we attempted to load
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(
            final String filename, final Playlist playlist,
            final boolean save) {
        if (playlist != null) {
            // The Intent contains the following extras:
            // EXTRA_PLAYLIST_ID - the playlist ID that was expanded
            // The playlist itself is retrievable from getCurrentPlaylist()
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }

        // This saves the expanded playlist, not the one it was expanded from.
        if (save) {
            savePlaylist(playlist, filename);
        }
    }

}
