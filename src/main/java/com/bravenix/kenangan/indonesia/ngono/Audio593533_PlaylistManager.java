/*
 * An IntentService that loads, expands and saves one shared playlist, handling one intent at a
 * time on its worker thread. Each step writes a status code to memory and to shared preferences,
 * so other components can read it through the static query methods, and reports its outcome as a
 * local broadcast. LOAD reads a file through a PlaylistLoader and checks the file's age, and
 * EXPAND builds a new playlist from four string-array resources. Both store their result in a
 * static field that later EXPAND and SAVE intents read. CANCEL is handled in onStartCommand on the
 * main thread, which sets flags and cancels the helpers; the worker checks those flags after
 * loading or expanding.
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

public class Audio593533_PlaylistManager extends IntentService 
{
	/**
	 * Only the action constants are built from this prefix; the extra keys below use a different
	 * one, so receivers must use the same keys.
	 */
	private static final String PACKAGE_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager.";
	
    /**
     * In-memory copy of the persisted status. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread in onStartCommand and read by the worker thread. Nothing in this
     * class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for either a load or a save. onDestroy reads it to
     * decide whether to cancel.
     */
    private volatile Playlist.PlaylistLoader loader; // In case we need to cancel it while it is running.
    /**
     * Kept in a field so that a CANCEL arriving on the main thread can stop an expansion running
     * on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance. LOAD and EXPAND set it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

	public Audio593533_PlaylistManager() 
	{
		super("Audio593533_PlaylistManager");
	}
	
    /**
     * Returns UNKNOWN when no status has been stored yet. The stored text is passed to valueOf, so
     * it must be a PlaylistStatus constant name, as saveStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) 
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Mode 0 is MODE_PRIVATE. The preferences name must match the one used in saveStatus.
    	SharedPreferences prefs = context.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager", 0);
    	if (null != prefs && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getPackagePrefix()
    {
    	return PACKAGE_PREFIX;
    }
	
	/**
	 * Utility method to create a PlaylistManager Intent to load a playlist.
	 */
    static Intent createLoadIntent(Context context, String filename)
    {
		// An explicit intent, so it is delivered only to this service.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio593533_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Set the max age to 0: a loaded playlist is then ALWAYS considered fresh.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
    }
    
	/**
	 * Helper method to try to load the playlist. Returns null if not found, if it is stale,
	 * or if the loader was cancelled or failed.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns a playlist only when the load succeeds and the file is fresh. With the default
    	// one-day limit (86,400,000 ms), a file stamped two days earlier gives age 172,800,000 and
    	// is marked STALE, so null is returned. When the loader is cancelled or fails without an
    	// exception, the status is left as LOADING.
    	Playlist playlist = null;
    	// Stored in the field before loading starts, so that onStartCommand and onDestroy can
    	// cancel it mid-load.
    	loader = new Playlist.PlaylistLoader();
    	if (null == loader) {
    		return playlist;
    	}
    	try {
    		// The time is taken before the load, so the time spent loading does not count toward
    		// the file's age.
    		long loadTime = System.currentTimeMillis();
    		loader.load(this, filename);
    		if (loader.isCancelled() || loader.hasFailed()) {
    			return playlist;
    		}
    		// A negative age means the saved timestamp is later than now.
    		long age = loadTime - loader.timestamp;
    		// If maxAgeMillis is 0 then we always consider any playlist up to date.
    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    			// Playlist is stale, either too old or saved in the future.
    			setStatus(PlaylistStatus.STALE);
    		}
    		else {
    			playlist = loader.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService is told about the playlist before onHandleIntent stores it and
    			// sends the broadcast.
    			AudioService.onPlaylistLoaded(playlist);
    		}
    	} catch (FileNotFoundException e) {
    		// This catch must stay above the IOException catch, because FileNotFoundException is a
    		// subclass of IOException.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return playlist;
    }
    
    /**
     * Get the last loaded playlist.
     */
    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }
    
    /**
     * Sets the last loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
    	loadedPlaylist = playlist;
    }
    
    /**
     * These queries read the persisted status rather than the field, so they work from any
     * component even when this service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus testStatus = getStatus(context);
        return testStatus == PlaylistStatus.LOADING || 
        	   testStatus == PlaylistStatus.EXPANDING;    	
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus testStatus = getStatus(context);
        return testStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus testStatus = getStatus(context);
        return testStatus == PlaylistStatus.SAVING ||
        	   testStatus == PlaylistStatus.EXPANDING;    	
    }
    
    /**
     * Save the specified Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Sets the status before calling sendErrorBroadcast, because that method copies the
    	// current status into the broadcast.
    	if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
    	// SAVING is set before the saving loader exists, so onDestroy will not cancel the save.
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces any load-time loader, so from here on the field refers to the save.
    	loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }
    
    /**
     * Save the PlaylistStatus code.
     */
	private void setStatus(PlaylistStatus status) 
    {
    	// Updates the field first and then the stored copy. Both are written on the worker thread.
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) 
    {
		SharedPreferences prefs = getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager", 0);
		if (null == prefs) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) {
			return;
		}
    	editor.putString(key, status.name());
    	// commit() writes synchronously, so the new status can be read through getStatus as soon
    	// as setStatus returns.
    	editor.commit();
    }
    
    /**
     * Broadcast once the playlist has been saved.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
    	// LocalBroadcastManager delivers only to receivers registered in this process.
    	broadcastManager.sendBroadcast(intentBroadcast);    	
    }
    
	/**
	 * Broadcast if there's an error, if for example we've cancelled an expansion.
	 */
    private void sendErrorBroadcast(String playlistFilename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager.broadcast.ERROR");
    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Uses whatever status was set last, so every caller sets an error status before calling
    	// this.
    	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
    	
    	if (null != playlistFilename) {
    		intentBroadcast.putExtra(EXTRA_FILENAME, playlistFilename);
    	}
    	if (null != playlistId) {
    		intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}    	
    	broadcastManager.sendBroadcast(intentBroadcast);    	
    }
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() 
	{ 
    	// Terminate the loader if it is running, unless the playlist is being saved.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop the expander in the event it is running.
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy.
		if (null != intent) {
			String action = intent.getAction();
			// If cancelMe is true, we'll shut down. Otherwise we will finish processing.
			boolean cancelMe = ACTION_CANCEL.equals(action);
			if (cancelMe) {
				// Terminate the loader if it is running.
				cancelled = true;
		    	if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
				// Stop the expander in the event it is running.
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf() with no start ID stops the service even if other start requests are
				// still outstanding.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (null == intent) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day if the extra is missing. createLoadIntent passes 0, which
			// turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// An earlier cancelled expansion on this same instance also makes this load report
			// CANCELLED_LOADING.
			boolean expanding = null != expander && expander.isCancelled();
			boolean loading = (null != loader && loader.isCancelled());
			if (cancelled || loading || expanding) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			else if (null != playlist) {
				// Broadcast the fact we've completed this, in case an Activity is listening.
				if (null != playlist) {
			        Intent intentBroadcast = new Intent();
			        intentBroadcast.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	// The playlist is stored before the broadcast, so receivers that call
			    	// getLoadedPlaylist see the new playlist.
			    	setLoadedPlaylist(playlist);
			    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			    	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
			else {
		        Intent intentBroadcast = new Intent();
		        intentBroadcast.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
		    	// if the loader failed without throwing.
		    	String statusName = status.name();
		    	if (null != statusName) {
		        	intentBroadcast.putExtra(EXTRA_STATUS, statusName);	
		        }
		    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(intentBroadcast);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getLoadedPlaylist();
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = playlist.id;
			final Playlist newPlaylist;
			boolean saveAfterExpanding = false;
			// The IDs default to 0, and getStringArray(0) throws Resources.NotFoundException, so
			// all four resource IDs must be supplied.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename (null) still reads the flag. savePlaylist later rejects the null
			// with ERROR_SAVING.
			if (!"".equals(saveAsFilename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				newPlaylist = null;
				return;
			}
			else {
				Resources resources = getResources();
				if (null == resources) {
					newPlaylist = null;
				} else {			
					// Stored in the field before the arrays are read, so a cancel from the main
					// thread can reach it.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (null != expander) {
						String[] fileNames = resources.getStringArray(filesResId);
						String[] trackTitles = resources.getStringArray(titlesResId);
						String[] trackDescriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypeNames = resources.getStringArray(trackTypesResId);
						
						// Carry over the settings of the loaded playlist.
						expander.maxOfflineDaysAhead = playlist.maxOfflineDaysAhead;
						expander.lastAudioType = playlist.lastAudioType;
						expander.maxOfflineDaysBack = playlist.maxOfflineDaysBack;
						expander.startPadMillisecs = playlist.startPadMillisecs;
						
						// The four arrays are passed in this fixed order, and build() produces the
						// new playlist.
						newPlaylist = expander.expand(fileNames, 
	               							   trackTitles,
	               							   trackDescriptions,
	               							   trackTypeNames).build();
					}
					else {
						newPlaylist = null;
					}
				}
			}
			// A cancellation takes priority over any playlist the expander returned.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
			else if (null != newPlaylist) {
				// Order of steps: the status, then AudioService, then the stored playlist, then
				// the broadcast, then the optional save. The save moves the status on to SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				// Broadcast the expanded playlist.
				if (null != newPlaylist) {
			        Intent intentBroadcast = new Intent();
			        intentBroadcast.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	setLoadedPlaylist(newPlaylist);
			    	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    	broadcastManager.sendBroadcast(intentBroadcast);
				}
				if (saveAfterExpanding) {
		        	savePlaylist(newPlaylist, saveAsFilename);
				}
			}
			else {
				// Reached when getResources() returns null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			// With no playlist loaded, savePlaylist changes this to ERROR_SAVING and sends an
			// error broadcast.
			setStatus(PlaylistStatus.SAVING);
			// The playlist is saved by intent, in the background.
			Playlist playlist = getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	// Arguments for Intents and more.
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1L*1000L*60L*60L*24L; // 1 day
	
	/**
	 * The action strings are compared with equals() in onStartCommand and onHandleIntent, so
	 * senders must use these exact values.
	 */
	private static final String ACTION_LOAD                   = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND                 = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                   = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL                 = PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME                = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS       = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID            = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID             = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                  = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS";	
}
