/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, whose local broadcasts keep the title, times, seek bar and play/pause buttons in
 * step. The playlist is either built in place from resource arrays or, when Playlist.isExpandable
 * says so, loaded or expanded by Audio593816_PlaylistManager, which answers through
 * PlaylistManagerReceiver; each new list is synced to the service and redrawn by refreshList.
 * onStart binds the service and registers three local receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them. Shuffle and repeat modes live in shared preferences and
 * are copied onto this screen's list and the service's. Context-menu entries show a track-info
 * dialog filled by background lookups, share a track, or set it as ringtone, notification or alarm
 * sound after permission steps that resume in onActivityResult and onRequestPermissionsResult.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio593816 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;	
	/**
	 * One helper is shared by every instance of this screen; isParentReachable asks it with the
	 * key "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();	
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getNameResId; the share action uses it to name
	 * the app when it has no track to describe.
	 */
	int appVariant = -1;

	/**
	 * Set by onToolbarSwatchReady only when the swatch is not -1, and then painted onto the
	 * music_controls bar.
	 */
	private int toolbarColor;		
	/**
	 * The title last passed to setTrackTitle, carried across recreation under "StatusText";
	 * refreshPlaybackUi replaces it only when it is null or equals the no_track string.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; most callers check
	 * it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
	 * permission answer; -1 in both means nothing is pending, and they are set and cleared
	 * together.
	 */
	private int pendingRequestCode = -1;	
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and reused afterwards.
	 */
	private Toast toast = null;	
	/**
	 * Both start values are replaced by applyToolbarColors, which runs at the end of onCreate and
	 * again for each toolbar swatch.
	 */
	private int defaultColor = -536870913;
	private int accentColor = -536870913;	
	/**
	 * serviceBound is true between onServiceConnected and onStop's unbind; serviceBindRequested
	 * keeps onStart from binding a second time while a bind is still on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;		
	/**
	 * These flags gate both the context-menu entries and the actions that onContextItemSelected
	 * takes for them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;		
	private SetRingtoneReceiver setRingtoneReceiver;		
	private PlaylistManagerReceiver playlistManagerReceiver;		
	private LocalBroadcastManager localBroadcastManager;		
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private TextView trackTitleView;

	/**
	 * The track-info dialog's view and contents; the strings and scroll offset are saved in
	 * onSaveInstanceState so onPrepareDialog can rebuild dialog 2 after recreation. trackInfoItem
	 * holds the item whose lookup is running behind dialog 3.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;	
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Read by hasNewHtml and carried across recreation under "LastBad7Html"; volatile makes a
	 * write from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager; it decides whether onStop saves the
	 * playlist.
	 */
	private boolean playlistIsExpandable;	
	/**
	 * When true, the first track is played once both a playlist and the service exist, provided
	 * the service may be taken over; the flag is cleared after that attempt.
	 */
	private boolean autoPlayPending;	
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh item, kept only while needRefreshAction holds; expanding its action view is the
	 * refresh progress animation.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for the refresh animation made before the options menu existed, so
	 * onCreateOptionsMenu can replay it; it is also saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;	
	/**
	 * True while dialog 2 is up; its OK button and cancel clear it, so a recreated screen does not
	 * show the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's list; it can be null until the playlist manager answers with a loaded or
	 * expanded one.
	 */
	private Playlist playlist;
	/**
	 * Track index from the intent extra "AutoPlayTrack", -1 for none; played once the playlist and
	 * the service both exist, then reset to -1.
	 */
	private int autoPlayTrack = -1;	
	
	private CacheBinding serviceSession;
	
	private SeekBar seekBar;	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;		
	
	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the main
	 * looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation at onCreate, or -1 when no display was found.
	 */
	private int displayRotation = -1;

	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
    	public final void run()
    	{
    		if (currentTimeView != null)	
    		{
	        	// Each tick shows the time when progressVisible is true and hides it otherwise,
	        	// then flips the flag, so the time alternates; as progressVisible starts false,
	        	// the first tick hides it.
	        	currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
	        	progressVisible = !progressVisible;
    		}
    	}		
	});		
	private boolean progressVisible = false;
	
	/**
	 * Polls the service's position once a second and reschedules itself only while the service
	 * plays, so a pause ends the loop; refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
    	public final void run()
    	{
    		if (audioService == null) return;	
    		// onStop clears seekBar, so a run still pending after that returns here and the loop
    		// ends.
    		if (seekBar == null) return;        	
    		
    		int pos = audioService.getPosition();
    		// A position of -1 means the service has none; the bar's progress is then clamped to
    		// its minimum by the SeekBar and the time reads 0:00.
    		if (pos != -1)
    		{
        		seekBar.setProgress(pos);
        		setCurrentTime(TimeFormatter.format(pos));
    		}
    		else
    		{
        		seekBar.setProgress(pos);
        		setCurrentTime("0:00");        			
    		}
    		
    		if (audioService.isPlaying())	
    		{
    			seekBar.postDelayed(progressUpdater, 1000L);
    		}
    	}			
	};	
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{			
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;						
							
			// The views are redrawn from the service's state before the playlist is reconciled
			// below.
			refreshPlaybackUi();            	            	    		            
            
            // A service already paused on this playlist sends no new Paused broadcast, so the time
            // starts blinking here.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
            	startBlinking();        			
            }
            
            // Reconciling the lists: a non-empty service list that isSameAs this one replaces it,
            // so the screen and the service share one object with one current index and order; an
            // empty or missing service list receives this one; a service busy with another
            // non-empty list is left alone.
            if (playlist != null && audioService != null)
            {
            	Playlist serviceList = audioService.getPlaylist();
            	if (serviceList != null && serviceList.size() != 0)
            	{
            		if (playlist.isSameAs(serviceList)) 
            		{
            			playlist = serviceList;
            			// A reused playlist starts with a zero startIndex and no auto-resume,
            			// the same as a newly assigned one.
            			audioService.startIndex = 0;
            			audioService.setAutoResume(false);
            			
            			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            			if (adapter != null) adapter.setPlaylist(serviceList);
            		}
            	}
            	else
            	{
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoResume(false);
            	}
            
            	// By Java precedence this is isStopped() || (isPaused() && !isOnService): a
            	// stopped service is taken over, a paused one only when it holds another list, and
            	// a playing one never. Example: paused on this very list gives false, so no track
            	// starts.
            	boolean isOnService = playlist.isSameAs(audioService.getPlaylist());
            	boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && isOnService == false;
            	// An explicit track from the intent wins over autoPlayPending; both requests are
            	// dropped after one try, whether or not a track started.
            	if (autoPlayTrack >= 0)
            	{
            		if (canAutoPlay) playTrackAt(autoPlayTrack);
            		autoPlayTrack = -1;	
            		autoPlayPending = false;
            	}
            	else if (autoPlayPending)
            	{
            		if (canAutoPlay) playTrackAt(0);
            		autoPlayPending = false;
            	}
            }
            
            // The indicators are repainted with the modes from the preferences.
            updateIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()	
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{           
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;             
			
			// The cache file names are fixed: "audio_cache.dat" is selected first, then
			// mergeAndDelete is given this screen's "Audio593816_cache.dat".
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio593816_cache.dat");				
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			serviceSession = null;
		}		
	};	

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
	{		
		// -1 means the swatch gave no toolbar colour; the status bar colour is still passed on
		// below.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyToolbarColors(statusBarColor);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	
		
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Stored on every pause so that refreshList can scroll back to the same row.
		saveListPosition();

		retainingInstance = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}	
		
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio593816_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id its own layout file gives it instead of
			// one assigned here.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
        
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them; prev, next and the two indicators only need the click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);        
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);                
		ImageButton temp = (ImageButton)findViewById(R.id.prev);
        if (temp != null) temp.setOnClickListener(this);        
        temp = (ImageButton)findViewById(R.id.next);
        if (temp != null) temp.setOnClickListener(this);                        
		temp = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (temp != null) temp.setOnClickListener(this);         
		temp = (ImageButton)findViewById(R.id.indicator_repeat);
        if (temp != null) temp.setOnClickListener(this);          
		        
        // The layout is expected to hold the recycler; it is dereferenced at once without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                        
        if (appVariant == -1) appVariant = AppInfo.getNameResId(this);
                
        // Set when the restored state shows the info dialog open or an info lookup running; it
        // turns off the saved-playlist age limit below.
        boolean pendingShowTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingShowTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");		
			if (trackInfoItem != null) pendingShowTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");    	
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");		
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The last title is shown at once, before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }           
        
        Intent intent = getIntent();
        if (intent != null)
        {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);	
        	intent.getBooleanExtra("fromNotification", false);
        }
        
    	// An auto-play request only comes from autoPlayTrack at this point.
    	autoPlayPending = false;
        
        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so only the flags and the animation are set up in the else branch.
        if (Audio593816_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio593816_track_types, R.array.Audio593816_track_files);
        	
            if (playlistIsExpandable)
            {
            	// Initiate a task to load the previous playlist async
            	needRefreshAction = true;
             	
            	// Otherwise a saved playlist up to one day old is accepted: 86,400,000 ms is 24
            	// hours.
            	long maxAge = !showingTrackInfo && !pendingShowTrackInfo ? 86400000L : 0L;	// No cache when trying to show track info
            	requestPlaylistLoad(maxAge);
            }
            else
            {
                // A plain playlist is built here from the four resource arrays, with the same id
                // that expandPlaylist uses and the modes from the preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio593816/playlist_24";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio593816_track_files, R.array.Audio593816_track_titles, R.array.Audio593816_track_descriptions, R.array.Audio593816_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
    			
	        	refreshList();
            }
        }
        else
        {
        	// After recreation the flags come from the saved state; only a fresh start recomputes
        	// them from the arrays.
        	if (savedInstanceState == null)	
        	{
        		needRefreshAction = Playlist.isExpandable(this, R.array.Audio593816_track_types, R.array.Audio593816_track_files);
        		playlistIsExpandable = needRefreshAction;
        	}
        	
        	// The refresh animation shows while the manager's expansion runs; PLAYLIST_EXPANDED or
        	// an expansion error stops it.
        	if (Audio593816_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) displayRotation = display.getRotation();

		// -1 means no swatch yet, so the colours come from the toolbar theme.
		applyToolbarColors(-1);
    }
	
	private void refreshList()
	{
		if (recyclerView == null) return;
        
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593816));
        }
        else
        {
        	PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (audioPlaylistAdapter != null) audioPlaylistAdapter.setPlaylist(playlist);
        }		
        
		restoreListPosition();
		
		// Play from autoPlay
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isOnService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && isOnService == false) playTrackAt(autoPlayTrack);					
				autoPlayTrack = -1;
			}
			else
			{
				// With no request pending there is nothing to play, and the flag needs no reset.
				if (!autoPlayPending) return;
				
				boolean isOnService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && isOnService == false) playTrackAt(0);					
			}
			autoPlayPending = false;
		}
	}	
	
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593816.PlaylistManager.action.SAVE", null, this, Audio593816_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593816_playlist.json");
        // The intent carries only the file name; the list itself reaches the manager through this
        // static slot, so it is set before the service starts.
        Audio593816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }			
	
	private void startRefreshAnimation()
	{
        // Without the menu item the request is remembered in startProgressWhenReady, which
        // onCreateOptionsMenu reads to call this again.
        boolean showRefreshAnimation;	// Wait for the menu item when it doesn't exist yet
        if (refreshMenuItem != null)
        {	
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		showRefreshAnimation = false;
        }
        else
        {
        	showRefreshAnimation = true;
        }
        
        startProgressWhenReady = showRefreshAnimation;
	}

	private void stopRefreshAnimation()
	{    
        if (refreshMenuItem != null)
        {
    		MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting the animation.
        startProgressWhenReady = false;
	}	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
        MenuItem item;
        
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null)
        	{
        		// SEQUENTIAL checks the off item; any other mode checks the on item.
        		MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (modeItem != null) modeItem.setChecked(true);
        	}
        }        
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null)
        	{
        		// OFF, and any mode not named in the switch, checks the off item.
        		int itemId = R.id.repeat_mode_off;
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode)
        		{
        			case ONE_TRACK:
        				itemId = R.id.repeat_mode_single;
        				break;
        			case ALL_TRACKS:
        				itemId = R.id.repeat_mode_all;
        				break;
        			default:
        				break;
        		}
        		
        		MenuItem modeItem = subMenu.findItem(itemId);
        		if (modeItem != null) modeItem.setChecked(true);
        	}
        }        
		
		return super.onPrepareOptionsMenu(menu);	
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
    	// The share item is either pinned to the toolbar with its icon or removed from the menu.
    	if (shareMenuEnabled)
    	{
			MenuItem menuItem = menu.findItem(R.id.share);      	
			if (menuItem != null)
			{						
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
    	else
    	{
    		menu.removeItem(R.id.share);
    	}
    	
        // The refresh item stays only for a manager-built playlist; a request for the animation
        // made before the menu existed is replayed now.
        if (needRefreshAction)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	
        	if (startProgressWhenReady) startRefreshAnimation();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
			
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;		
		
		switch (item.getItemId()) 
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first, since the expanded playlist replaces the
				// current one and refreshList scrolls back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}			
			case R.id.repeat_mode_all:
			{
				// Repeat modes change only while a playlist exists; without one the item falls
				// through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}				
				break;
			}				
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}				
				break;
			}
			case R.id.share:
			{
				// The text is built from the service's track: the now-playing title, unless empty
				// or the no_track string, then a space and the item's uri. Example: title T and
				// uri U give listening_to(T) followed by " U".
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();		
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUri())
					{
						if (text.length() > 0) text += " ";
						text += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}
				
				// Nothing to describe: the share text names the app, using appVariant.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getName(this, appVariant));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");				
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);		
				break;
			}
			case R.id.stop:
			{
				// Stopping goes through the service's own stop action intent, not a direct call.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				handled = true;
				break;
			}
			default:
				break;
		}

		// Unhandled items, and items whose case did not set handled, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio593816_activity_title);
	}
		
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screens' class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);	
	}	
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}	

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}	

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission gives the settings page. If the
		// permission was granted and a sound is pending, the storage step follows; otherwise the
		// pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		// The running info lookup is cancelled and its item dropped, so no callback works on a
		// destroyed screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;	
		// Drops the reference to the service object.
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			case 2:
			{
			    // The view is kept in trackInfoView so onPrepareDialog can fill it each time
			    // dialog 2 is shown, and onSaveInstanceState can read its scroll offset.
			    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			    
			    result = new AlertDialog.Builder(this)
			           .setTitle(R.string.audio_context_menu_track_info)
			           .setView(trackInfoView)	
			           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			           {
			        	   @Override
			               public final void onClick(DialogInterface dialog, int which)
			               {
			            	   showingTrackInfo = false;
			               }
			           })
			           .setOnCancelListener(new DialogInterface.OnCancelListener()
			           {
			        	   @Override
						   public final void onCancel(DialogInterface dialog)
						   {
			            	   showingTrackInfo = false;
						   }
					   })
			           .create();
			    break;			    
			}
			case 3:
			{
		        // Dialog 3 is the indeterminate wait shown while onPrepareDialog runs a lookup.
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        result = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		        	@Override
		            public final void onCancel(DialogInterface dialog)
		            {
		                // Cancelling the wait stops a running lookup and discards the dialog with
		                // removeDialog, so the next showDialog(3) creates a fresh one.
		                if (trackInfoTask != null)
		                {
		                	trackInfoTask.cancel(true);
		                	trackInfoTask = null;
		                	
		                	trackInfoItem = null;
		                	removeDialog(3);
		                }
		            }
		        });
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)	
		{
			// Each section below shows its heading, divider line and text only when its string is
			// non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
		   	        // An empty or missing title is replaced by the track_has_no_title string.
		   	        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);   				
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	   	        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	   	        {			
	   	        	if (heading != null) heading.setVisibility(View.VISIBLE);		   	        	
	   	        	if (line != null) line.setVisibility(View.VISIBLE);		   	        	
	   	        	if (textView != null)
	   	        	{
	   	        		textView.setText(trackInfoArtist);
	   	        		textView.setVisibility(View.VISIBLE);
	   	        	}
	   	        }
	   	        else
	   	        {
	   	        	if (heading != null) heading.setVisibility(View.GONE);
	   	        	if (line != null) line.setVisibility(View.GONE);
	   	        	if (textView != null) textView.setVisibility(View.GONE);
	   	        }
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);				
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	   	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	   	        {	
	   	        	if (heading != null) heading.setVisibility(View.VISIBLE);	
	   	        	if (line != null) line.setVisibility(View.VISIBLE);
	   	        	if (textView != null)
	   	        	{
	   	        		textView.setText(trackInfoAlbum);
	   	        		textView.setVisibility(View.VISIBLE);
	   	        	}
	   	        }
	   	        else
	   	        {
	   	        	if (heading != null) heading.setVisibility(View.GONE);
	   	        	if (line != null) line.setVisibility(View.GONE);		   	        	
	   	        	if (textView != null) textView.setVisibility(View.GONE);
	   	        }
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);				
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                	if (heading != null) heading.setVisibility(View.VISIBLE);	
                	if (line != null) line.setVisibility(View.VISIBLE);
                	if (textView != null)
                	{
                		textView.setText(trackInfoYear);
                		textView.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if (heading != null) heading.setVisibility(View.GONE);
                	if (line != null) line.setVisibility(View.GONE);		   	        	
                	if (textView != null) textView.setVisibility(View.GONE);
                }
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);   				
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	   	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	   	        {			
	   	        	if (heading != null) heading.setVisibility(View.VISIBLE);		   	        	
	   	        	if (line != null) line.setVisibility(View.VISIBLE);		   	        	
	   	        	if (textView != null)
	   	        	{
	   	        		textView.setText(trackInfoShoutcast);	
	   	        		textView.setVisibility(View.VISIBLE);
	   	        	}
	   	        }
	   	        else
	   	        {
	   	        	if (heading != null) heading.setVisibility(View.GONE);
	   	        	if (line != null) line.setVisibility(View.GONE);
	   	        	if (textView != null) textView.setVisibility(View.GONE);
	   	        }
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);				
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	   	        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	   	        {				
	   	        	if (heading != null) heading.setVisibility(View.VISIBLE);
	   	        	if (line != null) line.setVisibility(View.VISIBLE);
	   	        	if (textView != null)
	   	        	{
	   	        		textView.setText(trackInfoDescription);		
	   	        		textView.setVisibility(View.VISIBLE);
	   	        	
	   	        		// Restore the scroll position saved with the instance state
		                final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		                // The scroll is posted so it runs after the view has been laid out with
		                // the new text.
		                if (scrollview != null)
		                {
		                	scrollview.post(new Runnable()
		                	{ 
		                		@Override
		                	    public final void run()
		                	    { 
		                	        scrollview.scrollTo(0, trackInfoScrollY); 
		                	    } 
		                	});
		                }
		                // The description is the last section, so returning here skips nothing.
		                return;
	   	        	}
	   	        }
	   	        else
	   	        {
	   	        	if (heading != null) heading.setVisibility(View.GONE);
	   	        	if (line != null) line.setVisibility(View.GONE);
	   	        	if (textView != null) textView.setVisibility(View.GONE);
	   	        }
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the lookup; each path ends by showing dialog 2 through a
			// callback, or by removing dialog 3.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// A live stream's statistics are fetched by MetadataTask; a stream whose uri is
				// lastBadHtml gets the dialog at once with empty statistics.
				if (item.type.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;
						MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback()
						{
							@Override
							public void onLoaded(LoadResult result)
							{
								showTrackInfoDialog(item, result);
							}
						};
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					
					showTrackInfoDialog(item, LoadResult.emptyStats());
					return;
				}
				
				trackInfoItem = item;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo result)
					{
						// Called on the main thread: the file's own artist, album and year are
						// set here before the info dialog shows.
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						trackInfoArtist = result != null ? result.artist : "";
						trackInfoAlbum = result != null ? result.album : "";
						trackInfoYear = result != null ? result.year : "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				
				// An asset is read through a descriptor, with the playlist's folder prefixed.
				// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or null
				// folder gives "a.mp3".
				if (item.isAsset())
    			{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
				    try
				    {
					    String path = item.uri;
						String filePath = playlist != null ? playlist.folder : null;
						String assetPath = filePath != null && !"".equals(filePath) ? filePath + "/" + path : path;
					    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					    return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						
						trackInfoTask = null;	
						trackInfoItem = null;	
						
			            if (handler != null)
			            {
							// The removal is posted, so it runs after the dialog that is being
							// prepared here has been shown.
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							});
			            }
			            return;
					}
    			}
				
				// Any other track is read from its uri by FileMetadataTask.
				FileMetadataTask fileTask = new FileMetadataTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}
			
			// Without an item to look up, the wait dialog is removed once it has shown.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});	
			}
		}
	}	

	public boolean onPrepareOptionsMenuDummyGuard()
	{
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type is read again at each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bound once per start; onStop unbinds and clears both flags.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered while its field is null, and onStop unregisters and nulls it.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			// The manager's broadcasts share its action prefix followed by "broadcast.".
			String prefix = Audio593816_PlaylistManager.getActionPrefix() + "broadcast.";
			IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
			filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "PLAYLIST_EXPANDED");
			filter.addAction(prefix + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The views are refreshed now from the state known so far, and again when the service
		// connects.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless its manager is saving or expanding it already.
		if (playlistIsExpandable && !Audio593816_PlaylistManager.isSavingOrExpanding(this))
		{
			// An expandable playlist is saved here so its next load finds the current list.
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			// The sync task checks isCancelled between items, so it ends at the next track.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Saves what onCreate restores, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only saved while a lookup runs; onCreate treats its presence as a request to show the
		// info dialog again.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset of the open dialog is saved; otherwise onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) outState.putInt("TrackInfoScrollY", scrollView.getScrollY());
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putString("StatusText", statusText);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Plays the list's current track; a paused one resumes.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The list's current index is played, or 0 without a list.
				intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			// Pausing is sent to the service as its pause action.
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev || id == R.id.next)
		{
			// The service steps while it plays this playlist; otherwise only the list's current
			// track moves.
			if (isPlayingCurrentPlaylist())
			{
				String action = id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Only the list's current index moves; the rows are redrawn to show it.
				if (id == R.id.next) playlist.advance(Playlist.AdvanceReason.MANUAL);
				else playlist.previous();
				if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle passes a message, so it shows a toast; the options menu passes null and
			// shows none.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each press steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index, such as a row without a position, is ignored.
		if (index >= 0) playTrackAt(index);
	}

	/**
	 * Each entry's item id is the track's index, and its group the action that
	 * onContextItemSelected takes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) return;
		menu.setHeaderTitle(playlist.getItem(index).title);
		// Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share; these group
		// numbers double as the sound type and permission request code.
		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		// A ringtone needs telephony, so the entry is offered only on a phone.
		if (ringtoneAllowed && hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		int group = menuItem.getGroupId();
		// The index is checked again, since the playlist may have changed while the menu was open.
		if (playlist == null || !playlist.isValidIndex(index)) return super.onContextItemSelected(menuItem);
		switch (group)
		{
			case 1:
			case 2:
			case 3:
			{
				// Setting a sound first needs the permission to change the system settings. The
				// settings page answers in onActivityResult, which goes on from there.
				boolean allowed = group == 1 ? ringtoneAllowed : group == 2 ? notificationAllowed : alarmAllowed;
				if (allowed)
				{
					// With the settings permission the storage step follows at once; without it
					// the user is asked first.
					if (canWriteSettings()) requestStoragePermissionAndSet(group, index);
					else requestWriteSettingsPermission(group, index);
				}
				return true;
			}
			case 4:
			{
				if (shareAllowed)
				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, describeItem(playlist.getItem(index)));
					startActivity(intent);
				}
				return true;
			}
			case 6:
			{
				// Dialog 3 shows progress while onPrepareDialog looks the track's info up.
				trackInfoItem = playlist.getItem(index);
				showDialog(3);
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Goes on with the sound whose storage permission was asked for; the request code is its type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the sound types that requestStoragePermissionAndSet uses as request
		// codes.
		if (requestCode >= 1 && requestCode <= 3)
		{
			// An interrupted request returns empty arrays, which counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSound(pendingTrackIndex, getRingtoneType(requestCode));
			}
			// The pending sound is dropped whatever the answer.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The shuffle and repeat modes are kept in the preferences that all player screens share.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Nothing stored yields SEQUENTIAL; the stored value is a constant name written by
		// setPlaylistMode, which valueOf turns back into the mode.
		return Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Nothing stored yields OFF; setRepeatMode writes the constant name that valueOf reads
		// back.
		return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * SHUFFLE reshuffles the list each time it is set. The service's copy is reshuffled only when its
	 * order differs from this list's, so one list is not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
		}
		// updateIndicators reads the mode back from the preferences, so it is stored before that
		// call.
		getAudioPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		updateIndicators();
		showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service, this screen's playlist and the preferences each get the new mode.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		getAudioPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		updateIndicators();
		showToast(message);
	}

	/**
	 * The indicators take the accent colour while their mode is on and the default colour while off.
	 */
	private void updateIndicators()
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// The shuffle icon is fixed; only its colour tells the state.
			shuffleButton.setImageResource(R.drawable.ic_shuffle_black_24dp);
			shuffleButton.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? accentColor : defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// ONE_TRACK has its own icon; ALL_TRACKS and OFF share one and differ only in colour.
			repeatButton.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
			repeatButton.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? defaultColor : accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One toast is reused, so a new message replaces the one showing.
	 */
	private void showToast(String message)
	{
		// Null or empty messages are skipped, so callers pass null for a silent change.
		if (message == null || message.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setText(message);
		toast.show();
	}

	/**
	 * accentColor is the swatch colour, or with -1 the toolbar theme's text colour; the controls and
	 * times take it. defaultColor, its inactive shade in that theme, marks the modes that are off.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		// A theme id of 0 means the toolbar theme attribute did not resolve; the current colours
		// then stay unless a swatch is given.
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (swatchColor != -1)
		{
			accentColor = swatchColor;
		}
		else if (themeResId != 0)
		{
			accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
		}
		// Without a toolbar theme there is no inactive shade, so defaultColor equals accentColor.
		defaultColor = themeResId != 0 ? ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor) : accentColor;
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
		{
			ImageView image = (ImageView)findViewById(id);
			if (image != null) image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
		{
			TextView text = (TextView)findViewById(id);
			if (text != null) text.setTextColor(accentColor);
		}
		updateIndicators();
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		// The view is looked up once and cached; onStop clears the cache.
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	private void startBlinking()
	{
		progressBlinker.start();
	}

	/**
	 * The time is made visible again, since the blinker may stop in its hidden phase.
	 */
	private void stopBlinking()
	{
		progressBlinker.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * The pause button shows only while the service plays this playlist, the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Example: the service plays another list, so playing is true but the play button shows.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the service's track, times and seek bar while it plays this playlist (and polls the
	 * position while playing), or resets them to no track.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without a seek bar nothing is updated, the title and buttons included.
		if (seekBar == null) return;
		if (!isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			// The bar's range is the track's duration, and its progress the position.
			seekBar.setMax(audioService.getDuration());
			// A title the receiver set, such as an error, stays; only no title or no_track is replaced.
			if (statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			// A position of -1 is shown as 0 on the bar and as 0:00.
			seekBar.setProgress(Math.max(position, 0));
			setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
			int duration = audioService.getDuration();
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
		{
			seekBar.setProgress(0);
		}
		// The listener is set again on each refresh and replaces the last one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				// Only the user's moves seek, and only while the service plays this playlist.
				if (fromUser && isPlayingCurrentPlaylist())
				{
					audioService.seekTo(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar)
			{
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void saveListPosition()
	{
		if (layoutManager == null) return;
		// NO_POSITION (-1), when no row is fully visible, is stored as 0.
		int index = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
		// getPreferences is this activity's own preferences file.
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt("listIndex", index);
		if (playlist != null)
		{
			// The player state and current track are stored together with the row.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	private void restoreListPosition()
	{
		// Missing data scrolls to row 0.
		if (layoutManager != null) layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
	}

	/**
	 * Asks the playlist manager for the saved playlist, if it is at most maxAgeMillis old (0: any
	 * age). It answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the playlist is expanded.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593816.PlaylistManager.action.LOAD", null, this, Audio593816_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593816_playlist.json");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Has the playlist manager build the playlist again from the track arrays, into an empty
	 * playlist with this screen's id and modes, and save it. It answers PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio593816/playlist_24";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		// The empty list reaches the manager through its static slot, since the intent carries
		// only resource ids and the file name.
		Audio593816_PlaylistManager.setCurrentPlaylist(expander.build());
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593816.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593816_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593816_track_files);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593816_track_titles);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593816_track_descriptions);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593816_track_types);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593816_playlist.json");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
		startRefreshAnimation();
	}

	/**
	 * Hands the new playlist to the service unless it plays another one. When the service holds an
	 * older copy of this playlist, the new one keeps the service's track: by the service's index
	 * while its new-list item is the playing item, else by looking the item up, then its uri.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized();
			if (!servicePlaylist.isIdentical(newPlaylist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist)) return;
				AudioItem playing = audioService.getCurrentItem();
				int index = servicePlaylist.getCurrentIndex();
				// Example: the service is at 3 and the new list's item 3 is the playing item, so 3
				// is kept; if that item moved to 5, indexOf finds 5; failing that, the uri
				// decides; -1 leaves the new list's index as it is.
				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), playing))
				{
					index = playing == null ? -1 : newPlaylist.indexOf(playing);
					if (index == -1 && playing != null) index = newPlaylist.indexOfUri(playing.uri);
				}
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
			}
			// The new list takes over the service's playback state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void playTrackAt(int index)
	{
		// The list's current index moves first, even when nothing can be played.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		// Without an adapter item or a service, nothing is sent to the service.
		if (item == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		// Each play hands the list over with startIndex 0 and no auto-resume, as in
		// onServiceConnected.
		audioService.startIndex = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);
		startService(intent);
		refreshPlaybackUi();
	}

	/**
	 * R.string.listening_to with the item's title, followed in parentheses by its album, artist and
	 * year where it has them, and by its uri when that is a link: "T (A, R, Y) uri". Without a title
	 * the uri stands alone.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String details = "";
			for (String part : new String[] { item.album, item.artist, item.year })
			{
				// Example: album empty, artist "Band", year "1999" give details "Band, 1999" and
				// text "Song (Band, 1999)".
				if (part != null && part.length() > 0) details += (details.length() > 0 ? ", " : "") + part;
			}
			text = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
			if (item.hasUri()) text += " " + item.uri;
		}
		else if (item != null && item.uri != null)
		{
			text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Below API 23 the permission to change the system settings comes with the install.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Without a TelephonyManager the device counts as a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The RingtoneManager type of the context menu's sound groups 1 (ringtone), 2 (notification)
	 * and 3 (alarm).
	 */
	private static int getRingtoneType(int type)
	{
		// Any type other than 1 or 2 maps to the alarm type.
		return type == 1 ? RingtoneManager.TYPE_RINGTONE : type == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
	}

	/**
	 * Asks for the permission to change the system settings; the settings page answers in
	 * onActivityResult with request code 50, which goes on with the type and index kept here.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		// The type and index are kept so onActivityResult can continue; refusing or cancelling the
		// dialog drops them.
		pendingRequestCode = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The "package:" uri opens the settings page for this app.
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 50);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		new AlertDialog.Builder(this)
				.setMessage(R.string.write_settings_permission_request)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				})
				.create()
				.show();
	}

	/**
	 * Sets the sound of type 1, 2 or 3 once the storage permission is held, asking for it first with
	 * the type as request code; onRequestPermissionsResult goes on from there.
	 */
	private void requestStoragePermissionAndSet(int type, int index)
	{
		pendingRequestCode = type;
		pendingTrackIndex = index;
		// The permission request uses the sound type as its request code, so
		// onRequestPermissionsResult knows which sound to set.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// With the permission held, the sound is set at once and the pending request is cleared.
		setSound(index, getRingtoneType(type));
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Has SetRingtoneService make the track the sound of the RingtoneManager type. That takes mounted
	 * external storage and a track that is no live stream, and for a ringtone a phone.
	 */
	private void setSound(int index, int ringtoneType)
	{
		// The label names the sound type in the error messages below.
		int labelId = ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound;
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		String error = null;
		// The checks run in order and the first failing one gives the message shown; none failing,
		// the service is started.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) error = getString(R.string.unable_to_set_no_external_storage, getString(labelId));
		else if (item == null) error = getString(R.string.error_could_not_get_selected_item);
		else if (item.type.isLiveStream()) error = getString(R.string.unable_to_set_live_stream, getString(labelId));
		else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) error = getString(R.string.unable_to_set_ringtone_on_wifi);
		if (error != null)
		{
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
		// The playlist's folder is sent along with the item.
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * A live stream's statistics are looked up unless its uri is the one whose lookup last failed.
	 */
	private boolean hasNewHtml(String uri)
	{
		// A null uri counts as nothing new, so its statistics are not fetched.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Ends the lookup and, on the main thread, replaces the progress dialog with the track info
	 * dialog: the item's title and description, and the stream's statistics unless the result is
	 * LoadResult.emptyStats().
	 */
	private void showTrackInfoDialog(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				String separator = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// The comparison is by reference against the emptyStats() result.
				if (result != null && result != LoadResult.emptyStats())
				{
					// A stream description is appended to the title after a blank line.
					if (result.getDescription().length() > 0) trackInfoTitle = item.title + separator + separator + result.getDescription();
					// Five lines: online status, current and unique listeners, peak, maximum, and
					// bitrate.
					trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Shows what the service tells of this playlist's playback; broadcasts about another playlist
	 * leave the screen as it is.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored while the service plays another list or there is no service.
			if (!isPlayingCurrentPlaylist()) return;
			String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action))
			{
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE")))
				{
					// Preparing shows the new title and the pause button, with the bar and time
					// reset to the start.
					case Preparing:
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Playing refreshes everything, which also restarts the position poll.
					case Playing:
						refreshPlaybackUi();
						stopBlinking();
						break;
					// Paused swaps the buttons and blinks the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						// Stopped: the controls rest, and a track's title gives way.
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
				}
				// The rows show the current track's play state.
				if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			}
			else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing position reads as 0.
				int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
				if (seekBar != null) seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string.
				setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
			}
			else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
				// An error message replaces the title; refreshPlaybackUi keeps it.
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Takes the playlist the manager loaded or expanded, with this screen's modes; a failed load
	 * expands the playlist instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String prefix = Audio593816_PlaylistManager.getActionPrefix() + "broadcast.";
			boolean loaded = (prefix + "PLAYLIST_LOADED").equals(action);
			if (loaded || (prefix + "PLAYLIST_EXPANDED").equals(action))
			{
				// Decided before the new list replaces this one: a service with no playlist, or
				// with this one, takes the new list.
				boolean handOver = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist newPlaylist = Audio593816_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The modes stored in the preferences override those the loaded list carries.
					newPlaylist.repeatMode = getRepeatMode();
					newPlaylist.shuffleMode = getShuffleMode();
					playlist = newPlaylist;
					// The service's copy is reconciled before the list is redrawn, so the rows
					// show the service's current track.
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (handOver)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// A loaded playlist is saved again with the modes it now has.
					if (loaded) savePlaylist();
					refreshPlaybackUi();
				}
				// Only a successful load keeps the animation running; an expansion stops it.
				if (!loaded) stopRefreshAnimation();
			}
			else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action))
			{
				// A failed load falls back to expanding the playlist from the track arrays.
				expandPlaylist();
			}
			else if ((prefix + "ERROR").equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS")))
			{
				stopRefreshAnimation();
			}
		}
	}

	/**
	 * The service's RINGTONE_SET and ERROR need no change on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Brings the cache entries of the playlist's tracks in line with their files and the player: a
	 * pinned entry whose file is gone is unpinned, a downloaded one is pinned when its file is there
	 * and reset to NONE when not, queued downloads start when allowed, and a PLAYING or STREAMING
	 * mark stays only on the track the service plays. The result tells whether an entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// The fields are read once into locals, since they can change on the main thread while
			// this runs in the background.
			AudioCacheService cache = audioCacheService;
			Playlist list = playlist;
			boolean changed = false;
			if (cache == null || list == null) return false;
			// Without this playlist in the service, playing is AudioItem.empty().
			AudioItem playing = isPlayingCurrentPlaylist() ? audioService.getCurrentItem() : AudioItem.empty();
			// isCancelled is checked before each item, so onStop's cancel ends the loop at the
			// next item.
			for (int i = 0; i < list.size() && !isCancelled(); i++)
			{
				AudioItem item = list.getItem(i);
				if (!cache.isItemCached(item.uri)) continue;
				CacheItem entry = cache.getCacheItem(item.uri);
				// A file counts as kept only when caching is enabled, the entry names a file and
				// that file exists.
				boolean fileKept = CacheSettings.isCacheEnabled() && entry.fileName.length() > 0 && new File(cache.getCachedPath(entry.fileName)).exists();
				if (entry.pinned && !fileKept)
				{
					cache.setItemFlag(item.uri, false);
					changed = true;
				}
				else if (!entry.pinned && entry.state == CacheItem.CacheState.DOWNLOADED)
				{
					if (fileKept) cache.setItemFlag(item.uri, true);
					else cache.setItemStatus(item.uri, CacheItem.CacheState.NONE);
					changed = true;
				}
				// Queued entries are downloaded only when auto-download is on and the item can be
				// downloaded.
				if (entry.state == CacheItem.CacheState.QUEUED && CacheSettings.isAutoDownloadEnabled())
				{
					if (item.isDownloadable()) cache.downloadSimple(item.uri);
				}
				else if ((entry.state == CacheItem.CacheState.PLAYING || entry.state == CacheItem.CacheState.STREAMING) && !AudioItem.areSame(item, playing))
				{
					cache.setItemStatus(item.uri, CacheItem.CacheState.STOPPED);
					changed = true;
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Runs on the main thread; the rows are redrawn only when an entry changed.
			if (changed && recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
	}
}
