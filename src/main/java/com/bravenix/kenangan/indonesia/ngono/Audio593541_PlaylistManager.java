/*
 * Runs playlist work on a background service thread: loading a stored playlist, expanding the
 * current playlist with tracks from resource string arrays, and saving a playlist to a file. Each
 * request arrives as an intent, and onHandleIntent dispatches on its action. Progress is recorded
 * as a status in shared preferences so the static query methods can read it from any context, and
 * outcomes are reported through local broadcasts. The last loaded or expanded playlist is held in
 * a static field shared with callers. Cancellation is taken in onStartCommand, which flags the
 * running loader or expander so the work in progress can stop early.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving internally stored 
 * playlists. Expanding adds the files, titles, descriptions and track types from
 * resource arrays to a playlist.
 */
public class Audio593541_PlaylistManager extends IntentService {
		
    private static final String ACTION_PREFIX = "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager";
	/**
	 * Status is kept in preferences named after the action prefix, so it outlives this service
	 * instance and getStatus can read it from any context.
	 */
	private static final String PREF_NAME = ACTION_PREFIX;
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Extras use this second prefix, so EXTRA_FILENAME and BROADCAST_EXTRA_FILENAME are the same
	 * key string and a receiver can read the filename with either.
	 */
	private static final String ACTION_PREFIX_SPECIAL = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager";
	
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    public static final String BROADCAST_EXTRA_STATUS = ACTION_PREFIX_SPECIAL + ".extra.STATUS";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = ACTION_PREFIX_SPECIAL + ".extra.PLAYLIST_ID";
    public static final String BROADCAST_EXTRA_FILENAME = ACTION_PREFIX_SPECIAL + ".extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = ACTION_PREFIX_SPECIAL + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = ACTION_PREFIX_SPECIAL + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_PREFIX_SPECIAL + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_PREFIX_SPECIAL + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = ACTION_PREFIX_SPECIAL + ".extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_PREFIX_SPECIAL + ".extra.SAVE_AFTER_EXPANDING";
    
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    
	/**
	 * Maximum age of a stored playlist in milliseconds; 0 turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_PREFIX_SPECIAL + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Static so the playlist survives between service instances and can be read or replaced
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while these are
	 * created and used on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Worker-thread copy of the status; each change is also written to preferences, which is what
	 * the static queries read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio593541_PlaylistManager() {
        super("Audio593541_PlaylistManager");
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status; if the preferences or the key are missing, the result is
	 * UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the prefix with a trailing dot, which begins every action and broadcast name
	 * declared above.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error is sent through this manager, so broadcasts stay within this app
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running, because savePlaylist puts its writer in
		// playlistLoader; otherwise a pending or running load is marked cancelled so it can stop.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) 
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) 
			playlistExpander.cancel();
		super.onDestroy();
	}

    /**
     * Creates an intent to load a playlist without a limit on its age.
     *
     * @param context the app context
     * @param filename a filename of the file to load
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, 
        		context, Audio593541_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would apply a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before any work starts, so isLoadingOrExpanding reports
            	// true while the load runs.
            	status = PlaylistStatus.LOADING;
            	putStatusPreference(PREF_KEY_STATUS, status);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day, used when
            	// the intent carries no max-age extra.
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                	status = PlaylistStatus.ERROR_LOADING; 
                	putStatusPreference(PREF_KEY_STATUS, status);
                	broadcastError(filename, null);                	
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                	// Cancellation wins over any result: a cancel from onStartCommand sets the
                	// cancelled flag or the loader or expander state, and then even a loaded
                	// playlist is dropped.
                	if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
                			|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    	status = PlaylistStatus.CANCELLED_LOADING; 
                    	putStatusPreference(PREF_KEY_STATUS, status);
                    	broadcastError(filename, null);                	
                	} else if (playlist != null) {
            			if (playlist != null) {
                    		Intent resultIntent = new Intent();
                    		resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The static current playlist is replaced only on a successful,
                    		// uncancelled load.
                    		currentPlaylist = playlist;
                    		resultIntent.putExtra(EXTRA_FILENAME, filename);
                    		resultIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcastManager.sendBroadcast(resultIntent);
                    	}
            		} else {
                		// Reached when loadPlaylist returned null. The status extra tells why:
                		// STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader
                		// reported failure without throwing.
                		Intent resultIntent = new Intent();
                		resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		resultIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                		resultIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(resultIntent);
            		}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	status = PlaylistStatus.EXPANDING;
            	putStatusPreference(PREF_KEY_STATUS, status);
        		// Expansion works on a snapshot of the current playlist; when there is none, the
        		// final else reports ERROR_EXPANDING without a filename or id.
        		Playlist unexpandedPlaylist = currentPlaylist;
        		Playlist expandedPlaylist = null;
            	if (unexpandedPlaylist != null) {
            		String playlistId = unexpandedPlaylist.id;
            		// All four resource ids must be supplied, because the default 0 names no
            		// resource and getStringArray throws for it.
            		int paramFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int paramTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int paramDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int paramTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving follows only when it is requested and the filename is not empty; a
            		// null filename passes this test and is then rejected by savePlaylist with
            		// ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(filename) 
            				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// A cancel that arrived before expansion started ends here and reports the
            		// playlist id.
            		if (cancelled) {
            			status = PlaylistStatus.CANCELLED_EXPANDING;
            			putStatusPreference(PREF_KEY_STATUS, status);
            			broadcastError(null, unexpandedPlaylist.id);
            			return;
            		} else if (unexpandedPlaylist != null) {
                		Resources r = getResources();
                		if (r != null) {
                			// The expander takes its id and title from the playlist, and the next
                			// steps copy location, artwork, description and category, so the
                			// expanded playlist keeps them.
                			playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                			if (playlistExpander != null) {
                        		String[] tracks = r.getStringArray(paramFilesResId);
                        		String[] titles = r.getStringArray(paramTitlesResId);
                        		String[] descriptions = r.getStringArray(paramDescriptionsResId);
                        		String[] trackTypes = r.getStringArray(paramTrackTypesResId);
                        		playlistExpander.location = unexpandedPlaylist.location; 
                        		playlistExpander.artwork = unexpandedPlaylist.artwork; 
                        		playlistExpander.description = unexpandedPlaylist.description; 
                        		playlistExpander.category = unexpandedPlaylist.category; 
                				expandedPlaylist = playlistExpander.expand(tracks, titles, descriptions, trackTypes).build();
                			}
                		}
            		}
            		// Cancellation is checked after expand returns, so a cancel during expansion
            		// discards its result.
            		if (playlistExpander != null && playlistExpander.isCancelled()) {
            			status = PlaylistStatus.CANCELLED_EXPANDING;
            			putStatusPreference(PREF_KEY_STATUS, status);
            			broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
            			status = PlaylistStatus.EXPANDED;
            			putStatusPreference(PREF_KEY_STATUS, status);
                    	// AudioService is notified with the expanded playlist before
                    	// currentPlaylist is replaced by it.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
            			if (expandedPlaylist != null) {
                    		Intent resultIntent = new Intent();
                    		resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		currentPlaylist = expandedPlaylist;
                    		resultIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    		broadcastManager.sendBroadcast(resultIntent);
                    	}
            			// When a save follows, savePlaylist sets the final status to SAVED or
            			// ERROR_SAVING and sends its own broadcast after the expanded broadcast
            			// has gone out.
            			if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        	// continued in savePlaylist()
                        	return;
            			}
            		} else {
            			status = PlaylistStatus.ERROR_EXPANDING; 
            			putStatusPreference(PREF_KEY_STATUS, status);
            			broadcastError(null, playlistId);
            		}
            	} else {
        			status = PlaylistStatus.ERROR_EXPANDING; 
        			putStatusPreference(PREF_KEY_STATUS, status);
        			broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current when this intent is handled; if there is
            	// none, savePlaylist reports ERROR_SAVING.
            	status = PlaylistStatus.SAVING; 
            	putStatusPreference(PREF_KEY_STATUS, status);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            	// continued in savePlaylist()
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// this is done by onStartCommand()
        	}
        }
	}
	
    /**
     * Writes the playlist through a new PlaylistLoader wrapping it, which also makes
     * playlistLoader the writer that onDestroy leaves alone while the status is SAVING. A null
     * playlist, or a null or empty filename, skips writing and reports ERROR_SAVING, and an
     * IOException during writing does the same.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean save = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            status = PlaylistStatus.SAVING; 
            putStatusPreference(PREF_KEY_STATUS, status);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            save = (playlistLoader != null);
		}
		if (save) {
        	try {
            	playlistLoader.save(this, filename);
            	status = PlaylistStatus.SAVED; 
            	putStatusPreference(PREF_KEY_STATUS, status);
            	broadcastPlaylistSaved(filename);
        	} catch (IOException e) {
    			e.printStackTrace();
            	status = PlaylistStatus.ERROR_SAVING; 
            	putStatusPreference(PREF_KEY_STATUS, status);
            	broadcastError(filename, null);            	
    		}
		} else {
        	status = PlaylistStatus.ERROR_SAVING; 
        	putStatusPreference(PREF_KEY_STATUS, status);
        	broadcastError(filename, null);            	
		}
    }
    
    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that follows
     * each call, and a receiver that calls getStatus sees it.
     */
    private void putStatusPreference(String tag, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putString(tag, status.name());
				e.commit();
			}
		}
    }
    
    /**
     * Returns the file's playlist only if the load was neither cancelled nor failed and, when
     * maxAgeMillisecs is above 0, the stored timestamp is neither older than that limit nor in the
     * future. Example: with a limit of 86,400,000 and a file saved two days earlier, the age is
     * 172,800,000, so the status becomes STALE and the result is null. On success the status
     * becomes FRESH and AudioService is given the playlist. A missing file gives NOT_FOUND, and
     * other I/O errors give ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	        try {
	        	// The time is taken before loading, so the age is measured from when the load
	        	// started.
	        	long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		    		long ageMilliSecs = now - playlistLoader.timestamp;
		    		if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
				    	status = PlaylistStatus.STALE;
				    	putStatusPreference(PREF_KEY_STATUS, status);
		    		} else {
			    		playlist = playlistLoader.getPlaylist(this);
			        	status = PlaylistStatus.FRESH;
			        	putStatusPreference(PREF_KEY_STATUS, status);
			        	AudioService.onPlaylistLoaded(playlist);
		    		}
	    		}
	    	} catch (FileNotFoundException e) {
		    	status = PlaylistStatus.NOT_FOUND;
		    	putStatusPreference(PREF_KEY_STATUS, status);
	    	} catch (IOException e) {
	    		e.printStackTrace();
		    	status = PlaylistStatus.ERROR_LOADING;
		    	putStatusPreference(PREF_KEY_STATUS, status);
			}
        }
        return playlist;
    }
    
    /**
     * Every error broadcast carries the current status name, which tells errors apart from
     * cancellations; the filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) resultIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(resultIntent);    	
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
    }
    
    /* Invoked when a service has been started.
     * Handles only the cancel action, which will cause this
     * service to be stopped when the current action is processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService queues intents and handles them one at a time on its worker thread, so a
    	// cancel handled in onHandleIntent would wait behind the work it should stop. Here, on the
    	// main thread, it flags the running loader and expander at once and stops the service.
    	if (intent != null) {
        	String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (playlistExpander != null) playlistExpander.cancel();
        		stopSelf();
    		}
    	}
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
