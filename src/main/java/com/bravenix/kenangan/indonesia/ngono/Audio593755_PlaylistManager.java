package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves a playlist in local storage.
 * 
 * This class is an Android Intent Service.
 * 
 * The service saves its current status in "SharedPreferences",
 * so that callers can tell whether a load, expand or save operation 
 * is in progress or has completed, and reports its results 
 * through local broadcasts. 
 * */
public class Audio593755_PlaylistManager extends IntentService {
	// Constants
	/** The specific broadcast signals. */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED", 
			ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED", 
			ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
			ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** The type of intent actions to which this service will respond */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD",
			ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND",
			ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE",
			ACTION_CANCEL_TASKS = getActionPrefix() + "action.CANCEL";
	
	/** The prefix of the Intent extra key names */
	private static final String PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.";
	
	/** The Intent extra information */
	private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "FILENAME",
			EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "FILES_RES_ID",
			EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = PLAYLIST_MANAGER_INTENT_EXTRA_KEY_PREFIX + "STATUS";
	
	/**
	 * Preferences file and key for the shared status; readStatus() reads the same pair from any
	 * ContextWrapper, so status is visible outside this service.
	 */
	private static final String PLAYLIST_STATUS_PREF_FILENAME = "com.bravenix.kenangan.indonesia.ngono.Audio593755.PlaylistManager", 
			PLAYLIST_STATUS_PREF_STATUS = "STATUS";
	
	// Main Fields
	/** The status of the loading, expanding and saving operation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The loader (and saver) of the playlist file. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** The expander. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Set when a "cancel" Intent has been received. */
	private volatile boolean cancelled;
	
	// Etc
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/** The currently-held playlist. */ 
	private static Playlist currentPlaylist;
		
	// The only constructor
	/** Create a new instance with the specified name. */
	public Audio593755_PlaylistManager() {
		// The name is given to the IntentService worker thread, where onHandleIntent() runs one
		// intent at a time.
		super("Audio593755_PlaylistManager");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is saving is not marked cancelled, so a save in progress is left to finish; a
	 * running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if( status != PlaylistStatus.SAVING ) {
			if( playlistLoader != null ) {
				if( playlistLoader.isPending() || playlistLoader.isRunning() ) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if( playlistExpander != null ) {
			if( playlistExpander.isPending() || playlistExpander.isRunning() ) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	// Methods for creating intents that initiate specific actions
	/** Creates an Intent that asks the playlist manager to load a Playlist. */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// A max age of 0 turns the age check off, so this load accepts a saved playlist of any
		// age.
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio593755_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;		
	}
	
	/** Do the actual work. 
	 *  @param intent - the specific kind of processing that will be done in the service. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
	        // Runs on the worker thread; cancel flags may change at any time from onStartCommand()
	        // on the main thread.
	        if( ACTION_LOAD_PLAYLIST.equals(action) ) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	// 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when the extra is
	        	// absent; createLoadIntent() always sends 0.
	        	final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	// A null or empty filename gives ERROR_LOADING and an error broadcast without
	        	// touching storage.
	        	if( playlistFilename != null && !"".equals(playlistFilename) ) {
		            final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillisecs);
			        // Checked before the result, so a cancellation wins even when a playlist was
			        // read.
			        if( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
			            setStatus(PlaylistStatus.CANCELLED_LOADING); 
			            broadcastError(playlistFilename, null);
			        } else if( playlist != null ) {
		        		// Broadcast the result
				        if( playlist != null ) {
				        	Intent resultIntent = new Intent();
				        	resultIntent.setAction(ACTION_PLAYLIST_LOADED);
				        	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// currentPlaylist is static, so it outlives this service instance and
				        	// is what later expand and save intents use.
				        	currentPlaylist = playlist;
				        	resultIntent.putExtra(EXTRA_FILENAME, playlistFilename);			        	
				        	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			        	
				        	broadcaster.sendBroadcast(resultIntent);
				        }
		        	} else {
		        		// The status sent here is whatever loadPlaylist() left: STALE, NOT_FOUND
		        		// or ERROR_LOADING, or still LOADING if the loader was cancelled or
		        		// failed.
		        		Intent resultIntent = new Intent();
		        		resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	resultIntent.putExtra(EXTRA_STATUS, status.name());
			        	resultIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			        	broadcaster.sendBroadcast(resultIntent);
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(playlistFilename, null);
	        	}
	        } else if( ACTION_EXPAND_PLAYLIST.equals(action) ) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expanding works on the playlist held from an earlier load; with none held the
	        	// result is ERROR_EXPANDING with a null id.
	        	final Playlist playlist = currentPlaylist;
	        	String currentId = null;
	        	Playlist expandedPlaylist = null;
	            boolean saveAfterExpanding = false; 
	        	if( playlist != null ) {
	        		currentId = playlist.id;
			        // All four resource ids must be supplied. A missing one reads as 0, which
			        // getStringArray() rejects with Resources.NotFoundException.
			        final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Saving needs the flag and a non-empty filename. A null filename passes this
	    			// test, but savePlaylist() then reports ERROR_SAVING.
	    			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			        if( cancelled ) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 		        			
		        		broadcastError(null, playlist.id);
		        		return;
			        } else if( playlist == null ) {  	
		        		expandedPlaylist = null;
			        } else {
			        	final Resources res = getResources();
			        	if( res != null ) {
							// The expander copies id, title and the metadata below, so the
							// expanded playlist keeps them from the loaded one.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					        if( playlistExpander != null ) {
								final String[] files = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.author = playlist.author; 
								playlistExpander.version = playlist.version;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();			        		
					        } else {
					        	expandedPlaylist = null;
					        }
			        	} else {
			        		expandedPlaylist = null;
			        	}
			        }
			        // Cancellation during building takes priority over any result.
			        if( playlistExpander != null && playlistExpander.isCancelled() ) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 		        			
		        		broadcastError(null, currentId);
		        	} else if( expandedPlaylist != null ) {
		        		// Broadcast the result
		        		setStatus(PlaylistStatus.EXPANDED); 		        			
	        			// AudioService gets the expanded playlist;
	        			// currentPlaylist is replaced just below.
	        			AudioService.onPlaylistExpanded(expandedPlaylist);
				        if( expandedPlaylist != null ) {
				        	Intent expandedIntent = new Intent();
				        	expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	currentPlaylist = expandedPlaylist;
				        	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        	broadcaster.sendBroadcast(expandedIntent);
				        }
				        // Saving comes after the EXPANDED broadcast, so listeners see that first,
				        // then SAVED or an error, with status moving on to SAVING.
				        if( saveAfterExpanding ) {
				        	savePlaylist(expandedPlaylist, filename);
				        }
			        } else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING); 		        			
		        		broadcastError(null, currentId);
			        }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING); 		        			
	        		broadcastError(null, currentId);
	        	}
	        } else if( ACTION_SAVE_PLAYLIST.equals(action) ) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves the currently held playlist; if none is held the result is ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if( ACTION_CANCEL_TASKS.equals(action) ) {
	        	// Cancelling is handled in onStartCommand()
	        }
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	/** Respond to the "cancel" Intent by stopping the loading/expanding tasks. 
	 *  This stops other Intent actions from happening in onHandleIntent(). */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread for each intent before it is queued, so a cancel takes effect
		// while the worker is busy with an earlier one.
		if( intent != null ) {
			final String action = intent.getAction();
	        if( ACTION_CANCEL_TASKS.equals(action) ) {
	        	// Never reset on this instance, so every later intent it handles sees the
	        	// cancellation.
	        	cancelled = true;
	        	if( playlistLoader != null ) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if( playlistExpander != null ) {
	        		playlistExpander.cancel();
	        	}
		        stopSelf(); 
	        }
		}
		// The cancel intent is still passed on and queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Main Operations
	/** Loads a playlist from device storage, unless it is older than the specified maximum age. 
	 *  @param playlistFilename - local filename of the playlist to be loaded
	 *  @param maxAgeMillisecs - max age for the playlist in milliseconds (0 or less for no limit).
	 *  @return the loaded Playlist object, or null if there is no such saved file, 
	 *  the file cannot be loaded, the loading was cancelled,
	 *  or the loaded playlist is too old (as defined by the specified max age). */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Each load replaces the field so that cancelling targets the loader now in use.
		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null ) {
	        try {
	    		// Taken before load(), so time spent opening does not add to the playlist's age.
	    		final long now = System.currentTimeMillis();
	    		playlistLoader.load(this, playlistFilename);
				// A cancelled or failed loader returns null and leaves the status at LOADING.
				if( playlistLoader.isCancelled() || playlistLoader.hasFailed() ) {
					// Nothing to load
				} else {
		    		final long ageMillisecs = now - playlistLoader.timestamp;
		    		// A limit of 0 or less disables the check. Otherwise a future timestamp,
		    		// giving a negative age, also counts as too old. Example: a limit of 500 with
		    		// an age of 1000 is stale.
		    		final boolean playlistTooOld = maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs);
					if( playlistTooOld ) {
			        	setStatus(PlaylistStatus.STALE); // "playlist too old"
					} else {
			    		playlist = playlistLoader.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH); // "playlist loaded" 
			    		AudioService.onPlaylistLoaded(playlist); 
					}
				}
	        } catch( FileNotFoundException fnfe ) {
	        	setStatus(PlaylistStatus.NOT_FOUND); // "playlist not found"
	        } catch( IOException ioe ) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING); // "playlist not loaded due to IO Exception"
	        }
		}
		return playlist;
	}
	
    /** Save a playlist to local (device) storage, 
     *  and broadcast whether this succeeded. 
     *  
     *  @param playlistToSave - the playlist to be saved
     *  @param filename - local filename of the file to contain the playlist. */
    private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with no write
		// attempted.
		if( playlistToSave == null || filename == null || "".equals(filename) ) {
        	setStatus(PlaylistStatus.ERROR_SAVING); 
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one built for saving; onDestroy() leaves it alone
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if( playlistLoader != null ) {
        		try {
    				playlistLoader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED); 
		            broadcastSaved(filename);
        		} catch (IOException ioe) {
					ioe.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING); 
		        	broadcastError(filename, null);
        		}
			}
		}
    }
    
	// Helper methods for broadcasting and for the status preferences
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);		
	}
	
	/**
	 * Sends the name of the current status, so callers set the status first. Filename and id are
	 * added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	resultIntent.putExtra(EXTRA_STATUS, status.name());
    	if( filename != null ) {
    		resultIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if( playlistId != null ) {
    		resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcaster.sendBroadcast(resultIntent);
	}
	
    /**
     * Keeps the field and the preferences in step, so readStatus() from other components agrees
     * with this service.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(PLAYLIST_STATUS_PREF_STATUS, newStatus);
    }
    
    /**
     * commit() writes synchronously, which is why this is called from the worker thread.
     */
    private void saveStatus(String name, PlaylistStatus value) {
    	SharedPreferences pref = getSharedPreferences(Audio593755_PlaylistManager.PLAYLIST_STATUS_PREF_FILENAME, Context.MODE_PRIVATE);
    	if( pref != null ) {
    		SharedPreferences.Editor editor = pref.edit();
    		if( editor != null ) {
    			editor.putString(name, value.name());
    			editor.commit();
    		}
    	}
    }

	/**
	 * A static method, so the static action constants can use it during class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.bravenix.kenangan.indonesia.ngono.Audio593755.PlaylistManager.";
	}
	
	/** Returns the playlist status read from the current Preferences file. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = contextWrapper.getSharedPreferences(Audio593755_PlaylistManager.PLAYLIST_STATUS_PREF_FILENAME, Context.MODE_PRIVATE);
    	if( pref != null ) {
    		if( pref.contains(Audio593755_PlaylistManager.PLAYLIST_STATUS_PREF_STATUS) ) {
    			savedStatus = PlaylistStatus.valueOf( pref.getString(Audio593755_PlaylistManager.PLAYLIST_STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
    		}
    	}
		return savedStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING; 
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
}
