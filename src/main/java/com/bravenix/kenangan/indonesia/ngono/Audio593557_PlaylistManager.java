/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can query
 * progress through the static readStatus helpers. The playlist that was loaded or expanded is kept
 * in a static field. Expand and save work on that playlist, so a successful load or expand must
 * come first. Cancel intents are acted on in onStartCommand on the main thread, which sets flags
 * that the worker checks after it loads or expands.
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

public class Audio593557_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREFERENCES_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	// Most recently loaded or expanded playlist
	private static Playlist loadedPlaylist;
	
	/**
	 * Mirrors the last status passed to setStatus; error and not-loaded broadcasts report it as
	 * the cause, and onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread; nothing in this
	 * class resets it to false for the life of the instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * One loader field serves both loading and saving, because savePlaylist replaces it; both
	 * fields stay reachable so onStartCommand and onDestroy can cancel running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if(preferences != null && preferences.contains(PREFERENCE_STATUS))
			status = Enum.valueOf(PlaylistStatus.class, preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio593557_PlaylistManager(){
		super("Audio593557_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
	 * onHandleIntent falls back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio593557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
				// true as soon as the work starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The expander field may still hold one from an earlier expand handled by this
					// instance, so its cancel state also turns this load into CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if(playlist != null)
						sendPlaylistLoadedBroadcast(filename, playlist);
					else{
						// The playlist is null without a cancel. EXTRA_STATUS carries the cause
						// loadPlaylist left behind: NOT_FOUND, STALE or ERROR_LOADING, or still
						// LOADING if the loader failed on load.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static loaded playlist, so a prior load or expand must
				// have set it, or ERROR_EXPANDING is broadcast.
				final Playlist playlist = getLoadedPlaylist();
				if(playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
				else{
					// The id is kept for the error broadcasts below.
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each array id is 0 when its extra is absent; all four must name string
					// arrays for the expand to run.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check, and savePlaylist then ends in
					// ERROR_SAVING; an empty filename skips the save.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrives before the expand starts returns at once, without
					// reading resources or building an expander.
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs so a cancel
							// from onStartCommand or onDestroy can reach it; metadata is copied
							// over from the loaded playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] filenames = resources
										.getStringArray(filesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.language = playlist.language;
								expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand takes precedence over a successfully built
					// playlist.
					if(expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if(expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The expanded
						// one becomes the loaded playlist inside sendPlaylistExpandedBroadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null)
							sendPlaylistExpandedBroadcast(expandedPlaylist);
						// Saving uses the expanded playlist, so the status moves on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently loaded; savePlaylist sets SAVING again and
				// reports errors itself.
				savePlaylist(getLoadedPlaylist(), filename);
			}
			else if(ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// The cancel intent is still passed to super and queued, and onHandleIntent then ignores
		// it; stopSelf ends the service, which runs onDestroy.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and its age fits.
	 * Example: with max age 86400000, a timestamp 2 h old gives savedMillisecs 7200000, so FRESH;
	 * at 25 h old it is STALE. A timestamp in the future gives a negative age and so STALE, unless
	 * the max age is 0 or less. A loader that fails without throwing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try{
				// The time is taken before load, so the time spent opening does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!(loader.isCancelled() || loader.hasFailed())){
					long savedMillisecs = now - loader.timestamp;
					if(maxAgeMillisecs <= 0 || ((savedMillisecs >= 0) && (savedMillisecs <= maxAgeMillisecs))){
						// AudioService learns of the playlist here, but the static loaded playlist
						// is set only later, in sendPlaylistLoadedBroadcast, and only if the load
						// was not cancelled.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader for writing; because it replaces the loader field,
	 * onDestroy leaves a running save alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null){
				try{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				}
				catch(IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * The persisting step uses commit, which writes synchronously, so readStatus in another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		persistStatus(PREFERENCE_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus value){
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if(preferences != null){
			SharedPreferences.Editor edit = preferences.edit();
			if(edit != null){
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	@Override
	public void onDestroy(){
		// Cancel playlist loading/expanding if not saving
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	private void sendPlaylistLoadedBroadcast(String filename, Playlist loadedPlaylist){
		if(loadedPlaylist != null){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is updated before sending, so receivers that call
			// getLoadedPlaylist get this playlist.
			setLoadedPlaylist(loadedPlaylist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void sendPlaylistExpandedBroadcast(Playlist expandedPlaylist){
		if(expandedPlaylist != null){
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(expandedPlaylist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void sendPlaylistSavedBroadcast(String filename){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus before sending; the
		// filename and id extras are added only when they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Static, so the playlist outlives each service instance and is what the next expand or save
	 * works on.
	 */
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

}
