package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service used to manage playlist operations.
 * <p>
 * It has three operations: load, expand and save. An intent must be sent calling with the corresponding action:
 * <ul><li>
 * {@link #ACTION_LOAD}: loads the playlist from the file given in {@link #EXTRA_FILENAME}
 * </li><li>
 * {@link #ACTION_EXPAND}: expand the playlist loaded with this service. It needs extra info
 * </li><li>
 * {@link #ACTION_SAVE}: save the loaded playlist. It needs an extra with the filename.
 * </li></ul>
 * </p><p>
 * The working operation status must be read calling {@link #readStatus(ContextWrapper)}. Possible status
 * values may be checked in {@link PlaylistStatus}.
 * </p><p>
 * Playlist operation cancellation may be requested with sending {@link #ACTION_CANCEL}.
 * </p>
 */
public class Audio594079_PlaylistManager extends IntentService {

    /**
     * {@link Intent} key carrying the id of the playlist in the broadcasts
     * @see IntentService
     */
    private final static String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * {@link Intent} key to send the filename of a playlist to be loaded or saved
     * @see IntentService
     */
    private final static String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";

    /**
     * Extra {@link Intent} key used in load processes to send the maximum age a saved playlist
     * may have to be loaded. If exceeded, the playlist is not loaded and the status becomes STALE.
     * Zero or a negative value loads the playlist whatever its age.
     * @see IntentService
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra {@link Intent} key used in expand processes to send the resource Id of a string array 
     * storing the files
     * @see IntentService
     */
    private final static String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra {@link Intent} key used in expand processes to send the resource Id of a string array 
     * storing the titles
     * @see IntentService
     */
    private final static String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra {@link Intent} key used in expand processes to send the resource Id of a string array 
     * storing the description strings
     * @see IntentService
     */
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra {@link Intent} key used in expand processes to send the resource Id of a string array 
     * storing the track type indicators
     * @see IntentService
     */
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra {@link Intent} key indicating the playlist must be saved again after expanding
     * @see IntentService
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action used to load a playlist, setting {@link #EXTRA_FILENAME} in the {@link Intent}
     * @see IntentService
     */
    private final static String ACTION_LOAD = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.action.LOAD";

    /**
     * Action used to expand a loaded playlist, setting all the expansion extras in the {@link Intent}
     * @see IntentService
     * @see #EXTRA_FILES_RES_ID
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     * @see #EXTRA_FILENAME
     * @see #EXTRA_SAVE_AFTER_EXPANDING
     */
    private final static String ACTION_EXPAND = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.action.EXPAND";

    /**
     * Action used to cancel the current service transaction
     * @see IntentService
     */
    private final static String ACTION_CANCEL = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.action.CANCEL";

    /**
     * Action used to save the loaded playlist. Must be used together with {@link #EXTRA_FILENAME}
     * @see IntentService
     * @see #EXTRA_FILENAME
     */
    private final static String ACTION_SAVE = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.action.SAVE";

    /**
     * Shared preferences filename 
     */
    private final static String PREFS_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager";
    
    /**
     * Preference key for status 
     */
    private final static String PREF_STATUS = "STATUS";
    
    /**
     * Broadcast intent action used by the service to notify a playlist was loaded
     */
    private final static String BROADCAST_INTENT_PLAYLIST_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent action used by the service to notify a playlist could not be loaded
     */
    private final static String BROADCAST_INTENT_PLAYLIST_NOT_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent action used by the service to notify a playlist was expanded
     */
    private final static String BROADCAST_INTENT_PLAYLIST_EXPANDED = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent action used by the service to notify a playlist was saved
     */
    private final static String BROADCAST_INTENT_PLAYLIST_SAVED = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent action used by the service to notify an error caused (task cancellation included) while doing a loading/expanding/saving operation.
     */
    private final static String BROADCAST_INTENT_ERROR = "com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.ERROR";
    
    /**
     * Tag used to pass the name of the current status in the broadcasts
     */
    private final static String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";

    /**
     * Loaded playlist
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Load and save task
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expand task
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates if the current task has been cancelled 
     */
    private volatile boolean cancelled;
    
    /**
     * Broadcast manager 
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Current operation status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService becomes the name of its worker thread. Every intent is
     * handled on that one thread, one at a time.
     */
    public Audio594079_PlaylistManager() {
        super("Audio594079_PlaylistManager");
    }
    
    /**
     * Create an {@link Intent} to load a playlist
     * @param context
     * @param filename filename of the playlist to be loaded
     * @return {@link Intent} ready to be sent to the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 loads the playlist whatever its age. Without this extra, onHandleIntent
        // uses a one day limit.
        Intent intent =  new Intent(ACTION_LOAD, null, context, Audio594079_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // whatever its age
        return intent;
    }
    
    /**
     * Try to load a playlist from a file
     * @param filename file name of the playlist
     * @param maxAgeMillisecs maximum age accepted; no limit if not positive
     * @return loaded {@link Playlist} or null if failed, cancelled or stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        // The loader is kept in a volatile field so that onStartCommand and onDestroy can cancel
        // it from the main thread while this method runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        Playlist retrievedPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so the age counts from the start of
                // the request.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
    
                // If the open was cancelled or aborted, null is returned and no status is set
                // here. The caller then checks for cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedTime = loader.timestamp;
                    long ageMillisecs = currentTime - loadedTime;
    
                    // A negative age means the timestamp is in the future. With a limit set, that
                    // counts as stale too. Example: max 86,400,000 ms and saved 90,000,000 ms ago
                    // gives STALE and null.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // possibly stale
                        setStatus(PlaylistStatus.STALE);
                        return retrievedPlaylist;
                    }
                        
                    retrievedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent caches it and
                    // sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(retrievedPlaylist);
                }
               
                return retrievedPlaylist;
            } catch (FileNotFoundException fnfe) {
                // Both failures return null. onHandleIntent then sends PLAYLIST_NOT_LOADED
                // carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retrievedPlaylist;
    }

    /**
     * Get the current service status, UNKNOWN if the service hasn't set any status
     * @return status from preferences
     * @see #saveStatus(String, PlaylistStatus)
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // The status is read from shared preferences, so any component in the app can read it even
        // when the service is not running. valueOf throws IllegalArgumentException if the stored
        // name matches no PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = prefs.contains(PREF_STATUS) ? 
                    PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
                    : PlaylistStatus.UNKNOWN;
                    
        }            
        return result;
    }

    /**
     * Get the broadcast actions prefix
     * @return the preferences name followed by a dot
     */
    public static String getActionPrefix() {
        // The ACTION_* and BROADCAST_INTENT_* strings all begin with this prefix. The EXTRA_* keys
        // do not.
        return PREFS_NAME + '.'; 
    }

    /**
     * Cache the loaded playlist to be available from other app tasks
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // This field is static, so the playlist stays cached after the service instance is
        // destroyed, for as long as the process lives.
        loadedPlaylist = playlist;
    }

    /**
     * Save a playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails without writing anything.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING must be set before writing. onDestroy does not cancel the loader while the status
        // is SAVING, so a write in progress is not cut short.
        setStatus(PlaylistStatus.SAVING);
        
        // The loader field is replaced so that a cancel request reaches the writer.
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
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); // unknown
    }
    
    /**
     * Sets a new status and saves it to preferences
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts and onDestroy. The saved preference lets readStatus see the
        // status from outside the service.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }    
    
    private void broadcastPlaylistSaved(String filename) {
        Intent finalIntent = new Intent();
        finalIntent.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
        finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finalIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(finalIntent);
    }
    
    /**
     * Saves a status to preferences
     * @param key preference key
     * @param value status to save
     * @see #readStatus(ContextWrapper)
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. A receiver calling readStatus therefore sees it.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error catched during any of the pipeline phases 
     */
    private void broadcastError(String filename, String playlistId) {
        // response
        Intent finalIntent = new Intent();
        finalIntent.setAction(BROADCAST_INTENT_ERROR);
        finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell cancellation from the different errors. Filename and
        // id are added only when non-null.
        finalIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            finalIntent.putExtra(EXTRA_FILENAME, filename);            
        }
        if (playlistId != null) {
            finalIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        }
        broadcastManager.sendBroadcast(finalIntent);
    }

    /**
     * @return The currently loaded playlist or null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Test if the last known service operation status was expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is persisted. If the process dies mid-operation, EXPANDING stays stored until
        // the next setStatus.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Test if the last known service operation status was loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Test if the last known service operation status was saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Cancel requests arrive through onStartCommand on the main thread
     * while this is busy.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first so isLoadingOrExpanding reports it during the load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);                            
                // Cancellation wins over any load result, and a cancelled expander also counts.
                if (cancelled 
                        || (loader!=null && loader.isCancelled())
                        || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
    
                if (playlist != null) {
                    if (playlist != null) {
                        Intent finalIntent = new Intent();
                        finalIntent.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
                        finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is cached before the broadcast, so receivers calling
                        // getLoadedPlaylist get it.
                        setLoadedPlaylist(playlist);
                        finalIntent.putExtra(EXTRA_FILENAME, filename);
                        finalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(finalIntent);
                    }
                } else {
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
                    // the open was aborted.
                    Intent finalIntent = new Intent();
                    finalIntent.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
                    finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finalIntent.putExtra(EXTRA_STATUS, status.name());
                    finalIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(finalIntent);
                }
                return;
            } 
            // Expanding works on the cached playlist, so a load must have succeeded first.
            // Otherwise it ends in ERROR_EXPANDING with no playlist id.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must be sent. The default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpansion = (! "".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null) {
                                    String[] albumArtFilestrings = resources.getStringArray(filesResId);
                                    String[] albumArtTitlestrings = resources.getStringArray(titlesResId);
                                    String[] trackArtDescriptionstrings = resources.getStringArray(descriptionsResId);
                                    String[] trackTypestrings = resources.getStringArray(trackTypesResId);

                                    // The ids stored on the expander come from the loaded
                                    // playlist. The intent's ids are only used to read the arrays
                                    // above.
                                    expander.filesResId = playlist.filesResId;
                                    expander.descriptionsResId = playlist.descriptionsResId;
                                    expander.titlesResId = playlist.titlesResId;
                                    expander.trackTypesResId = playlist.trackTypesResId;
                                    
                                    expandedPlaylist = expander.expand(
                                        albumArtFilestrings
                                        , albumArtTitlestrings
                                        , trackArtDescriptionstrings
                                        , trackTypestrings
                                    ).build();
                                }
                            }
                        }
                    }
                    // Cancellation during expansion wins over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the cache is replaced and the broadcast
                        // is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcast the expanded playlist
                            Intent finalIntent = new Intent();
                            finalIntent.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
                            finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before broadcasting, so receivers read the
                            // expanded playlist.
                            setLoadedPlaylist(expandedPlaylist);
                            finalIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(finalIntent);
                        }
                        // Saving runs on the same thread before this intent finishes. The status
                        // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // couldn't expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } 
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, unless its arguments are rejected first.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // The real work of a cancel is done in onStartCommand. When the intent reaches the
            // queue, it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. This lets a cancel
        // stop the running task instead of waiting behind it. The flag is never cleared, and a new
        // service instance starts with it false.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();                
            }
            stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
