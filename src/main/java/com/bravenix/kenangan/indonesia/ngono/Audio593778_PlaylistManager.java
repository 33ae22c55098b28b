/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A LOAD reads a saved playlist
 * and rejects it when it is older than a maximum age. An EXPAND builds a new playlist from
 * string-array resources on top of the current one and may then save it, and a SAVE writes the
 * current playlist. Every state change goes through setStatus, which also persists it to private
 * preferences so other components can poll it through readStatus and the three status predicates.
 * A CANCEL is caught in onStartCommand, which flags the running work before the intent is queued.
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

public class Audio593778_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.broadcast.ERROR";

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ string, so a receiver can
     * recognise this service's actions by prefix; the EXTRA_ keys use a different prefix without
     * Audio593778 and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager.";
    }

    /**
     * The four *_RES_ID extras carry string-array resource ids that EXPAND passes straight to
     * Resources.getStringArray, so callers must supply real ids; the fallback 0 is not a resource
     * id.
     */
    private static final String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always supplies
     * 0 instead, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day

    /**
     * Private preferences file that holds the last status name under PREF_KEY_STATUS, written by
     * writeStatus and read by readStatus.
     */
    private static final String PREF_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio593778.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue drains, and so callers can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError reads this value, so the status must be set before
     * an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL in onStartCommand and checked by LOAD and EXPAND; nothing in this class
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The loader and expander of the work in progress are kept in fields so the main-thread cancel
     * paths can reach them; fileIo is replaced by each load and by each save.
     */
    private volatile Playlist.PlaylistLoader fileIo;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Returns UNKNOWN when the key has never been written; the stored text must be a
     * PlaylistStatus name, because valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent with a max age of 0, so loadPlaylist accepts the saved playlist however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio593778_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//0 means playlist never expire.

        return intent;
    }

    /**
     * Returns the most recent current playlist that succeeded in loading or expanding.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * A later successful LOAD or EXPAND overwrites this value, and EXPAND takes whatever is set
     * here as its parent.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    public Audio593778_PlaylistManager() {
        super("Audio593778_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast path goes through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is only marked cancelled when the
        // status is not SAVING, whereas a pending or running expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (fileIo != null && (fileIo.isPending() || fileIo.isRunning())) {
                fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, while createLoadIntent passes 0, which
                // loadPlaylist treats as no limit.
                final long maxAgeMilliSecs = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel that arrived during loading wins over the result: even a playlist
                    // that did load is dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (fileIo != null && fileIo.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                        // User has cancelled the loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            // Announce that we have a good playlist.
                            Intent resultsIntent = new Intent();
                            resultsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed load
                            // keeps the previous one available to EXPAND and SAVE.
                            currentPlaylist = playlist;
                            resultsIntent.putExtra(EXTRA_FILENAME, filename);
                            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultsIntent);
                        }
                    } else {
                        // Failed to load the saved playlist, so announce.
                        Intent resultsIntent = new Intent();
                        resultsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader reported failure
                        // without throwing.
                        resultsIntent.putExtra(EXTRA_STATUS, status.name());
                        resultsIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultsIntent);
                    }
                } else {
                    // No filename given, so announce the error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final String playlistId;
                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with neither filename nor playlist id.
                final Playlist parent = currentPlaylist;
                Playlist playlist = null;

                if (parent != null) {
                    playlistId = parent.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is requested only when the SAVE_AFTER_EXPANDING extra is true and the
                // filename is not the empty string; a null filename passes this test, and
                // savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL handled before this intent reached the worker thread stops the
                // expansion here, before any resources are read.
                if (cancelled) {
                    // User has cancelled the expanding.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parent.id);

                    return;
                } else {
                    if (parent != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Create a new expander for the parent playlist.
                            expander = new Playlist.PlaylistExpander(parent.id, parent.title);

                            if (expander != null) {
                                // Each of the four ids must name a string-array resource, since
                                // getStringArray throws Resources.NotFoundException otherwise.
                                String fileStrings[] = resources.getStringArray(filesResId);
                                String titleStrings[] = resources.getStringArray(titlesResId);
                                String descriptionStrings[] = resources.
                                        getStringArray(descriptionsResId);
                                String trackTypeStrings[] = resources.
                                        getStringArray(trackTypesResId);

                                // Copy the parent's details to the expander.
                                expander.artwork = parent.artwork;
                                expander.author = parent.author;
                                expander.title = parent.title;
                                expander.description = parent.description;

                                playlist = expander.expand(fileStrings, titleStrings,
                                        descriptionStrings, trackTypeStrings).build();
                            }
                        }
                    }
                }

                // The expander can be cancelled from the main thread while expand runs, and that
                // case is reported with the parent's id instead of announcing the built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                // Now, see which playlist to announce.
                if (playlist != null) {
                    // AudioService receives the new playlist before the broadcast is sent and
                    // before currentPlaylist is replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Set playlist in service.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Announce that we have a good playlist.
                        Intent resultsIntent = new Intent();
                        resultsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultsIntent);
                    }

                    // Saving runs on the same worker thread right after the broadcast, so the
                    // status moves on from EXPANDED to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds at this moment; a null playlist or a null
                // or empty filename ends as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and its timestamp is young enough; otherwise it
     * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged
     * when the loader reports cancellation or failure itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        final long currentTime;
        final long playlistTime;

        Playlist playlist = null;

        fileIo = new Playlist.PlaylistLoader();

        if (fileIo != null) {
            try {
                // Get the time before loading.
                currentTime = System.currentTimeMillis();
                fileIo.load(this, filename);

                if (fileIo.isCancelled() || fileIo.hasFailed()) {
                    return playlist;
                }

                playlistTime = fileIo.timestamp;
                // Example with the one-day default of 86400000: loading started at 90000000 and a
                // file stamped 1000 gives an age of 89999000, which is STALE. A timestamp later
                // than the start time gives a negative age and is also STALE. A max age of 0 or
                // less skips both tests.
                long ageMilliSecs = currentTime - playlistTime;

                // Age in milliseconds should be 0 or greater but less than or equal
                // to the max age milliseconds.
                if (maxAgeMilliSecs > 0 &&
                        (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }

                // getPlaylist is called only once the age check has passed, and FRESH is set
                // before the caller checks for cancellation.
                playlist = fileIo.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Set the playlist in the service.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND, apart from other read errors; this
                // catch must come before the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader wrapping it, then broadcasts SAVED or an
     * error; a null playlist or a null or empty filename is rejected up front.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        IOException exception = null;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // SAVING is set here as well because the EXPAND path calls this method while the status is
        // EXPANDED, and onDestroy relies on SAVING to leave this loader running.
        setStatus(PlaylistStatus.SAVING);

        // A CANCEL arriving during the save still sets this loader's state to CANCELLED, because
        // onStartCommand, unlike onDestroy, does not check the status.
        fileIo = new Playlist.PlaylistLoader(playlist);

        if (fileIo == null) {
            return;
        }

        try {
            fileIo.save(this, filename);

            // Normal state will succeed here.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            exception = ioe;
        }

        if (exception != null) {
            // Only an IOException from save reaches here; ERROR_SAVING is set before
            // broadcastError so that the broadcast carries that name.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultsIntent = new Intent();
        resultsIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultsIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultsIntent);
    }

    /**
     * The status name in the broadcast tells receivers which step failed, and filename and
     * playlist id are added only when non-null, so callers pass null for whichever does not apply.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultsIntent = new Intent();
        resultsIntent.setAction(BROADCAST_ERROR);
        resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultsIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            resultsIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(resultsIntent);
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for
     * onHandleIntent, which lets CANCEL flag the loader, the expander and the cancelled field
     * while work is still running. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileIo != null) {
                    fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, and onDestroy then cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set status, and also write it to preferences.
     *
     * @param status Set status in the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is written to preferences so that it can be read
        // from other contexts.
        this.status = status;

        writeStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Write status to preferences.
     *
     * @param prefKey Use this key in the preferences.
     * @param value The value to write to this key.
     */
    private void writeStatus(String prefKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(prefKey, value.name());
                // commit writes synchronously on the calling worker thread, so readStatus in
                // another component sees the new value as soon as setStatus returns.
                prefsEdit.commit();
            }
        }
    }
}
