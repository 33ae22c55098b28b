/*
 * Background service that loads, expands and saves the app's playlist, handling queued intents one
 * at a time on its worker thread and reporting each outcome as a local broadcast. onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions: LOAD reads a saved file through
 * Playlist.PlaylistLoader, EXPAND builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander, and SAVE writes the static current playlist to a file. After
 * construction, each status change goes through setStatus, which also persists it in shared
 * preferences so other components can poll it through the static helpers. A CANCEL intent is acted
 * on in onStartCommand, on the main thread, by flagging and stopping the running loader or
 * expander.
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

public class Audio593531_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate and used for every broadcast this service sends, so the broadcasts stay
	 * inside the app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the writes made by
     * onHandleIntent on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in a field so that a CANCEL or onDestroy on the main thread can mark the loader of the
     * current LOAD or SAVE as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand; once set, later LOAD and EXPAND intents handled by
     * this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist from the last successful LOAD or EXPAND outlives this service
     * instance and is what later SAVE and EXPAND intents work on.
     */
    private static Playlist currentPlaylist;
    
    public Audio593531_PlaylistManager() {
        super("Audio593531_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the value stored in preferences keeps
        // whatever was written last.
        status = PlaylistStatus.UNKNOWN;
    }
    
    // a maximum age of 0 accepts a saved playlist of any age
    static Intent createLoadIntent(final Context context, final String s) {
        // Builds an explicit LOAD intent for this service; onHandleIntent reads the file name and
        // maximum age back under the same extra keys.
        final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.LOAD", null, context, Audio593531_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist from file s, or null when the load is cancelled, fails, is too old or
     * throws. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when the
     * loader reports a cancel or failure without throwing.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        // Stored in the field before loading, so a CANCEL that arrives mid-load can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus playlistStatus = null;
			try {
            	// Taken before loading, so the age is measured against the moment loading began.
            	final long start = System.currentTimeMillis();
                playlistLoader.load(this, s);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                	// age of the loaded playlist
                	final long n2 = start - playlistLoader.timestamp;
                    // With n = 86,400,000 and a file stamped 90,000,000 ms before start, n2
                    // exceeds n and the playlist is marked STALE and not returned; a negative age,
                    // from a timestamp after start, is stale too; n = 0 skips the check.
                    if (n > 0L && (n2 < 0L || n2 > n)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex2) {
				// A missing file is kept apart from other I/O errors, so receivers can tell
				// NOT_FOUND from ERROR_LOADING by the STATUS extra of PLAYLIST_NOT_LOADED.
				playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
            	// The error status is applied here only when an exception set it; the success path
            	// sets its own status inside the try.
            	if (playlistStatus != null) {
            		setStatus(playlistStatus);
            	}
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by saveStatus, so any component with a Context can see the
     * service's state without a reference to it; returns UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
		// Shared by the action and broadcast names used here, but not by the extra keys, which
		// start without the Audio593531 part.
		return "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.";
	}
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Installs the playlist that a later SAVE or EXPAND will use.
        Audio593531_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist to file s and sends PLAYLIST_SAVED; a null playlist, a null or empty
     * name, or an IOException instead leaves the status at ERROR_SAVING and sends an ERROR
     * broadcast with the file name.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
		// Cleared only after a successful save, so any path that does not finish the try falls
		// through to the error branch below.
		boolean sendErrorBroadcast = true;
        if (playlist != null && s != null && !"".equals(s)) {
			setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field; onDestroy leaves this loader alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
					playlistLoader.save(this, s);
            		// SAVED is stored before the broadcast, so a receiver polling getStatus
            		// already sees it.
            		setStatus(PlaylistStatus.SAVED);
					sendErrorBroadcast = false;
            		sendPlaylistSavedBroadcast(s);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
		if (sendErrorBroadcast) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(s, null);
		}
    }
    
    private void setStatus(final PlaylistStatus status) {
        // Writes both the field and the preferences, so in-process readers and callers of
        // getStatus agree.
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void sendPlaylistSavedBroadcast(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String s, final PlaylistStatus playlistStatus) {
        // The only caller passes the key STATUS; commit writes synchronously, so the value is
        // stored before setStatus returns.
        final SharedPreferences sharedPreferences = getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(s, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends an ERROR broadcast whose STATUS extra tells receivers which step failed or was
     * cancelled; the file name and playlist id are added only when they are non-null.
     */
    private void sendErrorBroadcast(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Callers must set the status first, and each caller in this class does so right before
        // calling this method.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio593531_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper wrapper) {
        // These helpers read the persisted status, so they can be called from any component with a
        // Context.
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = getStatus(wrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus playlistStatus = getStatus(wrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because a service's Context is attached
        // only before onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled except while the status is SAVING, in
        // which case the loader is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the intent has no MAX_AGE extra;
                // createLoadIntent always passes 0.
                final long longExtra = intent.getLongExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loadPlaylist = null;
                // A null or empty file name fails at once with ERROR_LOADING and an ERROR
                // broadcast.
                if (stringExtra != null && !"".equals(stringExtra)) {
                    loadPlaylist = loadPlaylist(stringExtra, longExtra);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(stringExtra, null);
                    return;
                }
                // Cancellation is checked after loading and takes precedence, so a playlist that
                // finished loading just before a CANCEL is still dropped.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(stringExtra, null);
                }
                else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        Audio593531_PlaylistManager.currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                }
                else {
                    // Reached when the playlist is stale, missing or failed to load; the STATUS
                    // extra carries whatever status was set at that point.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", status.name());
                    intent3.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", stringExtra);
                    localBroadcastManager.sendBroadcast(intent3);
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist; with none loaded it fails with
                // ERROR_EXPANDING and no playlist id.
                final Playlist current = currentPlaylist;
                if (current != null) {
                	final String playlistId = current.id;
                	// Resource ids of the four string arrays read below; each is 0 when the intent
                	// lacks the extra.
                	final int intExtra = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
                	final int intExtra2 = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
                	final int intExtra3 = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	final int intExtra4 = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	final String stringExtra2 = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
                	// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a name that
                	// is not empty; a null name still passes this test, and savePlaylist then
                	// reports ERROR_SAVING.
                	final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	Playlist expandedPlaylist;
                	// Checked once before expansion starts; a CANCEL that arrives during expansion
                	// is caught by the expander's isCancelled check below.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		sendErrorBroadcast(null, current.id);
                		expandedPlaylist = null;
                		return;
                	}
                	else if (current != null) {
                		final Resources resources = getResources();
                		if (resources != null) {
                			// The expanded playlist keeps the id, title, author, location,
                			// description and artwork of the current one. The four resource arrays
                			// supply files, titles, descriptions and track types.
                			playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                			if (playlistExpander != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                playlistExpander.author = current.author;
                                playlistExpander.location = current.location;
                                playlistExpander.description = current.description;
                                playlistExpander.artwork = current.artwork;
                                expandedPlaylist = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            } else {
                                expandedPlaylist = null;
                            }
						} else {
							expandedPlaylist = null;
						}
                	} else {
						expandedPlaylist = null;
					}
					// A cancel that arrived while expand ran overrides its result, which is
					// discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
                	}
            		if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist;
                        // currentPlaylist is replaced just after.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent intent3 = new Intent();
							intent3.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent3.addCategory("android.intent.category.DEFAULT");
							// From here on, later SAVE and EXPAND intents work on the expanded
							// playlist.
							Audio593531_PlaylistManager.currentPlaylist = expandedPlaylist;
							intent3.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent3);
						}
						// Runs in the same intent after PLAYLIST_EXPANDED is sent, so the status
						// moves on from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, stringExtra2);
						}
            		} else {
						// No expanded playlist was produced, for example because getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, and a null current playlist or file name
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null && "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
