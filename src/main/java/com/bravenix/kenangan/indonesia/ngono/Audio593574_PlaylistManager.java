/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can read
 * progress through the static getStatus helpers without a running instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save read, so those requests
 * need a prior successful load or a setCurrentPlaylist call. Cancel intents are handled in
 * onStartCommand on the main thread by flagging the loader and expander, and onHandleIntent checks
 * those flags after its long work and then drops the result.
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

/**
 * An {@link IntentService} subclass for handling asynchronous  requests in the background.
 */
public class Audio593574_PlaylistManager extends IntentService {
	/**
	 * Holds the value last passed to setStatus; sendError and the not-loaded broadcast read it, so
	 * their STATUS extra carries the status set just before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds whichever loader or saver is in use; it is written on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Nothing shown clears this flag, so once a cancel arrives it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance and is shared with every caller
	 * in the process.
	 */
	private static Playlist currentPlaylist;
	public static String getActionPrefix() {
		return "com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.";
	}
	/**
	 * Name of the preferences file where the status is stored under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio593574_PlaylistManager() {
		super("Audio593574_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any timestamp counts as
	 * fresh. Intents without this extra default to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio593574_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
		Audio593574_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * The status is written to the field and to preferences, and commit is synchronous, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread when the intent is delivered, so a cancel takes effect
			// while onHandleIntent is still busy with an earlier request. The cancel intent is
			// still queued through super and does nothing when it reaches onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
        
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Reads the persisted status, so it works when no service instance exists; a missing key gives
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) { 
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the store is left running, so only loads are cancelled when
		// the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename is rejected before any loader is created, and it is
				// reported as ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);


				// This check comes after the blocking load because a cancel can arrive on the main
				// thread during it. Even a playlist that loaded is then discarded, and the status
				// becomes CANCELLED_LOADING.
				if (this.cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is assigned before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
					// LOADING when the loader reported failure without throwing.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				
				final String srcPlaylistId = playlistToExpand.id;
				
				// Each extra must hold a valid string-array resource id. getStringArray throws
				// Resources.NotFoundException for 0 or unknown ids.
				final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The save runs only when the flag is true and the filename is not empty. A null
				// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(destFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist updatedPlaylist = null;

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {					
					final Resources resources = getResources();
					if (resources != null) {											
						// A new expander is made for each request and kept in the field so
						// onStartCommand and onDestroy can cancel it.
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filenamesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.author = playlistToExpand.author;
							playlistExpander.category = playlistToExpand.category;
							playlistExpander.title = playlistToExpand.title;
							playlistExpander.artwork = playlistToExpand.artwork;
							updatedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// onStartCommand may have cancelled the expander during expand or build. In
				// that case the result is discarded and currentPlaylist is left unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, srcPlaylistId);
					return;
				}
				
				// AudioService is told first, then currentPlaylist is replaced and the broadcast
				// is sent.
				if (updatedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(updatedPlaylist);
					if (updatedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						currentPlaylist = updatedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
						
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Saving replaces the EXPANDED status with SAVING, then with SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(updatedPlaylist, destFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, srcPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so onDestroy can see it; because the status is SAVING, onDestroy
		// leaves it running.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
			
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist ret = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return null;
		
		try {
			// now is taken before the load, so the age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			
			playlistStore.load(this, filename);

			if (playlistStore.isCancelled() || playlistStore.hasFailed()) return ret;

			final long ageMilliSecs = now - playlistStore.timestamp;
			// Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the age
			// 90000000 exceeds the limit, so the status is STALE and null is returned. A timestamp
			// in the future, which gives a negative age, is stale as well, and a max age of 0 or
			// less skips the check.
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				ret = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the load here, before onHandleIntent checks the cancel
				// flags.
				AudioService.onPlaylistLoaded(ret);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}

	private void sendPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}
	
	/**
	 * The filename and id extras are added only when they are non-null; the status comes from the
	 * field.
	 */
	private void sendError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so that valueOf in getStatus can rebuild the value.
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
