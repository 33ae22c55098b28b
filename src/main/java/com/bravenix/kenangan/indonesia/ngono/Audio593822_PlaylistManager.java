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
 * Runs in a thread and gets the service to load new stuff.
 */
public class Audio593822_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.";

	/**
	 * Use this intent when starting the service to start loading operations.
	 * Provide at least an EXTRA_FILENAME and optionally an EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

	/**
	 * Intent action argument
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

	/**
	 * Use this intent when starting the service to start saving operations.
	 * Saves the loaded playlist to the file given in EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

	/**
	 * Use this intent when starting the service if you want to cancel any ongoing operation.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	/**
	 * Broadcast by the service when a playlist was loaded. Carries EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast by the service when no playlist was loaded. Carries EXTRA_STATUS and
	 * EXTRA_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast by the service when expansion asked for was a success.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast by the service when save asked for was a success.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast by the service when an error occurred during loading, expansion or saving. 
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	/**
	 * Filename of the playlist to load or save.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

	// Playlist status
	/**
	 * Status of the playlist. Will be one of the values of the PlaylistStatus enum.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

	/**
	 * Id of the playlist concerned.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

	/**
	 * Label to save the max age of the loaded playlist.
	 * It will be checked with the playlist lastmodified date.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	/**
	 * Resource id of the string array with the filenames of the audio tracks.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";

	/**
	 * Just like FILES_RES_ID, but with titles for each audio track.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";

	/**
	 * Just like FILES_RES_ID, but with descriptions for each audio track.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

	/**
	 * Just like FILES_RES_ID, but with the type of each audio track.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

	/**
	 * If this field is true, the playlist will be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	// Other private constants
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager";
	/**
	 * The status is stored by enum name and read back with valueOf, so renaming a PlaylistStatus
	 * constant makes a previously stored value throw IllegalArgumentException.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static so the playlist outlives a single service instance. EXPAND and SAVE both read what an
	 * earlier LOAD or EXPAND stored here.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread and read on the worker thread. It is never reset, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio593822_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio593822_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an intent which can be used to start loading from the background.
	 * 
	 * @param playlistFilename
	 *            The filename of the playlist.
	 * @return
	 *         The intent created.
	 */
	static Intent createLoadIntent(Context inContext, String playlistFilename) {
		// A max age of 0 turns off the age check in loadPlaylist, so the file is parsed whatever
		// its date. Without this extra, onHandleIntent would use one day.
		Intent intent = new Intent(ACTION_LOAD, null, inContext,
				Audio593822_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a new Playlist.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long playlistMaxAgeMilliSecs) {
		// Stays null when the loader is cancelled or failed, the file is stale or missing, or
		// reading throws. A cancelled or failed loader sets no status here, so the caller's
		// LOADING remains.
		Playlist playlist = null;

		// Create playlist loader
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Try loading it from the playlist file
				long dateBeforeLoad = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// Process the results
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Check the dates
					long loadedDate = loader.timestamp;
					// For example, a load starting at 1,000,000 with timestamp 900,000 gives
					// 100,000 ms. A negative value means a file date in the future and counts as
					// stale. So does anything above a positive max age.
					long ellapsedTime = dateBeforeLoad - loadedDate;
					if (playlistMaxAgeMilliSecs > 0L
							&& (ellapsedTime < 0L || ellapsedTime > playlistMaxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);

					} else {

						// Parse the playlist to create items
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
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
	 * Just saves the status to a preference that will be static across all the
	 * application components.
	 * 
	 * @param newStatus
	 *            The new status to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and onDestroy read it. The preference lets
		// other components read it through readStatus.
		status = newStatus;

		saveStatus(STATUS_PREF, newStatus);
	}

	/**
	 * Saves the playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null or empty filename is reported as a save error without creating a loader.
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);

		} else {
			// Saving...
			setStatus(PlaylistStatus.SAVING);

			// Create and initialize the loader
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				if (false)
					throw new IOException();
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				// Returning here limits the error status below to the case where save throws.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Problem with writing
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Reads the latest status from the preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper inContext) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = inContext.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_PREF)) {
				String enumName = sharedPreferences.getString(STATUS_PREF,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(enumName);
			}
		}

		return status;
	}

	/**
	 * Saves one preference item.
	 * 
	 * @param preferenceName
	 *            Name of the preference to save.
	 * @param status
	 *            Status to store in the preference.
	 */
	private void saveStatus(String preferenceName, PlaylistStatus status) {
		// Get the preferences
		SharedPreferences sharedPreferences = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(preferenceName, status.name());
				// commit writes synchronously. It only runs on the worker thread, so the wait does
				// not stall the UI.
				editor.commit();
			}
		}
	}

	/** Notify that playlist was saved */
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Notify that an error occurred */
	private void broadcastError(String playlistFilename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// What was the status when the error occurred
		intent.putExtra(EXTRA_STATUS, status.name());

		// Filename, for which the error occurred
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}

		// Playlist id
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Send
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return Lastest loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @return true if the latest event was start expanding and no error
	 *         happened since then.
	 */
	static boolean isExpanding(ContextWrapper inContext) {
		PlaylistStatus status = readStatus(inContext);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if it is still loading or expanding.
	 */
	static boolean isLoading(ContextWrapper inContext) {
		// Reads the stored preference rather than the field, so any component with a context can
		// ask.
		PlaylistStatus status = readStatus(inContext);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if it is still saving or expanding.
	 */
	static boolean isSaving(ContextWrapper inContext) {
		// EXPANDING counts as saving because an expansion may end with a save.
		PlaylistStatus status = readStatus(inContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set here before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING. In any other status, an active load
		// or save is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on a single worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so a missing name passes through LOADING on
				// its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				// Look for the playlist name.
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				// Threshold age of the playlist
				long playlistMaxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// If a name is found
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					// Load the playlist
					Playlist loadedPlaylist = loadPlaylist(playlistFilename,
							playlistMaxAgeMilliSecs);

					// Not cancelled
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						// - If one was loaded
						if (loadedPlaylist != null) {
							// Broadcast the result
							if (loadedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the intent is handed on, so receivers calling
								// getLoadedPlaylist see the new playlist.
								Audio593822_PlaylistManager
										.setLoadedPlaylist(loadedPlaylist);

								loadedIntent.putExtra(EXTRA_FILENAME,
										playlistFilename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// - If not broadcast an error
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS,
									status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME,
									playlistFilename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						// Reached when ACTION_CANCEL set the flag, the loader was cancelled, or an
						// expander left from an earlier EXPAND in this instance was cancelled. The
						// static playlist is then left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// If no... broadcast a not loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename may be null here. broadcastError then leaves out
					// EXTRA_FILENAME.
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set the state
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist that was initially loaded
				Playlist loadedPlaylist = Audio593822_PlaylistManager
						.getLoadedPlaylist();

				// EXPAND needs a playlist stored by an earlier LOAD in this process. Otherwise it
				// fails with no id in the error.
				if (loadedPlaylist != null) {
					String loadedPlaylistId = loadedPlaylist.id;

					// No expanded playlist yet
					Playlist expandedPlaylist = null;

					// Extract the extra parameters
					int resId_Files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resId_Titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resId_Descriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resId_TypesOfTracks = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Check if canceled in the mean time
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, loadedPlaylist.id);

						return;
					} else {

						// If a playlist was loaded previously
						if (loadedPlaylist != null) {

							// Get the resources
							Resources resources = getResources();
							if (resources != null) {

								// Create the expander
								expander = new Playlist.PlaylistExpander(
										loadedPlaylist.id,
										loadedPlaylist.title);
								if (expander != null) {
									// Load the string arrays
									String[] files = resources
											.getStringArray(resId_Files);
									String[] titles = resources
											.getStringArray(resId_Titles);
									String[] descriptions = resources
											.getStringArray(resId_Descriptions);
									String[] typesOfTracks = resources
											.getStringArray(resId_TypesOfTracks);

									// The expander is built from id and title only, so the rest of
									// the metadata is copied over here.
									expander.author = loadedPlaylist.author;
									expander.location = loadedPlaylist.location;
									expander.description = loadedPlaylist.description;
									expander.artwork = loadedPlaylist.artwork;

									// Expand the playlist
									expandedPlaylist = expander.expand(files,
											titles, descriptions, typesOfTracks)
											.build();
								}
							}
						}
					}

					// Check if canceled during the expansion
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, loadedPlaylistId);
					} else {

						// Broadcast the result
						if (expandedPlaylist != null) {
							// Set before the save below, which moves the status on to SAVING and
							// then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Broadcast the expanded playlist
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// From here on, later SAVE and EXPAND intents work on the expanded
								// playlist.
								Audio593822_PlaylistManager
										.setLoadedPlaylist(expandedPlaylist);

								expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							// Save the playlist if asked to do so.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist,
										playlistFilename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the last LOAD or EXPAND stored. A null playlist leads to
				// ERROR_SAVING.
				Playlist playlistToSave = Audio593822_PlaylistManager
						.getLoadedPlaylist();
				String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				; // Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel takes
	 * effect while the worker is still busy instead of waiting in the queue behind earlier
	 * intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If asked to CANCEL, cancel!
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			// Set a flag
			cancelled = true;

			// Probably working... let's cancel it too.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Don't keep running.
			stopSelf();
		}
		// The CANCEL intent is queued here too and later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
