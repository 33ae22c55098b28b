/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * getStatus, isLoading and similar helpers can read progress from any context. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which expand reads and save writes out,
 * so those two need a prior load or setCurrentPlaylist. Cancel is handled in onStartCommand on the
 * main thread so it can reach a job that is already running.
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

public class Audio593773_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
	/**
	 * Not public; createLoadIntent sets it to 0, while load intents without it fall back to the
	 * one-day default in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_PREF_KEY = "STATUS";
	/**
	 * Static so it outlives each service instance; callers share it through getCurrentPlaylist and
	 * setCurrentPlaylist, and it is replaced after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same holds for the volatile fields below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Audio593773_PlaylistManager()
	{
		super("Audio593773_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileUri)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio593773_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileUri);
		// A max age of 0 makes loadPlaylist accept the saved file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileUri, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from the start of the load.
				// A saved timestamp later than this gives a negative age, which counts as stale
				// unless the max age is non-positive. Example: with a max age of 86400000 and a
				// file saved 90000000 ms earlier, the age exceeds the limit and the status becomes
				// STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileUri);
				// A cancelled or failed loader that threw nothing leaves the status unchanged,
				// which is LOADING when called from onHandleIntent, and the method returns null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A non-positive max age accepts a saved playlist of any age
					if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before onHandleIntent checks for
						// cancellation and stores currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX without its trailing dot, matching the
		// name used by saveStatusPreference.
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.subSequence(0, ACTION_PREFIX.length()-1).toString(), MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF_KEY))
		{
			String value = preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			// Stored values are enum names written by saveStatusPreference, so valueOf maps them
			// back to the constant.
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileUri)
	{
		// A null playlist or a null or empty file name reports ERROR_SAVING through broadcastError
		// without touching storage.
		if (playlist == null || fileUri == null || "".equals(fileUri))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileUri, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving; onDestroy checks for SAVING so it does not
			// mark this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, fileUri);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileUri);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileUri, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and persists it with a synchronous commit, so a getStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPreference(STATUS_PREF_KEY, status);
	}

	private void broadcastPlaylistSaved(String fileUri)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileUri);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPreference(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.subSequence(0, ACTION_PREFIX.length()-1).toString(), MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileUri, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the only error detail, so callers set the failing status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileUri != null)
			intent.putExtra(EXTRA_FILENAME, fileUri);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// Expanding counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left alone so the file write can finish; only load and expand work is
		// cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String fileUri = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileUri == null || "".equals(fileUri))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileUri, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(fileUri, maxAgeMillis);
				// Cancellation takes priority over the result: even a loaded playlist is dropped
				// and CANCELLED_LOADING is reported, though the audio service may already have
				// received it in loadPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileUri, null);
				}
				else if (playlist == null)
				{
					// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING when the loader failed without throwing.
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(EXTRA_STATUS, status.name());
					bIntent.putExtra(EXTRA_FILENAME, fileUri);
					broadcaster.sendBroadcast(bIntent);
				}
				else if (playlist != null)
				{
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bIntent.putExtra(EXTRA_FILENAME, fileUri);
					bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(bIntent);
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				String playlistId = playlist.id;
				Playlist newPlaylist = null;
				// All four array ids must be supplied; an absent one is read as 0, which
				// getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileUri = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes this check, so a requested save then ends in
				// ERROR_SAVING inside savePlaylist.
				boolean save = !"".equals(fileUri) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] plFiles = res.getStringArray(filesResId);
							String[] plTitles = res.getStringArray(titlesResId);
							String[] plDescriptions = res.getStringArray(descriptionsResId);
							String[] plTrackTypes = res.getStringArray(trackTypesResId);

							// Carries the old playlist's shuffle and artwork settings over to the
							// expanded one.
							expander.loadedToShuffledLimit = playlist.loadedToShuffledLimit;
							expander.artLimit = playlist.artLimit;
							expander.artInterval = playlist.artInterval;
							expander.noArtFilenames = playlist.noArtFilenames;
							newPlaylist = expander.expand(plFiles, plTitles, plDescriptions, plTrackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is
					// replaced just below.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(bIntent);
					}
					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(newPlaylist, fileUri);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String fileUri = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileUri);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent may be busy on the worker. The
				// flag is read after a load finishes and before an expand starts, and the loader
				// and expander are told to stop directly.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent matches no action
		// for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
