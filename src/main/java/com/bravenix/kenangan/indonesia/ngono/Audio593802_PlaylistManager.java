/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist, reporting each outcome through local broadcasts.
 * Load, expand and save intents are handled one at a time on the service's worker thread in
 * onHandleIntent, while a cancel intent is acted on in onStartCommand on the main thread, which
 * flags the service and cancels the active loader or expander. The static currentPlaylist is the
 * shared state: a load stores its result there, an expand reads it and replaces it, and a save
 * writes it. Every status change goes through setStatus, which keeps it in a field and also
 * persists it in shared preferences, so readStatus and the is* helpers can query it from other
 * components. AudioService is told about each playlist that is loaded fresh and each one that is
 * expanded.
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

/**
 * IntentService for loading/saving/expanding playlists.
 */
public class Audio593802_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance while the process lives; loading fills it,
	 * expanding reads and replaces it, saving writes it, and setCurrentPlaylist lets other classes
	 * set it.
	 */
	private static Playlist currentPlaylist = null;

    /** Reference to the loader, while it is loading or saving. */
    private volatile Playlist.PlaylistLoader store;

    /** Reference to the expander, while it is expanding the playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError also copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared within an instance, so once it is set, every
     * later load or expand in this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    
	/**
	 * Assigned in onCreate; every broadcast goes through it, so broadcasts are sent through
	 * LocalBroadcastManager rather than the system.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Intent action constants */
    private static final String actionPrefix = "com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.";
    /**
     * Each action is the prefix plus a suffix; broadcasts use the same prefix with "broadcast."
     * names, which getActionPrefix exposes to receivers.
     */
    private static final String actionLoad = actionPrefix + "action.LOAD";
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String actionSave = actionPrefix + "action.SAVE";
    private static final String actionCancel = actionPrefix + "action.CANCEL";

    /** Intent extras */
    private static final String extraPrefix = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.";
    private static final String extraFilename = extraPrefix + "FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String extraMaxAgeMillis = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String extraStatus = extraPrefix + "STATUS";
    private static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
    private static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
    private static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
    private static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";

    /** Default maximum age of a loaded playlist. */
    private static final long millisecondsPerDay = 86400000L;

    /* Shared preference keys */
    private static final String PREF_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Creates and returns an intent to load a playlist.
     * @param context  The context to use.
     * @param filename  The filename to load.
     * @return  An intent to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Zero makes loadPlaylist skip the age check, so an intent built here accepts a playlist
    	// file of any age; the one-day default applies only to intents lacking this extra.
    	long maxAgeMillis = 0L;
        Intent intent = new Intent(actionLoad, null, context, Audio593802_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillis, maxAgeMillis);
        return intent;
    }    

    /**
     * Default constructor.
     */
    public Audio593802_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio593802_PlaylistManager");
    }

    /**
     * Runs on the worker thread for each queued intent; a cancel intent is also queued by
     * onStartCommand and arrives here, where it matches no branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // Written before any work, so isLoadingOrExpanding reports true while the loader
                // runs.
                setStatus(PlaylistStatus.LOADING);

                // Extract parameters from intent.
                final String filename = intent.getStringExtra(extraFilename);
                // When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                final long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillis, Audio593802_PlaylistManager.millisecondsPerDay);

                // Load the playlist.
                if (filename == null || "".equals(filename)) {
                    // A null filename is passed on as null, so the error broadcast then has no
                    // filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, because a cancel on the main thread can land
                    // mid-load; the expander field keeps its last value, so an earlier cancelled
                    // expansion also yields CANCELLED_LOADING here, and in any cancelled case
                    // currentPlaylist is left unchanged.
                    if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Failed to load the playlist, or it is stale.
                        Intent broadcast = new Intent();
                        // The status extra is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reports failure without
                        // throwing.
                        broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(extraStatus, status.name());
                        broadcast.putExtra(extraFilename, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Playlist has been loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        Audio593802_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(extraFilename, filename);
                        broadcast.putExtra(extraPlaylistId, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on a playlist already held here, from a load or from
                // setCurrentPlaylist.
                Playlist playlist = Audio593802_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;

                    // Extract parameters from intent.
                    int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    String filename = intent.getStringExtra(extraFilename);
                    // A null filename passes this test, because "".equals(null) is false, so with
                    // the flag set savePlaylist is still reached and reports ERROR_SAVING after a
                    // successful expansion.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    // Expand the playlist.
                    Playlist expanded = null;
                    // Returns before any expander is made, leaving currentPlaylist as it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it from
                            // the main thread.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                // The id and title go to the constructor; the other metadata is
                                // copied from the source playlist so the expanded one keeps it.
                                currentExpander.description = playlist.description;
                                currentExpander.artwork = playlist.artwork;
                                currentExpander.author = playlist.author;
                                currentExpander.category = playlist.category;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand wins even when a result was built; that
                    // result is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        // AudioService already has the playlist before currentPlaylist is replaced
                        // and receivers are told.
                        Intent broadcast = new Intent();
                        broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio593802_PlaylistManager.currentPlaylist = expanded;
                        broadcast.putExtra(extraPlaylistId, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Saving runs on this same worker thread, so its SAVING and SAVED statuses
                        // replace EXPANDED and it sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // Reached when getResources returned null or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio593802_PlaylistManager.currentPlaylist, intent.getStringExtra(extraFilename));
            }
            // Cancelling is handled in onStartCommand().
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
     * is within maxAge; it sets NOT_FOUND, STALE, FRESH or ERROR_LOADING along the way and tells
     * AudioService only about a fresh playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before loading starts, so time spent reading the file does not count
                // toward the age.
                long loadTimeMillis = System.currentTimeMillis();
                store.load(this, filename);
                // Nothing to return if loading was cancelled or failed.
                if (store.isCancelled() || store.hasFailed()) {
                    playlist = null;
                } else {
                    // With maxAge one day and a timestamp 25 hours before the load began, age is
                    // 90,000,000 ms, above 86,400,000, so the playlist is stale; a timestamp in
                    // the future gives a negative age and is stale too.
                    long ageMillis = loadTimeMillis - store.timestamp;
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        // Playlist is stale.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is OK.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND instead of a general error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current playlist status, as last stored by this service.
     * @param context A context, typically the main activity.
     * @return The current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix for intent actions, with the trailing period.
     * @return The intent action prefix.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Sets the current playlist.
     * @param currentPlaylist A reference to the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio593802_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a new loader and broadcasts the saved filename or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during the save marks this save loader, while
            // onDestroy leaves it alone because the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The single place status changes, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS,  status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes before returning, so a readStatus from another component right afterwards sees
     * the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it is at send time, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        if (filename != null) {
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the current playlist.
     * @return A reference to the current playlist, or <code>null</code> if
     * there is no current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio593802_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance of this
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast path needs it and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled only when the status is not SAVING, so a save in progress is not
     * interrupted; a running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any outstanding loads or expands.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;

                // Cancel any outstanding loads or expands.
                if (store != null) {
                    // The state is set directly, the same way onDestroy does it; onHandleIntent
                    // checks isCancelled after the load returns.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
