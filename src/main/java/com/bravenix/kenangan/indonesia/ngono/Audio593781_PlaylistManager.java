/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale when its timestamp is older than the requested
 * maximum age, and publishes the result as the shared current playlist. An expand builds a new
 * playlist from the current one plus four string-array resources and can save it right after; a
 * save writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so static helpers can query progress from other components, while
 * cancel requests bypass the queue in onStartCommand and flag the running loader or expander.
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

public class Audio593781_PlaylistManager extends IntentService {

	// Broadcasts (sent by this)

	// Sent when a playlist has finished loading.
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	// Sent when a playlist has been expanded.
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Sent when a playlist has been saved to the file.
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	// Sent when a playlist could not be loaded from a file.
	// Provides the PlaylistStatus as a string extra called EXTRA_STATUS.
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Sent when loading, expanding or saving fails or is cancelled.
	// Provides the PlaylistStatus as a string extra called EXTRA_STATUS.
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Requests (sent to this)

	// Request: Load a playlist.
	// Required extra: EXTRA_FILENAME
	// Optional extra: MAX_AGE_MILLISECS
	static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";

	// Request: Expand the current playlist.
	// Extras: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID
	// Optional extras: EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	// Request: Save a playlist to a file.
	// Required extra: EXTRA_FILENAME
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	// Request: Cancel whatever this IntentService is doing.
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86,400,000 ms, the maximum age used when a load request carries no EXTRA_MAX_AGE.
	 */
	private static final long A_DAY = 24 * 60 * 60 * 1000;
	public static final String EXTRA_MAX_AGE = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Status never changes from this if never requesting anything to be done.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; each request replaces them with a fresh instance.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set by a cancel request and never cleared on this instance, so every later load or expand it
	 * handles is reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the current playlist outlives one service instance and other components can read
	 * it through getCurrentPlaylist; it is replaced only through setCurrentPlaylist, which this
	 * class calls after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Key under which setStatus stores the status name, in the same preferences file that
	 * readStatus opens.
	 */
	private static final String STATUS = "STATUS";

	public Audio593781_PlaylistManager() {
		super("Audio593781_PlaylistManager");
	}

	/**
	 * Sets the maximum age to 0, which turns off the staleness check in loadPlaylistFile, so the
	 * file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio593781_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Audio593781_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
	 * or failed; on success it also sets FRESH and hands the playlist to AudioService before the
	 * caller broadcasts it.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		PlaylistStatus status2 = null;
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis(); // ms
				loader.load(this, filename);

				// loader.getPlaylist() returns the loaded playlist, but could be cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less disables the check, and a timestamp ahead of now
					// (negative age) also counts as stale. Example: with maxAge 86,400,000 and a
					// timestamp 90,000,000 ms before now, age exceeds maxAge, so the status
					// becomes STALE and the playlist stays null.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						status2 = PlaylistStatus.STALE;
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				status2 = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				status2 = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}

			// status2 stays null when the loader reports cancellation or failure, so the status
			// set by the caller is left as it is.
			if (status2 != null) {
				setStatus(status2);
			}
		}

		return p;
	}

	/**
	 * Reads the persisted status, so other components can query progress without reaching the
	 * service instance; it returns UNKNOWN when nothing was stored. A stored string that names no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593781.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Used by the static constant initializers. For example, the load action becomes
	 * "com.bravenix.kenangan.indonesia.ngono.Audio593781.PlaylistManager.action.LOAD".
	 */
	public static String getPrefix() {
		// Returns only literals, so it gives the same result whichever static initializer calls it
		// first.
		return "com.bravenix.kenangan.indonesia.ngono" + ".Audio593781.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio593781_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Writes p to filename and broadcasts SAVED; a null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * Every status change goes through here, so the field and the stored copy that readStatus sees
	 * stay in step.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		storeStatus(STATUS, s);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String keyName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593781.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any request is handled, because every broadcast method sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled while status is SAVING; any other pending or
		// running loader, and any pending or running expander, is marked cancelled as the service
		// goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio593781_PlaylistManager.EXTRA_FILENAME);
				// Without the extra the maximum age is one day; createLoadIntent passes 0 to
				// disable the check.
				final long maxAge = intent.getLongExtra(Audio593781_PlaylistManager.EXTRA_MAX_AGE, A_DAY);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylistFile(filename, maxAge);

					final boolean cancelled2 = cancelled;
					// Checked before the playlist result, so a cancel that arrives during loading
					// takes precedence even if a playlist came back.
					if (cancelled2 || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio593781_PlaylistManager.setCurrentPlaylist(playlist);
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						// The playlist is null without a cancellation, so the broadcast carries
						// whatever status loadPlaylistFile left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist loadedPlaylist = Audio593781_PlaylistManager.getCurrentPlaylist();
				String id = null;
				Resources resources;

				if (loadedPlaylist != null) {
					id = loadedPlaylist.id;

					// A missing id extra gives 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(Audio593781_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio593781_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio593781_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio593781_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio593781_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Audio593781_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					final boolean cancelled2 = cancelled;
					// A cancel that arrived before this request started ends it here, before any
					// resources are read.
					if (cancelled2) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] trackFilenames = resources.getStringArray(filesResId);
							final String[] trackTitles = resources.getStringArray(titlesResId);
							final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist takes over the loaded playlist's attributes,
							// extras, metadata and properties.
							expander.attributes = loadedPlaylist.attributes;
							expander.extras = loadedPlaylist.extras;
							expander.metadata = loadedPlaylist.metadata;
							expander.properties = loadedPlaylist.properties;
							playlist = expander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
						}
					}

					// The expander's cancel flag is read after expand finishes, because
					// onStartCommand can set it from the main thread while expand runs.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							Playlist old = loadedPlaylist;
							// AudioService receives the expanded playlist, before it is published
							// below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								Audio593781_PlaylistManager.setCurrentPlaylist(playlist);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}

							// Saving follows the EXPANDED broadcast, so listeners see the expanded
							// playlist before SAVED or an error arrives.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
					}
				} else {
					// There is no current playlist to expand, so id stays null and the error
					// broadcast carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the currently loaded playlist; an error is reported if
				// there is none.
				final String filename = intent.getStringExtra(Audio593781_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audio593781_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, ahead of the worker queue, so a cancel reaches the running
			// job at once; the intent still goes to super and later reaches onHandleIntent, where
			// it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand request may save when it ends.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
