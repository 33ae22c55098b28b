/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in SharedPreferences, so any component can poll progress through the static status helpers,
 * even after the service has stopped. The loaded playlist is kept in a static field: expand and
 * save act on it, so a load or a call to setCurrentPlaylist must come first. A cancel request is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander and
 * stops the service.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593584_PlaylistManager extends IntentService {

    /**
     * Root for every action and broadcast name and for the preferences file name; getPrefix
     * returns it with a trailing dot.
     */
    private static final String packagePrefix = "com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value setStatus last persisted and is what the error broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save; the main thread reads it to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast goes through it, so only receivers registered with the
     * same LocalBroadcastManager hear them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; a successful load, a successful expand or
     * setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist;

    private static final String actionLoad = packagePrefix + ".action.LOAD";
    private static final String actionExpand = packagePrefix + ".action.EXPAND";
    private static final String actionSave = packagePrefix + ".action.SAVE";
    private static final String actionCancel = packagePrefix + ".action.CANCEL";

    private static final String playlistLoaded = packagePrefix + ".broadcast.PLAYLIST_LOADED";
    private static final String playlistExpanded = packagePrefix + ".broadcast.PLAYLIST_EXPANDED";
    private static final String playlistSaved = packagePrefix + ".broadcast.PLAYLIST_SAVED";
    private static final String playlistNotLoaded = packagePrefix + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Shared by every failure and cancellation broadcast; the status extra tells receivers which
     * case it was.
     */
    private static final String broadcastStatus = packagePrefix + ".broadcast.ERROR";

    private static final String extraPlaylistId = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
    private static final String extraFilename = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
    private static final String extraStatus = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
    private static final String extraFilesResourceId = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
    private static final String extraTitlesResourceId = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extraDescriptionsResourceId = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResourceId = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value turns off the staleness check
     * in loadPlaylist.
     */
    private static final String extraMaxAge = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extraSaveAfterExpanding = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file holds the single STATUS key, stored as the enum constant's name.
     */
    private static final String prefsName = packagePrefix;
    private static final String prefsStatus = "STATUS";

    public Audio593584_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio593584_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the saved playlist however old it is; the one-day
     * default in onHandleIntent applies only when this extra is missing.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(actionLoad, null, context, Audio593584_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAge, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves it at LOADING when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before the load so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 and a file saved 25 hours ago gives age
                    // 90,000,000, so the result is STALE; a timestamp in the future makes age
                    // negative and is also stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance; UNKNOWN when nothing was written yet. valueOf throws if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(prefsStatus)) {
                final String name = settings.getString(prefsStatus, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return packagePrefix + ".";
    }

    /**
     * Lets a caller supply the playlist that a later expand or save uses, without loading it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader; a null playlist or a null or empty filename
     * goes straight to ERROR_SAVING with an error broadcast, as does an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy does not cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here is what keeps a successful save from reaching the error lines
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences value are updated together so the error broadcast and
     * getStatus report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(prefsStatus, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intentLoaded = new Intent();
        intentLoaded.setAction(playlistSaved);
        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        intentLoaded.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(intentLoaded);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so getStatus sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intentLoaded = new Intent();
        intentLoaded.setAction(broadcastStatus);
        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        intentLoaded.putExtra(extraStatus, status.name());
        if (filename != null) {
            intentLoaded.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            intentLoaded.putExtra(extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(intentLoaded);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the persisted status and so reflects the last step any
     * instance recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so the manager
        // exists before the first broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a loader that is running or pending is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes queued intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // Persisted first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(extraMaxAge, 1000L * 60L * 60L * 24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load, so a cancel that arrives mid-load yields
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction(playlistLoaded);
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the one that expand and save act on.
                                currentPlaylist = playlist;
                                intentLoaded.putExtra(extraFilename, filename);
                                intentLoaded.putExtra(extraPlaylistId, playlist.id);
                                broadcastManager.sendBroadcast(intentLoaded);
                            }
                        } else {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(playlistNotLoaded);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
                            // ERROR_LOADING or LOADING.
                            intentNotLoaded.putExtra(extraStatus, status.name());
                            intentNotLoaded.putExtra(extraFilename, filename);
                            broadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    }
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id names a string-array resource; the four arrays are passed together
                    // to the expander, so callers supply all four.
                    final int filesResourceId = intent.getIntExtra(extraFilesResourceId, 0);
                    final int titlesResourceId = intent.getIntExtra(extraTitlesResourceId, 0);
                    final int descriptionsResourceId = intent.getIntExtra(extraDescriptionsResourceId, 0);
                    final int trackTypesResourceId = intent.getIntExtra(extraTrackTypesResourceId, 0);
                    final String filename = intent.getStringExtra(extraFilename);
                    final boolean saveAfterExpanding;
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel already received ends the expand before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and title and
                                // copies its other metadata before expanding with the four arrays.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.location = playlist.location;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(playlistExpanded);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so the save below
                            // and later saves write it.
                            currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(extraPlaylistId, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // before SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extraFilename);
                // Saves whatever playlist is current, which may be null if nothing was loaded or
                // set.
                savePlaylist(currentPlaylist, filename);
            } else if (actionCancel.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state; the expander has its own
                    // cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
