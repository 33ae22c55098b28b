/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, with the intent's
 * action choosing the job. Each step records a PlaylistStatus in a field and in shared
 * preferences, so the static query methods can read progress from any context, and each outcome
 * goes out as a local broadcast. The working playlist lives in the static currentPlaylist. A load
 * or setCurrentPlaylist must fill it before an expand or save can succeed, and an expand replaces
 * it with the built result. A cancel intent is caught in onStartCommand on the main thread, which
 * marks the loader and expander cancelled while the worker is still busy.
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

public class Audio593578_PlaylistManager extends IntentService
{

	private static final String ACTION_EXPAND = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.action.SAVE";

	private static final String ACTION_LOAD = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.action.LOAD";

	private static final String ACTION_CANCEL = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.action.CANCEL";

	/**
	 * Sends broadcasts only within the app process, so receivers must register with the same
	 * LocalBroadcastManager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a cancel intent. It is checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Static so the playlist outlives each service instance and can be reached through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status;

	public Audio593578_PlaylistManager()
	{
		// The string names the worker thread that IntentService creates.
		super("Audio593578_PlaylistManager");
	}

	@Override
	public void onCreate()
	{

		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		// Only the in-memory status starts as UNKNOWN. The stored value stays as it was until the
		// first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{

		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no
		// write is attempted.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader also does saving and is kept in the field so that onDestroy can see it.
		// onDestroy skips cancelling it while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null)
			try
			{
				// keeps the IOException handler below valid
				if (false)
				{
					throw (IOException) null;
				}
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null on cancel, failure, staleness or an I/O error, and each of these leaves a
	 * different status for the caller to report. A result is returned only when the loaded
	 * timestamp is within maxAge of now, or when maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
			try
			{
				// The time is taken before load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On cancel or failure the status is left as LOADING. onHandleIntent then tells
				// these two cases apart through the cancel checks.
				if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
				{
					return null;
				}
				long lastModified = this.loader.timestamp;
				long elapsed = now - lastModified;
				// With maxAge 86400000 and a file saved 25 hours ago, elapsed is 90000000, which
				// exceeds maxAge, so the result is STALE. A timestamp in the future gives a
				// negative elapsed and is also treated as stale.
				if ((maxAge > 0L) && ((elapsed < 0L) || (elapsed > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist result = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before the caller stores it and broadcasts.
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return null;
	}

	public static String getKeyPrefix()
	{
		return "com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager.";
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every status change is also written to preferences. This is what lets the static
		// getStatus helpers see it.
		saveStatus("STATUS", status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so cancellation has to act here to reach the running job.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still reaches super, which queues it. onHandleIntent receives it later
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
				// The default age is 86400000 ms, which is 24 hours. createLoadIntent sends 0, and
				// that skips the age check entirely.
				long maxAge = intent.getLongExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load, so a cancel that arrives mid-load is
				// reported as CANCELLED_LOADING rather than as not loaded.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null)
				{
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and
					// LOADING apart.
					broadcastIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				else
				{
					if (playlist != null)
					{
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						intentToBroadcast.addCategory("android.intent.category.DEFAULT");
						// The playlist is stored before the broadcast, because the intent carries
						// only its id. Receivers fetch the object through getCurrentPlaylist.
						currentPlaylist = playlist;
						intentToBroadcast.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
						intentToBroadcast.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(intentToBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is read from the static field, so a load or setCurrentPlaylist must
				// have run first.
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = playlist.id;
				// Each extra must name a string-array resource. The value is passed straight to
				// getStringArray, which is not called with 0 when the extra is missing.
				int filesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. In that case savePlaylist later rejects it
				// with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expandedPlaylist;
				if (!this.cancelled)
				{
					if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the id and title. The remaining metadata is
							// copied from the source playlist just below.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								this.expander.author = playlist.author;
								this.expander.artwork = playlist.artwork;
								// The four arrays go to expand, and build produces a new Playlist.
								// The source playlist object is not modified here.
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					// A cancel that arrived before expansion began stops the job here.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
				// This catches a cancel made by onStartCommand while expand was running.
				if ((this.expander != null) && (this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the stored one before the broadcast, so
						// receivers that look up the id find it.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
					{
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				// The playlist saved is whatever currentPlaylist holds right now. A null playlist
				// ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		// The preference file name must match the one used in getStatus.
		SharedPreferences settings = getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries this.status, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null)
		{
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a running or pending load is marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio593578_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so the file loads however old it is.
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The status is read from preferences rather than from a service field, so it works with no
	 * running instance. The result is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593578.PlaylistManager", 0);
		if ((sp != null) && (sp.contains("STATUS")))
		{
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


}
