/*
 * Runs playlist load, expand and save requests as queued intents on a background worker and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a longer playlist from
 * string-array resources and may then save it, and SAVE writes the shared current playlist. CANCEL
 * is caught in onStartCommand, which runs before the intent is queued, so it can flag and cancel
 * work already in progress. Every status change is also committed to shared preferences so the
 * static query methods can read it from any context.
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

public class Audio593816_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status set; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load or save and kept in a field so onStartCommand and onDestroy can
	 * cancel whichever loader is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; once set, later LOAD and EXPAND requests handled by this instance
	 * report cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Static so it outlives service instances; set after a successful load or expand and read by
	 * EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Prefix of every incoming action and outgoing broadcast action; receivers must match the full
	 * string exactly.
	 */
	public static String getActionPrefix() {
		return "com.bravenix.kenangan.indonesia.ngono.Audio593816.PlaylistManager.";
	}

	public Audio593816_PlaylistManager() {

		super("Audio593816_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio593816_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * These checks read the persisted status rather than the instance field, so they work without
	 * a running service and show the last committed state even if the service stopped mid-task.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the shared playlist directly, with no status change or broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, since every branch there ends in a broadcast.
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a write in progress is left to finish;
		// otherwise cancellation is done by setting the loader's state directly.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isRunning() ||  this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String id;
		if (intent == null) {
			return;
		}
		
		action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// Set before reading so status queries report LOADING while the file is read.
			this.setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
			// A missing or empty filename fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);

				this.broadcastError(filename, null);
			} else {
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// The result is discarded if a CANCEL arrived or either worker was cancelled, even
				// when the file loaded; a CANCEL during load() therefore yields CANCELLED_LOADING
				// and an ERROR broadcast rather than PLAYLIST_LOADED.
				if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
					// A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING, or a loader that
					// failed without throwing, which leaves the status at LOADING; the status name
					// lets receivers tell these apart.
					if (playlist == null) {
						intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
						this.localBroadcaster.sendBroadcast(intent);
					} else {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intent.addCategory("android.intent.category.DEFAULT");
							// Published before the broadcast so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.localBroadcaster.sendBroadcast(intent);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);

					this.broadcastError(filename, null);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// EXPAND always works on the shared current playlist, not on a playlist named in the
			// intent.
			Playlist original = currentPlaylist;
			Playlist expanded = null;
			if (original == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			} else {
				String playlistId = original.id;
				int filesResourceId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				boolean doSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					expanded = null;
					this.broadcastError(null, original.id);
					return;
				} else {
					if (original == null) {
						expanded = null;
					} else {
						Resources resources = this.getResources();
						if (resources == null) {
							expanded = null;
						} else {
							// The expander is kept in the field so CANCEL can stop it; the
							// playback fields copied below make the expanded playlist resume at
							// the same track, position and modes.
							this.expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (this.expander == null) {
								expanded = null;
							} else {
								// The four arrays are read as parallel lists and passed to expand
								// in this order.
								files = resources.getStringArray(filesResourceId);
								titles = resources.getStringArray(titlesResourceId);
								descriptions = resources.getStringArray(descriptionsResourceId);
								trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.setCurrentIndex(original.getCurrentIndex());
								expander.shuffleMode = original.shuffleMode;
								expander.currentPosition = original.currentPosition;
								expander.repeatMode = original.repeatMode;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Checked before the result so a cancelled expand never replaces the current
				// playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// Called with the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							intent = new Intent();
							intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent.addCategory("android.intent.category.DEFAULT");
							// Replaced just before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expanded;
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.localBroadcaster.sendBroadcast(intent);
						}

						// The save runs after PLAYLIST_EXPANDED is sent, so receivers see that
						// broadcast before PLAYLIST_SAVED or ERROR.
						if (doSaveAfterExpanding) {
							this.savePlaylist(expanded, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			}
		} else {
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				id = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, id);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent is delivered, ahead of queued work;
			// the CANCEL intent still goes to super and later reaches onHandleIntent, which does
			// nothing with it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist playlist = null;
		// A fresh loader per load; the local copy is used from here on because the field can be
		// replaced by a later save.
		this.loader = new Playlist.PlaylistLoader();

		Playlist.PlaylistLoader loader = this.loader;
		if (loader != null) {
			try {
				// The time is taken before reading, so the read time does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// With the default one-day limit of 86,400,000 ms, a timestamp 25 hours old
					// gives an age of 90,000,000 and is STALE; a timestamp in the future gives a
					// negative age and is stale too; a limit of 0 never marks a playlist stale.
					if (maxPlaylistAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxPlaylistAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a missing or empty filename skips straight to ERROR_SAVING and its
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a writer; onDestroy does not cancel it while the status
			// is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593816.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Keeps the field and the stored value in step; broadcasts read the field, other components
	 * read the stored value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593816.PlaylistManager", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are attached only when given; the status name tells receivers which
	 * failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		this.localBroadcaster.sendBroadcast(intent);
	}
}
