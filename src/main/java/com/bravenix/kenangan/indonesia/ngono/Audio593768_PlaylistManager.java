/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A cancel intent is acted on in onStartCommand
 * on the main thread, while the other actions run in onHandleIntent. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later expand and save intents read. Every step also
 * persists a status to SharedPreferences, which the static helpers read back from other
 * components.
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

public class Audio593768_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and static callers; set only by sendLoadedBroadcast,
	 * sendExpandedBroadcast and setCurrentPlaylist, and read when an expand or save intent is
	 * handled.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in flight; after a save, loader holds the save's
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager; 
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name,
	 * so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio593768_PlaylistManager() {
		super("Audio593768_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs before the intent is queued, so a cancel reaches the loader or expander
			// while an earlier intent is still being handled; the cancel intent itself is still
			// passed on and then ignored by onHandleIntent.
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, loader is the one created by savePlaylist, so it is left running rather
		// than marked cancelled; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT);
				Playlist newPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				newPlaylist = loadPlaylist(filename, maxAgeMS);
				// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
				// mid-load wins over a result: no loaded broadcast is sent and currentPlaylist
				// keeps its old value.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					if (newPlaylist != null) {
						sendLoadedBroadcast(newPlaylist, filename);
						return;
					} else {
						// No playlist and no cancel: the status extra tells receivers why, for
						// example STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
						// failed.
						Intent resultBroadcast = new Intent();
						resultBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						resultBroadcast.putExtra(EXTRA_STATUS, status.name());
						resultBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Expanding needs a playlist already published by a load, an earlier expand or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING and the error
				// broadcast carries no ids.
				Playlist model = currentPlaylist;
				if (model == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = model.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the extra set and a filename that is not empty; a null
				// filename still passes this test and is then rejected inside savePlaylist with
				// ERROR_SAVING.
				boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, model.id);
					return;
				} else if (model != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field, not a local, so a cancel intent or onDestroy can
						// cancel this expander while expand runs.
						expander = new Playlist.PlaylistExpander(model.id, model.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The model's id, title and these metadata fields are carried into the
							// expander before the resource arrays are added.
							expander.description = model.description;
							expander.category = model.category;
							expander.author = model.author;
							expander.language = model.language;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; currentPlaylist becomes the expanded
						// playlist only in sendExpandedBroadcast.
						AudioService.onPlaylistExpanded(newPlaylist);
						sendExpandedBroadcast(newPlaylist);
						// Saving runs only after the expanded broadcast, so within this one intent
						// the status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled; because intents
				// run in order, a save queued after a successful load or expand sees its result.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
	 * playlist in a new loader, stored in the field so onDestroy sees it, and writes it to
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Returns the stored playlist only when the loader neither failed nor was cancelled and the
	 * file is fresh enough; otherwise returns null, recording STALE, NOT_FOUND or ERROR_LOADING
	 * where those apply.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileTime = loader.timestamp;
					// Age is now minus the file's stored timestamp; with the default limit of
					// 86,400,000 ms, a file saved 30 hours earlier has an age of 108,000,000 ms
					// and is STALE, and a timestamp in the future gives a negative age, also
					// STALE.
					long fileAge = currentTime - fileTime;
					// A non-positive max age accepts a playlist of any age
					if ((maxAgeMS <= 0) || (fileAge >= 0 && fileAge <= maxAgeMS)) {
						// FRESH is set only after getPlaylist returns, so a failure there
						// leaves LOADING.
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
	   			editor.putString(key, status.name());
	            editor.commit();
        	}
        }
    }

	private void sendLoadedBroadcast(Playlist newPlaylist, String filename) {
		if (newPlaylist != null) {
			Intent resultBroadcast = new Intent();
			resultBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current before the broadcast is sent, so a receiver
			// calling getCurrentPlaylist sees it.
			currentPlaylist = newPlaylist;
			resultBroadcast.putExtra(EXTRA_FILENAME, filename);
			resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(resultBroadcast);
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent resultBroadcast = new Intent();
		resultBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		resultBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultBroadcast);
	}

	private void sendExpandedBroadcast(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent resultBroadcast = new Intent();
			resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = newPlaylist;
			resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(resultBroadcast);
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Both ids are optional: load and save errors pass a filename, expand errors pass a
		// playlist id, and errors with neither leave both out.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Builds a load intent for filename with a max age of 0, so the stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio593768_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				resultStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return resultStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus resultStatus = getStatus(context);
		return (resultStatus == PlaylistStatus.LOADING || resultStatus == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus resultStatus = getStatus(context);
		return (resultStatus == PlaylistStatus.SAVING || resultStatus == PlaylistStatus.EXPANDING); 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus resultStatus = getStatus(context);
		return (resultStatus == PlaylistStatus.EXPANDING); 
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private static final String ACTION_LOAD = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_EXPAND = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms, one day; used only when a load intent carries no max-age extra, which
	 * createLoadIntent never omits.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager";
	/**
	 * Same prefix as the action and broadcast names above; the extra keys use a different one.
	 */
	private static final String ACTIONS_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.";

	static String getPrefix() {
		return ACTIONS_PREFIX;
	}
}
