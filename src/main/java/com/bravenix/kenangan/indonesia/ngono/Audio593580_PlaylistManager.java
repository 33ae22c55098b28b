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
 * Service that provides processing of playlists in the background.
 * Playlists can be loaded from a file, expanded with the tracks
 * given in resource arrays, and saved to a file.
 */
public class Audio593580_PlaylistManager extends IntentService
{	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.";
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	public Audio593580_PlaylistManager()
	{
		super("Audio593580_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		// Only builds the intent. The caller still has to start the service with it.
		final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.action.LOAD", null, context, Audio593580_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
		// 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * For the current playlist to be held in a central place.
	 * @param playlist
	 *   the playlist to be made current.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the current playlist.
	 * @return a playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist file and optionally verifies that it is no older than allowed.
	 * @param fileName
	 *   the name of the playlist file.
	 * @param maxAgeMillisecs
	 *   the maximum age in milliseconds for which the file may be loaded. Specify
	 *   0 in order to not do this verification.
	 * @return a playlist; <code>null</code> when unable to load playlist.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// A failed or cancelled load returns null and leaves the status as the caller set
				// it.
				if (!this.loader.isCancelled() &&
					!this.loader.hasFailed())
				{
					final long fileAge = now - this.loader.timestamp;
					// A negative age (modification time in the future) counts as stale unless the
					// check is off. Example: limit 86,400,000, modified 2 h ago, age 7,200,000
					// gives FRESH.
					if (maxAgeMillisecs <= 0 ||
						(fileAge >= 0 && fileAge <= maxAgeMillisecs))
					{
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Called only for a fresh playlist, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Retrieves the current status from the shared preferences instance.
	 * @param context
	 *   the context in which the service is running. Must not be <code>null</code>.
	 * @return the status. Never <code>null</code>.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null &&
			preferences.contains("STATUS"))
		{
			// Only names written by setStatus are expected here. Enum valueOf throws for any other
			// string.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Saves the playlist to the file with the given name. Can only be called
	 * with appropriate parameters values. Reports an error otherwise.
	 * @param playlist
	 *   the playlist to be saved.
	 * @param fileName
	 *   the target file name for the file to be written.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String fileName)
	{
		// A null or empty file name, or no playlist, skips writing and falls through to
		// ERROR_SAVING.
		if (playlist != null &&
			fileName != null &&
			"".equals(fileName) == false)
		{
			this.setStatus(PlaylistStatus.SAVING);
			// The same field holds the loader for saving, so onDestroy checks the SAVING status
			// before cancelling it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments or after an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	/**
	 * Saves the given status in the local field and in the shared preferences.
	 * @param playlistStatus
	 *   the new playlist status. Must be one of the enum's values.
	 */
	private void setStatus(final PlaylistStatus playlistStatus)
	{
		// The field feeds the STATUS extra of broadcasts. The preferences let the static is...
		// methods read the status from other components.
		this.status = playlistStatus;
		this.storeStatus("STATUS", playlistStatus);
	}

	/**
     * Creates and broadcasts an intent for the PLAYLIST_SAVED action.
     *
	 * @param fileName
	 *   the name of the file the playlist was saved to.
     */
	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
		// A local broadcast, delivered only to receivers in this process.
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
     * Creates and broadcasts an intent for the ERROR action.
     *
	 * @param fileName
	 *   the name of the file with which the operation was called.
	 * @param playlistId
	 *   the ID of the playlist with which the operation was called.
     */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, so callers set the status before calling this.
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
		{
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Convenience method that tests whether the given
	 * context expands a playlist at this time.
	 * @param context
	 *   the context in which the service is running.
	 * @return <code>true</code> when the service is expanding;
	 *         <code>false</code> otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// Reads the stored status, so it reflects the last value written even after the service
		// has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that tests whether the given
	 * context loads or expands a playlist at this time.
	 * @param context
	 *   the context in which the service is running.
	 * @return <code>true</code> when the service is loading
	 *         or expanding; <code>false</code> otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Convenience method that tests whether the given
	 * context saves or expands a playlist at this time.
	 * @param context
	 *   the context in which the service is running.
	 * @return <code>true</code> when the service is saving
	 *         or expanding; <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Saves the given status in a SharedPreferences instance.
	 * @param key
	 *   the key to be used.
	 * @param playlistStatus
	 *   the status to be saved.
	 */
	private void storeStatus(final String key, final PlaylistStatus playlistStatus)
	{
		final SharedPreferences preferences = this.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously. It runs on the worker thread for every status
				// change made in onHandleIntent.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because every broadcast from onHandleIntent depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is not interrupted. Only a load that is still running or pending is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isRunning() || this.loader.isPending()))
		{
			// mark a running load as cancelled
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null &&
			(this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				// Stored first, so isLoadingOrExpanding is true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
						"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
				final long maxFileAgeInMilliSecs = intent.getLongExtra(
						"com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				if (fileName != null &&
					"".equals(fileName) == false)
				{
					final Playlist playlist = this.loadPlaylist(fileName, maxFileAgeInMilliSecs);
					// Cancellation wins over a loaded playlist. The result is discarded and
					// currentPlaylist is left as it was.
					if (this.cancelled ||
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The status tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING after a loader failure without an exception.
						notLoadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// The file name was missing or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// All four IDs must name string array resources. 0 is the value used when an
					// extra is absent.
					final int filesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
					// A null file name passes this test too. savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) == false &&
													   intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					// The cancel flag stays set for this instance, so every later EXPAND on it
					// ends here.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander is built from the id and title only, so the
								// remaining header fields are copied over by hand.
								this.expander.description = playlist.description;
								this.expander.info = playlist.info;
								this.expander.author = playlist.author;
								this.expander.location = playlist.location;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast. The status moves on to SAVING and
							// then SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist,
								  intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME"));
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// we don't do anything here - the preparation for cancellation is
				// handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a cancel request is handled here, before the intent is queued
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// onStartCommand runs at once on the main thread, while intents wait behind the
				// running onHandleIntent. This is how CANCEL reaches a job in progress.
				this.cancelled = true;
				if (this.loader != null)
				{
					// mark a running load as cancelled
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Stops the service once the running job returns. onDestroy then cancels any
				// loader or expander still active.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
