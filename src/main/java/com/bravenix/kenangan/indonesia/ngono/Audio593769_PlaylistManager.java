/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isBusySaving helpers. A loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE intents read, so EXPAND only has
 * work to do after a LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, setting flags that the worker checks around its load and expand steps.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593769_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.bravenix.kenangan.indonesia.ngono";
	
	/**
	 * Prefix shared by every action string; getActionPrefix exposes it so other code can match
	 * these actions.
	 */
	private static final String ACTION_BASE = 
			PACKAGE_NAME + "." + "Audio593769" + ".PlaylistManager.";

	private static final String BROADCAST_BASE = 
			PACKAGE_NAME + "." + "Audio593769" + ".PlaylistManager.broadcast.";
	
	private static final String PREFS_NAME =
			PACKAGE_NAME + ".Audio593769.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_BASE + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_BASE + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_BASE + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = 
			BROADCAST_BASE + "ERROR";
	
	private static final String EXTRA_BASE = 
			PACKAGE_NAME + "." + "PlaylistManager." + "extra.";
	
	private static final String EXTRA_FILENAME =
			EXTRA_BASE + "FILENAME";
	
	/**
	 * When this extra is absent, LOAD uses one day; createLoadIntent sets 0, which turns the age
	 * check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = 
			EXTRA_BASE + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_BASE + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_BASE + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_BASE + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_BASE + "PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS =
			EXTRA_BASE + "STATUS";
	
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; setStatus keeps it equal to the "STATUS"
	 * preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, so once a CANCEL arrives every later LOAD and EXPAND handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance; written by setCurrentPlaylist and by the loaded
	 * and expanded broadcasts.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Replaced by each load and each save, so a CANCEL reaches whichever loader ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	public Audio593769_PlaylistManager() {
		super("Audio593769_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so the save is not flagged
		// cancelled; a pending or running expander is cancelled in every status.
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
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
        if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				// A null filename gives an error broadcast without a filename extra, while "" is
				// still attached because only null is skipped.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// send broadcast to UI with playlist id or notify failure
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null playlist leaves the status at STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing; the receiver gets that status name.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this expand on one playlist even though
				// broadcastPlaylistExpanded reassigns the static field.
				final Playlist currentPlaylist =
						Audio593769_PlaylistManager.currentPlaylist; // local copy of the shared playlist
				if (currentPlaylist != null) {
					final String currentPlaylistId =
							currentPlaylist.id;
					final int filesResId =
							workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							workIntent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding =
							"".equals(filename) ? false : workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a CANCEL that came first skips the
					// expand entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander only receives id and title in its constructor, so
								// the other header fields are copied across by hand.
								expander.dateAddedLocal = currentPlaylist.dateAddedLocal;
								expander.artwork = currentPlaylist.artwork;
								expander.title = currentPlaylist.title;
								expander.timestamp = currentPlaylist.timestamp;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again after expanding, since CANCEL may arrive while expand runs; a
					// cancelled expander outranks any result it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							// Order: status EXPANDED, AudioService notified, broadcast (which also
							// replaces the static playlist), then the optional save, which moves
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);		
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}				
					}
				} else {
					// Without a current playlist there is no id to report, so the error carries
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist is passed through and savePlaylist answers with
				// ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
        }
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

	/**
	 * Needs a non-null playlist and a non-empty filename; the playlist is wrapped in a fresh
	 * loader that writes it through this context, and an IOException ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	        	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads from preferences rather than the field, so callers see the latest status even with no
	 * running service; a missing key gives UNKNOWN, and a stored name with no matching constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

			}
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus right after this call already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}

	private void saveStatusToPrefs(String prefName, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, value.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * EXPANDING also counts as loading, since the expanded playlist is not ready until it ends.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as busy saving, as an expand may go on to save when saveAfterExpanding
	 * is set.
	 */
	static boolean isBusySaving(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;		
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(
				ACTION_LOAD, null,
				context, Audio593769_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so any file that reads without error ends
		// as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is published before the broadcast, so a receiver calling
		// getCurrentPlaylist gets this playlist.
		Audio593769_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);	
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio593769_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);	
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);	
	}

	/**
	 * The playlist parameter carries an id; each extra is added only when non-null, while the
	 * current status is always attached.
	 */
	private void broadcastError(String filename, String playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist);
		}
		broadcastManager.sendBroadcast(intent);	
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0) {
						// Example: with maxAgeMillis 86,400,000 (one day) and a timestamp two days
						// back, age is 172,800,000, above the limit, so STALE and null; a
						// timestamp in the future gives a negative age and is also STALE.
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
