/*
 * Runs playlist loading, expanding and saving as queued work, one intent at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Every step
 * records its PlaylistStatus both in the status field and in a private SharedPreferences file, so
 * the static helpers can read progress from any Context without a service instance. A successful
 * load or expand stores its result in the static currentPlaylist, which later EXPAND and SAVE
 * intents then work on. A CANCEL intent takes effect in onStartCommand before the queue reaches
 * it, by setting the cancelled flag and cancelling the live loader or expander that the worker
 * checks after its step.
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

public class Audio593542_PlaylistManager extends IntentService
{
	/**
	 * Matched with equals in onHandleIntent; CANCEL is also caught earlier in onStartCommand on
	 * the main thread.
	 */
	private static final String LOAD_ACTION									= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION									= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION								= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.action.CANCEL";
	private static final String EXPAND_ACTION								= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.action.EXPAND";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
	 * this process get them.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST					= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST				= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST						= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST					= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_ERROR_BROADCAST				= "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.ERROR";

	/**
	 * MAX_AGE is a long in milliseconds and the RES_ID keys carry int ids of string-array
	 * resources; these keys lack the Audio593542 segment, so getPrefix does not cover them.
	 */
	public static final String STATUS_EXTRA_KEY								= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA_KEY							= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_EXTRA_KEY							= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA_KEY						= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA_KEY				= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String TITLES_RES_ID_EXTRA_KEY						= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA_KEY				= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA_KEY				= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID_EXTRA_KEY						= "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Key inside the preferences file named by getPrefix without its trailing dot.
	 */
	private static final String STATUS_PREF_KEY								= "STATUS";

	/**
	 * Static, so it outlives the service instance, which is destroyed once its queue is empty; the
	 * next instance's EXPAND or SAVE reads it.
	 */
	private static	Playlist			currentPlaylist						= null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus		status								= PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand and never cleared, so once set, every later LOAD
	 * with a filename and every EXPAND with a current playlist handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean				cancelled						= false;
	/**
	 * Holds the loader for saving as well as loading, which is why onDestroy checks the status
	 * before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader		loader					= null;
	private volatile Playlist.PlaylistExpander		expander				= null;
	private LocalBroadcastManager			broadcastManager				= null;

	public Audio593542_PlaylistManager()
	{
		super("Audio593542_PlaylistManager");
		
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the value setStatus persisted, giving UNKNOWN when the file or key is absent; valueOf
	 * throws IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retVal			= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs			= contextWrapper.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF_KEY))
			{
				retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}	
		}

		return retVal;
	}

	/**
	 * Goes through the preferences rather than the status field, so an Activity or any other
	 * ContextWrapper can call it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only when it loaded and is young enough; for example, with the one-day
	 * default of 86,400,000 ms and a timestamp 25 hours before now, age is 90,000,000, so the
	 * status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist retVal = null;

		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so age is measured from when the request started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it (LOADING).
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A max age of zero or less accepts any age; otherwise a negative age, meaning
					// a timestamp later than now, also counts as stale.
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs))
					{
						retVal		=	loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(retVal);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Not broadcast as an error; onHandleIntent sends PLAYLIST_NOT_LOADED carrying
				// this status, as it does for STALE and ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retVal;
	}

	/**
	 * Success returns early, so the tail is reached only for a null playlist, a null or empty
	 * filename, or an IOException; each ends in ERROR_SAVING plus an error broadcast, which omits
	 * the filename extra when it is null.
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String destFilename)
	{
		if (   playlistToBeSaved != null
			&& destFilename != null && !"".equals(destFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field here makes onDestroy leave it alone, because the status
			// is SAVING while the save runs.
			loader = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, destFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(destFilename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(destFilename, null);
	}
	
	/**
	 * Shared start of the action and broadcast names, not of the extra keys.
	 */
	public static String getPrefix()
	{
		return "com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without this
	 * extra defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio593542_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		intent.putExtra(MAX_AGE_EXTRA_KEY, (long)0);

		return intent;
	}

	/**
	 * commit writes synchronously, so a loadStatus call made after this returns sees the new
	 * value; the blocking write happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(STATUS_PREF_KEY, status);
	}

	private void broadcastSaved(String playlistFilename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA_KEY, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs	= getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor	= prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field at send time, so each caller sets the status before calling this.
	 */
	private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA_KEY, status.name());
		if (playlistFileName != null)
		{
			intent.putExtra(FILENAME_EXTRA_KEY, playlistFileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled here, so a save still running when the
		// service is destroyed carries on.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				// Set before the filename is checked, so a missing filename briefly shows LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename			= intent.getStringExtra(FILENAME_EXTRA_KEY);
				// One day, 86,400,000 ms, when the extra is absent.
				long maxAge						= intent.getLongExtra(MAX_AGE_EXTRA_KEY, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Any of the three cancellation signals overrides the FRESH or STALE status
					// loadPlaylist set and reports CANCELLED_LOADING instead.
					if (   !cancelled
						&& !(loader != null && loader.isCancelled())
						&& !(expander != null && expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(PLAYLIST_LOADED_BROADCAST);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success, so a stale, missing or failed load
								// keeps the previous playlist.
								currentPlaylist = playlist;
								intent2.putExtra(FILENAME_EXTRA_KEY, playlistFilename);
								intent2.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						}
						else
						{
							// Also covers a load that failed without throwing, in which case the
							// status extra still reads LOADING.
							Intent intent2 = new Intent();
							intent2.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(STATUS_EXTRA_KEY, status.name());
							intent2.putExtra(FILENAME_EXTRA_KEY, playlistFilename);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);						
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId					= 0;
				int titlesResId					= 0;
				int descriptionsResId			= 0;
				int trackTypesResId				= 0;
				String saveFilename				= null;
				boolean save					= false;

				// Snapshot of the static field, so the rest of the branch works on one playlist
				// even if the field changes meanwhile.
				Playlist playlistToBeExpanded	= currentPlaylist;
				Playlist expandedPlaylist		= null;
				// Captured before expanding so the error broadcasts can name the source playlist.
				String playlistId				= playlistToBeExpanded != null ? playlistToBeExpanded.id : null;
				if (playlistToBeExpanded != null)
				{
					filesResId			= intent.getIntExtra(FILES_RES_ID_EXTRA_KEY, 0);
					titlesResId			= intent.getIntExtra(TITLES_RES_ID_EXTRA_KEY, 0);
					descriptionsResId	= intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_KEY, 0);
					trackTypesResId		= intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_KEY, 0);
					saveFilename		= intent.getStringExtra(FILENAME_EXTRA_KEY);
					// A null filename passes this test when the boolean extra is true;
					// savePlaylist then rejects it with ERROR_SAVING.
					save				= !"".equals(saveFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
						return;
					}
					else
					{
						if (playlistToBeExpanded != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Kept in the field so onStartCommand can cancel it mid-expand; it
								// takes id and title here and the remaining metadata from the
								// source below.
								expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
								if (expander != null)
								{
									// Each id must name a string-array resource; an absent extra
									// stays 0, and getStringArray throws
									// Resources.NotFoundException for an id with no resource.
									String[] files				= resources.getStringArray(filesResId);
									String[] titles				= resources.getStringArray(titlesResId);
									String[] descriptions		= resources.getStringArray(descriptionsResId);
									String[] trackTypeStrings	= resources.getStringArray(trackTypesResId);

									expander.description		= playlistToBeExpanded.description;
									expander.category			= playlistToBeExpanded.category;
									expander.author				= playlistToBeExpanded.author;
									expander.artwork			= playlistToBeExpanded.artwork;
									expandedPlaylist			= expander.expand(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					}

					// After expanding, only the expander's own flag is read; onStartCommand sets
					// it along with cancelled whenever an expander exists.
					if (!(expander != null && expander.isCancelled()))
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Order matters: listeners see EXPANDED and the new currentPlaylist
							// before any SAVING or SAVED from the optional save.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(PLAYLIST_EXPANDED_BROADCAST);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intent2.putExtra(PLAYLIST_ID_EXTRA_KEY, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intent2);
							}
							if (save)
							{
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist, so the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, saveFilename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, so a CANCEL takes effect while the
	 * worker is busy; the intent still goes to super and is queued, then ignored in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Ending the service leads to onDestroy, which repeats the cancellation checks for
				// the loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
