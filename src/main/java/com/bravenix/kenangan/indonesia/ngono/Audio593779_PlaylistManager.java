/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, then reports each outcome through local broadcasts. A load reads the file through a
 * PlaylistLoader, rejects it if it is too old, and parses it. An expand builds a new playlist from
 * the static loadedPlaylist and four string-array resources, and can save the result afterwards.
 * Each step writes a status to a volatile field and to SharedPreferences, which lets the static
 * helpers report it from outside the service. A cancel is caught in onStartCommand on the main
 * thread, where it marks any running loader or expander while the worker is still busy.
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
 * Service that loads, expands and saves playlists on a worker thread and
 * reports the results through local broadcasts.
 */
public class Audio593779_PlaylistManager extends IntentService {

	/**
	 * Written only through setStatus; its name goes into error and not-loaded broadcasts. It is
	 * volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save, so onStartCommand and onDestroy can mark the current one
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Set by a cancel action; the load and expand paths check it to report a cancel instead of a
	 * result.
	 */
	private volatile boolean cancelled;

	/** Object for broadcasting only to objects in this app. */
	private LocalBroadcastManager lbm;

	/**
	 * Static, so it is shared by every instance of the service and by its receivers; it is the
	 * input to expand and save and is replaced after each successful load or expand.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Holds the builder of the current expansion so that a cancel can reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audio593779_PlaylistManager() {
		super("Audio593779_PlaylistManager");
	}

	/** The action to load a playlist XML file. */
	private static final String ACTION_LOAD = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.action.LOAD";

	/** The action to expand the loaded playlist. */
	private static final String ACTION_EXPAND = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.action.EXPAND";

	/**
	 * Saves loadedPlaylist to the file named in EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.action.SAVE";

	/** The action to cancel playlist loading or expanding. */
	private static final String ACTION_CANCEL = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.action.CANCEL";

	/**
	 * Sent with the filename and playlist id; receivers fetch the playlist itself through
	 * getLoadedPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Carries the expanded playlist's id.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent when a load ends without a playlist, for example when it is stale, not found or
	 * unreadable; EXTRA_STATUS tells which.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Carries the filename that was written.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Always carries EXTRA_STATUS, and the filename or playlist id when they are known.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.broadcast.ERROR";

	/** The playlist filename. */
	public static final String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";

	/**
	 * This and the next two extras are string-array resource ids read in expandPlaylist; a missing
	 * extra gives 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Together with a non-empty EXTRA_FILENAME, this makes an expand save its result.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * A missing extra means 24 hours; 0 turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The status of this service. */
	public static final String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";

	/** The id of the playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The SharedPreferences file where the status persists across service instances.
	 */
	private static final String PREFS_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Sets the maximum age to 0, so the loaded playlist is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio593779_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}

	/**
	 * Loads and parses the media item information from the playlist file.
	 * 
	 * @param filename
	 *            the filename of the playlist file to load and parse.
	 * @param maxAgeMillisecs
	 *            the maximum allowed age of the playlist, or 0 for no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null when the file is stale, missing or unreadable, or when loading failed or was
		// cancelled.
		Playlist playlist = null;

		// Stored in the field before loading starts so a cancel on the main thread can mark it.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load(), so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the load fails without an exception, no status is set here; it stays LOADING
				// and the caller sends not-loaded.
				if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
					// If the loading task has not been cancelled or failed,
					// then check if the playlist is older than the allowed age.
					long playlistAge = now - playlistFile.timestamp;

					// With a limit of 500 ms, a file stamped 1000 ms before now has age 1000 and
					// is stale. A timestamp in the future gives a negative age and is also stale.
					if ((maxAgeMillisecs > 0L)
							&& ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs))) {
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Parse the loaded file to get the playlist.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component without the service running; a
	 * missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pTics = cw.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (pTics != null) {
			if (pTics.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(pTics.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Matches the action and broadcast names, but not the extra keys, which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.bravenix.kenangan.indonesia.ngono.Audio593779.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that a later expand or save action will use.
	 */
	static void setLoadedPlaylist(Playlist playList) {
		loadedPlaylist = playList;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playList, String filename) {
		if ((playList != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while status is SAVING, and onDestroy leaves a loader alone in
			// that state.
			playlistFile = new Playlist.PlaylistLoader(playList);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preferences together, so in-process and cross-component readers
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (filename != null) {
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		}

		lbm.sendBroadcast(broadcast_intent);
	}

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences pTics = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor pticsEditor;

		if (pTics != null) {
			pticsEditor = pTics.edit();
			if (pticsEditor != null) {
				pticsEditor.putString(prefName, status.name());
				// commit() writes synchronously on the worker thread, so the status is on disk
				// before the next broadcast.
				pticsEditor.commit();
			}
		}
	}

	/**
	 * Reports the current status, plus whichever of filename or playlist id the caller passes.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		lbm.sendBroadcast(broadcast_intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast helper uses it.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an unfinished loader cancelled unless a save is under way, and cancels an
		// unfinished expander.
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.playlistFile != null)
				&& ((this.playlistFile.isPending()) || (this.playlistFile.isRunning()))) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((this.expander != null)
				&& ((this.expander.isPending()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents queued behind this one wait until it returns.
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename fails at once, without creating a loader.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				// A cancel wins over a result: even after a playlist was parsed and sent to
				// AudioService, the status becomes CANCELLED_LOADING and only an error is
				// broadcast.
				if ((this.cancelled)
						|| ((this.playlistFile != null) && (this.playlistFile
								.isCancelled()))
						|| ((this.expander != null) && (this.expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static, so a concurrent reassignment cannot change the
				// source partway through.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check, so the flag can still be true;
					// savePlaylist then rejects the name and reports ERROR_SAVING.
					boolean saveFlag = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = expandPlaylist(sourcePlaylist, filesResId,
							titlesResId, descriptionsResId, trackTypesResId);
					// A cancel that arrived during expand is reported with the source playlist's
					// id.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					// expandPlaylist has already reported a cancel that came before the build.
					if ((playlist == null) && (this.cancelled)) {
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before receivers get the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						
						if (saveFlag) {
							// The save runs after the expanded broadcast, so the status goes from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again after checking its arguments.
				setStatus(PlaylistStatus.SAVING);
				playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand(), which runs
				// before onHandleIntent(), so the cancelled flag can be set
				// even while the service is busy.
			}
		}
	}

	/**
	 * Sent after a load that returned no playlist, with the status that explains why.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
		broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		lbm.sendBroadcast(broadcast_intent);
	}

	/**
	 * Publishes the playlist through the static field before the broadcast goes out, so receivers
	 * can read it.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist != null) {
			// Save temporarily so that it can be retrieved by any
			// BROADCAST_PLAYLIST_LOADED receivers.
			loadedPlaylist = playlist;
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
		}

		lbm.sendBroadcast(broadcast_intent);
	}

	/**
	 * Builds a new playlist from four parallel string arrays plus the source playlist's
	 * description, version, author and date. Returns null when cancelled beforehand.
	 */
	private Playlist expandPlaylist(Playlist plist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		// The cancelled check comes first and reads plist.id, so the caller must pass a non-null
		// playlist.
		Playlist result = null;
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, plist.id);
		} else if (plist != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field before the arrays are read, so a cancel can reach it while
				// it expands.
				expander = new Playlist.PlaylistExpander(plist
						.id, plist.title);
				
				if (expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);

					// The source playlist's metadata is copied onto the builder before expanding,
					// so the new playlist keeps it.
					expander.description = plist.description;
					expander.version = plist.version;
					expander.author = plist.author;
					expander.date = plist.date;
					result = expander
							.expand(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Like the loaded broadcast, this replaces loadedPlaylist, so a later save or expand uses the
	 * expanded list.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (playlist != null) {
			// Save temporarily so that it can be retrieved by any
			// BROADCAST_PLAYLIST_EXPANDED receivers.
			loadedPlaylist = playlist;
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
		}

		lbm.sendBroadcast(broadcast_intent);
	}

	/**
	 * Returns whatever was last loaded, expanded or set; it may be null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These status helpers read the persisted value, so they report the last status written even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is busy. The cancel intent still reaches onHandleIntent later and does
		// nothing there.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which also cancels any loader or expander that is
				// still running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
