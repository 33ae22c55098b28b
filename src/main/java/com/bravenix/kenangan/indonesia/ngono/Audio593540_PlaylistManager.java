/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and the latest PlaylistStatus is stored in private
 * shared preferences so other classes can read it through the static getters. A LOAD reads a file
 * into loadedPlaylist, an EXPAND rebuilds loadedPlaylist from four string-array resources and may
 * chain into a save, and a SAVE writes loadedPlaylist out. A CANCEL is handled in onStartCommand
 * on the main thread, which marks the worker's current loader or expander cancelled; the worker
 * checks those flags after each long step before broadcasting.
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

/**
 * This service manages playlist loading, expanding, and saving in the
 * background and reports the results through local broadcasts.
 */
public class Audio593540_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load and by each save; volatile because onStartCommand and onDestroy mark
	 * it cancelled from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader		playlistLoader;
	/**
	 * Created for each EXPAND; cancelled from the main thread and checked by the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL in onStartCommand and checked by the worker after a load and before an
	 * expand; once set, it stays set for the rest of this service instance's life.
	 */
	private volatile boolean			cancelled;
	/**
	 * In-memory copy of the last status; error and PLAYLIST_NOT_LOADED broadcasts send its name,
	 * and onDestroy reads it to leave a save in progress alone.
	 */
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast from this service depends on onCreate having run
	 * first.
	 */
	private LocalBroadcastManager		broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance and is visible through getLoadedPlaylist;
	 * it is replaced after a successful load or expand and is read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist	= null;
	
	// ===========================================================
	// Functions
	// ===========================================================
	
	public Audio593540_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Audio593540_PlaylistManager" );
	}
	
	/**
	 * Creates an intent for starting this service with an ACTION_LOAD action.
	 */
	static Intent createLoadIntent( Context context, String fname )
	{
		Intent i = new Intent( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.action.LOAD", null, context,
				Audio593540_PlaylistManager.class );
		i.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fname );
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is; an intent without this extra falls
		// back to one day (86400000 ms) in onHandleIntent.
		i.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l );
		return i;
	}
	
	/**
	 * In this service's thread, load a playlist.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null )
		{
			try
			{
				// Taken before the load runs, so the age is measured from the moment the request
				// started.
				long now = System.currentTimeMillis();
				
				// A missing file throws FileNotFoundException, which maps to NOT_FOUND; any other
				// IOException maps to ERROR_LOADING. The catches must stay in this order because
				// FileNotFoundException is a subclass of IOException.
				playlistLoader.load( this, filename );
				
				// Checked right after load so a CANCEL that arrived while opening stops the read.
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
				{
					// Was failed or was previously canceled
					return null;
				}
				
				// Example: with the default max age of 86400000 ms and a timestamp two days before
				// now, age is 172800000, which is over the limit, so the result is STALE. A
				// timestamp later than now gives a negative age and is also treated as STALE.
				long age = now - playlistLoader.timestamp;
				if ( (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)) )
				{
					setStatus( PlaylistStatus.STALE );
					return null;
				}
				
				// Reached only for a fresh result; AudioService is notified before the caller
				// broadcasts PLAYLIST_LOADED.
				Playlist playlist = playlistLoader.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				
				AudioService.onPlaylistLoaded( playlist );
				
				return playlist;
			}
			catch ( FileNotFoundException e )
			{
				// Not found is reported as its own status, not as an error.
				setStatus( PlaylistStatus.NOT_FOUND );
				return null;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Gets the status of the most recent playlist operation, as stored in the
	 * shared preferences.
	 * 
	 * This is static because we want to find out info about the most recent
	 * playlist operation from multiple classes.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		// Falls back to UNKNOWN when the preferences are missing or no status has been written
		// yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// This is the same preferences file and key that saveStatus writes, so a status written by
		// the worker can be read from any context in the app.
		SharedPreferences settings = contextWrapper.getSharedPreferences( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager", Context.MODE_PRIVATE );
		if ( settings != null )
		{
			if ( settings.contains( "STATUS" ) )
			{
				// valueOf expects an enum constant name, which is exactly what saveStatus stores.
				playlistStatus = PlaylistStatus.valueOf( settings.getString( "STATUS",
						PlaylistStatus.UNKNOWN.name() ) );
			}
		}
		
		return playlistStatus;
	}
	
	/**
	 * For actions, categories, and broadcasts.
	 */
	static public String getActionPrefix()
	{
		// Matches the leading part of every action and broadcast string in this class, so callers
		// can build those names from it.
		return "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.";
	}
	
	/**
	 * Set the active playlist.
	 */
	static void setLoadedPlaylist( Playlist playlist )
	{
		// Lets other code choose the playlist that EXPAND and SAVE act on without running a LOAD.
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if ( ( playlist != null ) && ( filename != null ) && ( !"".equals( filename ) ) )
		{
			// Setting SAVING first makes onDestroy leave the loader alone while the write runs.
			setStatus( PlaylistStatus.SAVING );
			
			// A loader built around an existing playlist is used for writing; it also replaces any
			// earlier loader, so a later cancel acts on this one.
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			
			if ( playlistLoader != null )
			{
				try
				{
					playlistLoader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					
					broadcastPlaylistSaved( filename );
					return;
				}
				catch ( IOException e )
				{
					// After an IOException, control drops out of the if and reports ERROR_SAVING.
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		// Reached on invalid arguments or a failed write; the error broadcast carries ERROR_SAVING
		// as its status.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Sets the current status and writes it to prefs.
	 */
	private void setStatus( PlaylistStatus playlistStatus )
	{
		// Keeps the field and the stored preference in step: the field feeds this instance's
		// broadcasts, and the preference serves the static getters.
		status = playlistStatus;
		saveStatus( "STATUS", playlistStatus );
	}
	
	/**
	 * Sends a local broadcast that a playlist was saved.
	 * 
	 * @param filename
	 *            The name of the file the playlist was saved in.
	 */
	private void broadcastPlaylistSaved( String filename )
	{
		Intent myIntent = new Intent();
		myIntent.setAction( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		myIntent.addCategory( Intent.CATEGORY_DEFAULT );
		myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( myIntent );
	}
	
	private void saveStatus( String key, PlaylistStatus playlistStatus )
	{
		SharedPreferences settings = getSharedPreferences( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager", Context.MODE_PRIVATE );
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( key, playlistStatus.name() );
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to the next step.
				editor.commit();
			}
		}
	}
	
	private void broadcastError( String filename, String playlistId )
	{
		Intent myIntent = new Intent();
		myIntent.setAction( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.broadcast.ERROR" );
		myIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Every error uses the same action, so receivers tell the kind of failure apart by this
		// status name.
		myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
		{
			myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast( myIntent );
	}
	
	/**
	 * Gets the currently loaded playlist.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * Returns true if the stored status is EXPANDING.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return getStatus( contextWrapper ).equals( PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Returns true if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoading( ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = getStatus( contextWrapper );
		return ( ( status.equals( PlaylistStatus.LOADING ) ) || ( status.equals( PlaylistStatus.EXPANDING ) ) );
	}
	
	/**
	 * Returns true if the stored status is SAVING or EXPANDING.
	 */
	static boolean isSaving( ContextWrapper contextWrapper )
	{
		final PlaylistStatus status = getStatus( contextWrapper );
		return ( ( status.equals( PlaylistStatus.SAVING ) ) || ( status.equals( PlaylistStatus.EXPANDING ) ) );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Obtained once the service has its context; every broadcast sent from onHandleIntent goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// Skipped while SAVING. Otherwise, only a loader that is still running or pending is
		// marked cancelled, and the worker sees this through isCancelled after load returns.
		if ( ( !PlaylistStatus.SAVING.equals( status ) ) && ( null != playlistLoader ) )
		{
			// Don't interrupt saving.
			if ( ( playlistLoader.isRunning() || playlistLoader.isPending() ) )
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, as long as it is still running or
		// pending.
		if ( ( playlistExpander != null ) && ( ( playlistExpander.isRunning() ) || ( playlistExpander.isPending() ) ) )
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String
					action = intent.getAction();
			// LOAD sets LOADING, checks the filename and loads the file, then sends exactly one
			// broadcast: an error, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if ( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.action.LOAD".equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME" );
				// Without this extra, the load rejects playlists older than one day;
				// createLoadIntent always passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				
				if ( ( filename == null ) || ( "".equals( filename ) ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				Playlist newPlaylist = loadPlaylist( filename, maxAgeMillis );
				
				// Checked after the load returns, so a CANCEL that arrived meanwhile gives
				// CANCELLED_LOADING instead of PLAYLIST_LOADED, even if the load itself succeeded.
				// A cancelled loader or expander counts as a cancel too.
				if ( ( cancelled ) || ( ( playlistLoader != null ) && ( playlistLoader.isCancelled() ) )
						|| ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				if ( newPlaylist != null )
				{
					// Prepare local broadcast intent for all the loaded objects
					if ( null != newPlaylist )
					{
						Intent myIntent = new Intent();
						myIntent.setAction( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						myIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Stored before the broadcast is sent, so receivers that call
						// getLoadedPlaylist already see the new playlist.
						loadedPlaylist = newPlaylist;
						myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename );
						myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id );
						
						broadcastManager.sendBroadcast( myIntent );
					}
				}
				else
				{
					Intent myIntent = new Intent();
					myIntent.setAction( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					myIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The status tells receivers why nothing was loaded, for example NOT_FOUND,
					// STALE or ERROR_LOADING as set by loadPlaylist.
					myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", status.name() );
					myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( myIntent );
				}
			}
			else if ( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.action.EXPAND".equals( action ) )
			{
				// EXPAND rebuilds loadedPlaylist from string-array resources whose ids arrive in
				// the extras. It keeps the playlist's id, title and other metadata, then saves the
				// result if asked to.
				setStatus( PlaylistStatus.EXPANDING );
				// Read once into a local, so a concurrent setLoadedPlaylist cannot swap the
				// playlist partway through.
				final Playlist currentPlaylist = loadedPlaylist;
				if ( currentPlaylist != null )
				{
					final String playlistId = currentPlaylist.id;
					
					Playlist expanded = null;
					final Resources resources;
					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;
					final int filesResId = intent.getIntExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					
					final String filename = intent.getStringExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME" );
					boolean saveAfterExpanding = false;
					
					// A save is chained only when SAVE_AFTER_EXPANDING is true and the filename is
					// not the empty string.
					if ( ( !"".equals( filename ) )
							&& ( intent.getBooleanExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) )
					{
						saveAfterExpanding = true;
					}
					
					// A CANCEL received before this point stops the expand before any resources
					// are read.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylist.id );
						return;
					}
					else if ( ( currentPlaylist != null )
							&& ( ( resources = getResources() ) != null ) )
					{
						// Expand the loaded playlist.
						playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
						if ( playlistExpander != null )
						{
							// Each array is read from the resource id passed in its matching
							// extra.
							files = resources.getStringArray( filesResId );
							titles = resources.getStringArray( titlesResId );
							descriptions = resources.getStringArray( descriptionsResId );
							trackTypes = resources.getStringArray( trackTypesResId );
							// Metadata that the expander's constructor does not take is copied
							// onto it before expand and build run.
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.language = currentPlaylist.language;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.author = currentPlaylist.author;
							expanded = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
					
					// Checked after build, so a cancel during expansion wins over a finished
					// result and leaves loadedPlaylist unchanged.
					if ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
					
					if ( expanded != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						
						AudioService.onPlaylistExpanded( expanded );
						
						// Prepare local broadcast intent for all the loaded objects
						if ( null != expanded )
						{
							Intent myIntent = new Intent();
							myIntent.setAction( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							myIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a chained save or a later SAVE writes the expanded version.
							loadedPlaylist = expanded;
							myIntent.putExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
							
							broadcastManager.sendBroadcast( myIntent );
						}
						
						if ( saveAfterExpanding )
						{
							// savePlaylist reports its own SAVED or ERROR_SAVING outcome and
							// broadcast.
							savePlaylist( expanded, filename );
							return;
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
				}
				else
				{
					// EXPAND needs a playlist that is already loaded; without one, it reports
					// ERROR_EXPANDING with no filename and no id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
			}
			else if ( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.action.SAVE".equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME" );
				
				// Saves whatever loadedPlaylist holds at this moment; a null playlist or a null
				// filename ends in ERROR_SAVING.
				savePlaylist( loadedPlaylist, filename );
			}
			else if ( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Nothing to do here.  onStartCommand() handles cancelling.
			}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread as soon as the intent arrives. onHandleIntent would see CANCEL
		// only after the queued work ahead of it had finished, which is why cancelling happens
		// here.
		if ( ( intent != null ) && ( "com.bravenix.kenangan.indonesia.ngono.Audio593540.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) )
		{
			// Need to set this flag so we don't broadcast PLAYLIST_LOADED when a cancelled thread is resumed
			cancelled = true;
			
			if ( playlistLoader != null )
			{
				// The worker notices this through isCancelled once load returns.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if ( playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			
			// stopSelf ends the service, so onDestroy also runs its own cancel checks.
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand( intent, flags, startId );
	}
}
