/*
 * Runs playlist jobs on the IntentService worker thread, choosing by intent action: load a
 * playlist from a file, expand the last playlist from string-array resources, or save it to a
 * file. Every outcome goes through setStatus, which also writes the status name to shared
 * preferences, and is then reported as a local broadcast. The static isLoading, isSaving and
 * isExpanding checks read that stored status from other components. The static lastPlaylist links
 * the steps: a load or expand stores its result there, and expand and save read it, so each acts
 * on whatever the previous step left. A CANCEL intent takes effect in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service.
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

public class Audio593589_PlaylistManager extends IntentService {
    /**
     * Broadcast actions: LOADED carries the filename and playlist id, EXPANDED only the id, SAVED
     * the filename, and NOT_LOADED and ERROR the status name plus a filename (ERROR only when
     * given, and optionally a playlist id).
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_MANAGER_ERROR =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.broadcast.ERROR";

    /**
     * Actions handled by onHandleIntent, except CANCEL, which acts in onStartCommand and does
     * nothing once it reaches the worker queue.
     */
    private static final String ACTION_CANCEL =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
		"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager.action.SAVE";

    /**
     * Extra keys; the four resource-id extras name the string arrays read by the expand step, and
     * a missing one reads as 0.
     */
    private static final String EXTRA_DESCRIPTION_RES_ID =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile; once true it is never reset for this instance.
     */
    private volatile boolean cancelled;
	/**
	 * In-memory copy of the latest status; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current job's loader and expander are kept here so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared across intents and instances: set by a successful load or expand or by
	 * setLastPlaylist, and read by expand and save.
	 */
	private static Playlist lastPlaylist;

    public Audio593589_PlaylistManager() {
        super("Audio593589_PlaylistManager");
    }
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; an intent without this extra would
	 * get 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio593589_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns the playlist only after a fresh load, which also sets FRESH and notifies
     * AudioService; otherwise it returns null. If the loader fails or is cancelled without
     * throwing, the status is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
    	    	if (!loader.isCancelled()) {
    	    		if (!loader.hasFailed()) {
    	    			// Check how old the last loaded data is.
    	    	    	long millis = now - loader.timestamp;
    	    	    	// Example: with a max age of 86,400,000 and a stored timestamp 90,000,000
    	    	    	// ms before now, millis is 90,000,000, above the limit, so STALE. A
    	    	    	// timestamp ahead of now gives a negative millis and is stale too.
    	    	    	if (maxAgeMillisecs > 0
    	    	    			&& (millis < 0 || millis > maxAgeMillisecs)) {
    	    	    		setStatus(PlaylistStatus.STALE);
            				// playlist is still null here, so the caller sends PLAYLIST_NOT_LOADED
            				// carrying STALE.
            				return playlist;
        				}
    	    			playlist = loader.getPlaylist(this);
               			// Update status and notify successful load.
                		setStatus(PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(playlist);
    	    		}
    			}
			}
			catch (FileNotFoundException e) {
				// A missing file only sets NOT_FOUND; unlike an IOException it is not printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
    }

	/**
	 * Reads what saveStatus wrote to the same preferences file, so it works from any context;
	 * UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefsName() {
		return "com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
     * any file is touched. Otherwise the status goes to SAVING, then to SAVED with a saved
     * broadcast, or to ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
			}
		}
    }

	/**
	 * Keeps the field and the stored copy in step; every status change in this class passes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
    private void broadcastPlaylistSaved(String filename) {
    	Intent intentBroadcast = new Intent();		
		intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentBroadcast);
    }

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.bravenix.kenangan.indonesia.ngono.Audio593589.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

    /**
     * Always includes the current status; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intentBroadcast = new Intent();		
		intentBroadcast.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
    }
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoading and isSaving also return true while the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// During SAVING the loader is left alone so the save can finish; otherwise a pending or
    	// running loader is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
    		// Notify PlaylistLoader that it must cancel
    		if (loader != null) {
    			if (loader.isPending() || loader.isRunning()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
       	}
    	// Notify PlaylistExpander that it must cancel
    	if (expander != null) {
   			if (expander.isPending() || expander.isRunning()) {
   				expander.cancel();
   			}
    	}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so it is visible for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms (24 hours).
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Notify error loading file
					broadcastError(filename, null);	
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load that finished as a
					// cancel arrived still reports CANCELLED_LOADING, even though loadPlaylist may
					// already have notified AudioService.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Notify that the playlist has been loaded.
						if (playlist != null) {
							Intent intentBroadcast = new Intent();		
							intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can fetch it with
							// getLastPlaylist.
							lastPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					}
					else {
						// Notify broadcast receiver that the playlist is not loaded
						// (and pass to it the exception status)
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the result of the previous load or expand; without one the job ends at
				// once with ERROR_EXPANDING.
				Playlist playlist = lastPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTION_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save only when asked and the filename is not empty; a null filename passes this
				// test, and savePlaylist then gives ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this point ends the job before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// The four arrays are read with the ids from the intent and passed to
							// expand in this order.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copied from the source playlist, so the expanded one keeps its
							// folder, encoding, default type and artwork.
							expander.folder = playlist.folder;
							expander.encoding = playlist.encoding;
							expander.defaultType = playlist.defaultType;
							expander.artwork = playlist.artwork;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander reports CANCELLED_EXPANDING whether or not expand returned
				// a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);	
				}
				else if (expandedPlaylist != null) {
					// Notify listeners that the playlist has been expanded.
					setStatus(PlaylistStatus.EXPANDED);
					// The service, lastPlaylist and the broadcast all switch to the expanded
					// playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent intentBroadcast = new Intent();		
						intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// From here lastPlaylist is the expanded playlist, so a later SAVE writes
						// it.
						lastPlaylist = expandedPlaylist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
		    		// Runs after the expanded broadcast, so the status moves on from EXPANDED to
		    		// SAVING and then to SAVED or ERROR_SAVING.
		    		if (saveAfterExpanding) {
    					savePlaylist(expandedPlaylist, filename);
    				}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds now; savePlaylist sets SAVING again and
				// handles a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = lastPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
		// the loader or expander while onHandleIntent is still busy with earlier work.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
				if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
    			if (expander != null) {
    				expander.cancel();
    			}
        		// onDestroy then cancels again any loader or expander still pending or running,
        		// except a loader while the status is SAVING.
        		stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
