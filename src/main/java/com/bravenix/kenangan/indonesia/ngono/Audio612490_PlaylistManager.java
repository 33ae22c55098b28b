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
 * Runs as an IntentService: load, expand and save requests are handled one at a time on a single
 * worker thread, while cancel is acted on from onStartCommand on the main thread. Every status
 * change is also written to shared preferences so that the static isXxx helpers can read it from
 * other components.
 */
public class Audio612490_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.action.CANCEL";

    private LocalBroadcastManager localBroadcastManager;

    // Messages
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from actions and broadcasts (no Audio612490 segment), so
     * getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME =
            "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager";
    // Prefs keys
    private static final String PREFS_STATUS = "STATUS";
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio612490_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio612490_PlaylistManager");
    }

    /**
     * Creates and returns an intent which when started loads the specified playlist file.
     *
     * @param context  The context used to create the intent.
     * @param filename The playlist file to load.
     * @return An intent which when started (via context.startService) loads the playlist.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {
        final Intent loadPlaylistIntent = new Intent(ACTION_LOAD,
                null, context, Audio612490_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the age check off. Without this extra, onHandleIntent falls back to a 24 h
        // limit instead.
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Loads a playlist from the specified filename.
     *
     * @param filename       The playlist file to load.
     * @param maxAgeMilliSec The maximum age that may be tolerated (zero or less disables the
     *                       age check).
     * @return The loaded Playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliSec) {

        //Create a playlist loader
        loader = new Playlist.PlaylistLoader();

        //If the loader was created successfully
        if (loader != null) {
            try {
                //Try to load the playlist.
                //Get the current time before loading starts
                final long before = System.currentTimeMillis();

                //Load playlist from file
                loader.load(this, filename);

                //If loading from the file when not successful (cancelled or had an error)
                if (loader.isCancelled() || loader.hasFailed()) {
                    //No playlist can be returned
                    return null;
                }

                //Get the created playlist's timestamp.
                final long after = loader.timestamp;

                //Calculate the playlist's age.
                final long createdMilliSec = before - after;

                //If there is a max age set (positive value)
                if (maxAgeMilliSec > 0L
                        && // and the playlist is stale
                        (createdMilliSec < 0 || createdMilliSec > maxAgeMilliSec)) {
                    //The playlist is outdated. set the status to Stale and return.
                    setStatus(PlaylistStatus.STALE);
                    // STALE is returned before getPlaylist, so stale data is never converted.
                    // The caller then broadcasts NOT_LOADED carrying this status.
                    return null;
                }

                //Convert the data to playlist
                final Playlist newPlaylist = loader.getPlaylist(this);

                //Playlist was created successfully, set the status to Fresh
                setStatus(PlaylistStatus.FRESH);

                //Finally, notify the service
                AudioService.onPlaylistLoaded(newPlaylist);
                // The status becomes FRESH before AudioService is notified, so anything that reads
                // the prefs during that call already sees FRESH.
                return newPlaylist;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns the last stored Playlist status
     *
     * @param contextWrapper The contextWrapper to use.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        //Init the return value
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        //Get pointer to the preferences
        final SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        //If the preferences are found
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            //Get the status
            final String storedStatus = prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored name that is no longer an enum
            // constant, so renaming a PlaylistStatus constant breaks statuses already saved.
            status = PlaylistStatus.valueOf(storedStatus);
        }

        //Return the found status
        return status;
    }

    /**
     * Returns the action prefix for the intents that can be used (see {@link
     * #createLoadIntent(Context, String)})
     *
     * @return The action prefix for the loadIntent
     */
    public static String getActionPrefix() {
        // Returns everything before "action.", for example
        // "com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager." with the trailing dot.
        // The broadcast actions also start with this string.
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action."));
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist to set as current.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        //If no playlist and/or no filename is set
        if ((playlist == null) || (filename == null) ||
                "".equals(filename)) {
            //Return an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here. broadcastError leaves out null extras.
            broadcastError(filename, null);
            return;
        }

        //Save the playlist to the specified filename. Status to saving
        setStatus(PlaylistStatus.SAVING);

        //Create the loader with the given playlist
        loader = new Playlist.PlaylistLoader(playlist);

        //If no valid loader has been created
        if (loader == null)
            return;

        try {
            //Save the playlist to disk
            loader.save(this, filename);
            //Set status to ok
            setStatus(PlaylistStatus.SAVED);
            //Broadcast it was saved
            broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and stores it in the prefs for later inspection.
     *
     * @param status The status to set to.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // This uses commit, not apply, so the status is on disk before the next step (usually a
        // broadcast) runs on this worker thread.
        putStatusPref(PREFS_STATUS, status);
    }

    /**
     * Broadcasts an intent that indicates that a Playlist has been saved.
     */
    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the status of the playlist in the preferences
     *
     * @param prefName The preference name
     * @param status   The status to store
     */
    private void putStatusPref(final String prefName, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent that indicates that an error has occurred.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is read from the field, so setStatus must be called before every
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current playlist.
     *
     * @return The currently loaded Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to check whether it is busy expanding.
     *
     * @param contextWrapper The Context to use.
     * @return True if the status indicates that it is busy expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // This reads the persisted status, not the field, so it works from any context without a
        // reference to the service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check whether it is busy loading or expanding.
     *
     * @param contextWrapper The Context to use.
     * @return True if the status indicates that it is busy loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check whether it is busy saving or expanding.
     *
     * @param contextWrapper The Context to use.
     * @return True if the status indicates that it is busy saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        //If not saving and the loader is still busy
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending()))
            //Then stop loading
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Do the work to be done for the onStartCommand request.
     *
     * @param intent The intent describing the requested action.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // This method is run on a background thread. No UI stuff allowed!
        if (intent != null) {
            final String action = intent.getAction();

            //######  LOADING  ######
            //If loading is requested
            if (ACTION_LOAD.equals(action)) {

                //Set status to loading. This also stores it in the prefs.
                setStatus(PlaylistStatus.LOADING);

                //Get the specified extras.
                //Get the filename
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Default limit of 24 h = 86,400,000 ms. It applies only when the extra is
                // missing; createLoadIntent always sends 0.
                final long maxAgeMilliSec = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24 * 3600 * 1000L); //24h

                //If a filename was specified
                if (filename != null && !"".equals(filename)) {
                    //Do the playlist loading
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliSec);

                    //If cancelled, return the status with Cancelled, and also
                    // broadcast.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        //If no playlist was loaded (null)
                    } else if (playlist == null) {
                        //Then also broadcast this and return
                        //Report an intent that the playlist could not be
                        // loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        //Make the loaded playlist the current one and broadcast it
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only after a successful load, so
                        // failed loads keep the previous one.
                        Audio612490_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    //No filename was provided.
                    //Broadcast status Error.
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                //######  EXPANDING  ######
                //Else if expanding is requested
            } else if (ACTION_EXPAND.equals(action)) {
                //Set status to busy expanding. This also stores it in the prefs.
                setStatus(PlaylistStatus.EXPANDING);

                //Get the current playlist
                final Playlist playlist = Audio612490_PlaylistManager.currentPlaylist;

                //If no playlist is given
                if (playlist == null) {
                    //Broadcast ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // All four array ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for an unknown id, such as the default 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    //Save afterwards if requested and the filename isn't empty
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    //Expand the set playlist, using the given multiple
                    // arrays.
                    Playlist expandedPlaylist = null;
                    // This flag is set by a CANCEL that arrived earlier on this service instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                //Copy the playlist's details to the expander
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.version = playlist.version;
                                playlistExpander.timestamp = playlist.timestamp;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    //If cancelled, return the status with Cancelled, and
                    // broadcast it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        //If there was no playlist returned after expanding
                    } else if (expandedPlaylist == null) {
                        //Broadcast Error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        //Notify the service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        //Make the expanded playlist the current one and broadcast it
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is switched before the optional save, and that save
                        // writes the expanded playlist.
                        Audio612490_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);

                        //Finally, if should be saved afterwards
                        if (saveAfterExpanding) {
                            //Save the expanded playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }

                //######  SAVING  ######
                //Else if saving is requested
            } else if (ACTION_SAVE.equals(action)) {
                //Update the status to busy saving. This also stores it in the prefs.
                setStatus(PlaylistStatus.SAVING);
                //Get the filename
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                //Get the current playlist
                final Playlist playlist = Audio612490_PlaylistManager.currentPlaylist;
                // savePlaylist handles a null current playlist or a missing filename by reporting
                // ERROR_SAVING.
                savePlaylist(playlist, filename);

                //####### CANCEL ########
                //Else if cancel was requested.
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // This runs on the main thread as soon as startService is called, so a cancel takes effect
        // while the worker is busy instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            //####### CANCEL ########
            if (ACTION_CANCEL.equals(action)) {
                //If in use, this will lead to a call of onDestroy().
                this.cancelled = true;
                if (loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf without a start id ends the service even if intents are queued, and
                // onDestroy then cancels any loader or expander that is still running. A later
                // request creates a new instance with cancelled reset, while currentPlaylist,
                // being static, survives.
                stopSelf();
            }
        }

        // The super call is kept so that IntentService still queues the intent and keeps its usual
        // restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }
}
