/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every status change is also written to shared preferences, so
 * other components can poll it through readStatus and the is* helpers. Load reads a file through
 * Playlist.PlaylistLoader, applies a maximum age and, on success, stores the result in the static
 * currentPlaylist. Expand builds a new playlist from currentPlaylist plus four string-array
 * resources, and save writes currentPlaylist, so a successful load or expand (or a
 * setCurrentPlaylist call) must come first. Cancel requests are handled in onStartCommand, on the
 * calling thread, while a queued job may still be running.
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

public class Audio593753_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status set by setStatus; volatile because the worker thread
	 * writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so the same field may hold a saving loader; onDestroy
	 * checks status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and not cleared afterwards, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it outlives this service instance and is shared by later expand and save jobs and
	 * by getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	public Audio593753_PlaylistManager() {
		super("Audio593753_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is not marked cancelled, so destroying the service does not
		// interrupt a save.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				if (filename != null && !EMPTY.equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Any of the three cancel signals overrides the FRESH or STALE status that
					// loadPlaylist may already have set.
					if (cancelled
							|| (loader != null && loader
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String) null);
					} else {
						// A null result means the file was stale, missing or unreadable; if the
						// loader failed, loadPlaylist returns without changing status, so the
						// broadcast carries LOADING.
						if (newPlaylist != null) {
							broadcastPlaylistLoaded(filename, newPlaylist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String basePlaylistId = null;
				
				// Read once into a local so a setCurrentPlaylist call during expansion cannot
				// change which playlist is expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					basePlaylistId = oldPlaylist.id;
					
					// All four ids are required; an absent extra yields 0, and getStringArray
					// throws Resources.NotFoundException for it, which nothing here catches.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saving can be requested with no
					// name; savePlaylist then sets ERROR_SAVING and sends an error broadcast.
					final boolean saveAfterExpanding = !EMPTY
							.equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basePlaylistId);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										oldPlaylist.id,
										oldPlaylist.title);
								if (expander != null) {
									final String[] fileList = resources
											.getStringArray(filesResId);
									final String[] titleList = resources
											.getStringArray(titlesResId);
									final String[] descriptionList = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypeList = resources
											.getStringArray(trackTypesResId);
									// Id and title reach the new playlist through the constructor;
									// the remaining metadata is copied from the old playlist here.
									expander.author = oldPlaylist.author;
									expander.version = oldPlaylist.version;
									expander.description = oldPlaylist.description;
									expander.comment = oldPlaylist.comment;
									playlist = expander.expand(fileList,
											titleList,
											descriptionList,
											trackTypeList).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the broadcast then replaces currentPlaylist
						// before receivers are notified.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This local hides the static field of the same name.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when it was read and is fresh enough, setting status to FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. On cancel or failure it returns null and leaves status
	 * unchanged.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist data = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from when the load started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				final long ageOfPlaylist = currentTimeMillis - loader.timestamp;
				// load only if either max age hasn't been reached or no one cares about max age (max age <= 0)
				if (!(maxAgeMillisecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs))) {
					data = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(data);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return data;
	}

	/**
	 * Reaches SAVED and a saved broadcast only on success. A null playlist, a null or empty
	 * filename, or an IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist newPlaylist,
			final String filename) {
		if (newPlaylist != null && filename != null && !EMPTY.equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}

	/**
	 * Keeps the in-memory and persisted status in step; readStatus only ever sees the persisted
	 * copy.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		// The preferences name and the "STATUS" key must match those used by readStatus.
		SharedPreferences prefs = getSharedPreferences(
				"com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is readable by the time setStatus
				// returns.
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(final String filename, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// the new playlist.
			Audio593753_PlaylistManager.setCurrentPlaylist(newPlaylist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					newPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio593753_PlaylistManager.setCurrentPlaylist(newPlaylist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					newPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; filename and playlist id are added only when they are
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private static final String EMPTY = "";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Uses a maximum age of 0, so the loaded playlist is used however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audio593753_PlaylistManager.ACTION_LOAD, null, context,
				Audio593753_PlaylistManager.class);
		intent.putExtra(Audio593753_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(Audio593753_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name; saveStatus writes only name() values.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * True while a load or expansion is recorded as in progress, based on the last persisted
	 * status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
