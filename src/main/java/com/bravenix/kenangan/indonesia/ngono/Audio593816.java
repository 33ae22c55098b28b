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
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();	
	int appVariant = -1;

	private int toolbarColor;		
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * -1 means no request is pending; both values are set together and cleared together.
	 */
	private int pendingRequestCode = -1;	
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;	
	private int defaultColor = -536870913;
	private int accentColor = -536870913;	
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;		
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;		
	private SetRingtoneReceiver setRingtoneReceiver;		
	private PlaylistManagerReceiver playlistManagerReceiver;		
	private LocalBroadcastManager localBroadcastManager;		
	private CacheSyncTask cacheSyncTask;
	private TextView trackTitleView;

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
	volatile String lastBadHtml;

	private boolean playlistIsExpandable;	
	private boolean autoPlayPending;	
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;	
	boolean showingTrackInfo;
	private Playlist playlist;
	private int autoPlayTrack = -1;	
	
	private CacheBinding serviceSession;
	
	private SeekBar seekBar;	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;		
	
	/**
	 * Created with the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
    	public final void run()
    	{
    		// The controls may not be inflated yet when a tick fires.
    		if (currentTimeView != null)	
    		{
	        	currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
	        	progressVisible = !progressVisible;
    		}
    	}		
	});		
	/**
	 * Starts false, so the first blink tick hides the time and the next one shows it.
	 */
	private boolean progressVisible = false;
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
    	public final void run()
    	{
    		if (audioService == null) return;	
    		if (seekBar == null) return;        	
    		
    		int pos = audioService.getCurrentPosition();
    		// A position of -1 means none is available; the time text is reset to 0:00 instead of
    		// formatting -1.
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
    		
    		// The updater reschedules itself every 1000 ms only while playing. Once paused or
    		// stopped the loop ends and has to be posted again to resume.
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
			// The binder holds a reference whose target can be null, which is why audioService is
			// null-checked before use below.
			audioService = (AudioService)((ServiceBinder)service).reference.get();
			serviceBound = true;						
							
			refreshPlaybackUi();            	            	    		            
            
            // Paused playback of this playlist is marked by blinking the current time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
            	startBlinking();        			
            }
            
            if (playlist != null && audioService != null)
            {
            	Playlist serviceList = audioService.getPlaylist();
            	if (serviceList != null && serviceList.getCount() != 0)
            	{
            		// When the service already plays this same list, the activity adopts the
            		// service's instance, so both share one object and one current index. A
            		// different non-empty list on the service is left alone and not replaced.
            		if (playlist.isSamePlaylist(serviceList)) 
            		{
            			playlist = serviceList;
            			// A reused playlist starts with a zero retry count and no stop request,
            			// the same as a newly assigned one.
            			audioService.retryCount = 0;
            			audioService.setStopRequested(false);
            			
            			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            			if (adapter != null) adapter.setPlaylist(serviceList);
            		}
            	}
            	else
            	{
            		// An empty or missing service playlist is replaced with this one before any
            		// auto-play below.
            		audioService.setPlaylist(playlist);
            		audioService.retryCount = 0;
            		audioService.setStopRequested(false);
            	}
            
            	// An explicit AutoPlayTrack index wins over autoPlayPending. Both are cleared
            	// after use so a later reconnect does not start playback again.
            	if (autoPlayTrack >= 0)
            	{
            		playTrackAt(autoPlayTrack);
            		autoPlayTrack = -1;	
            		autoPlayPending = false;
            	}
            	else if (autoPlayPending)
            	{
            		playTrackAt(0);
            		autoPlayPending = false;
            	}
            }
            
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
			audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
			cacheServiceBound = true;             
			
			// The shared cache must be selected before the per-activity cache file is merged into
			// it and deleted.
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
		// -1 means no toolbar colour was chosen; the controls keep their current background.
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

		// The list position is saved on every pause so recreation can restore it.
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

		// With NO_ID the inflated layout keeps its own root id instead of taking the stub's id.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
        
        // Buttons are looked up only if not already set.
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
		        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =  new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                        
        if (appVariant == -1) appVariant = ApplicationConstants.getAppVariant(this);
                
        boolean pendingShowTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingShowTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");		
			// A track info lookup that was still running also reopens the info flow.
			if (trackInfoItem != null) pendingShowTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");    	
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");		
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }           
        
        Intent intent = getIntent();
        if (intent != null)
        {
			// -1 means no track is to be auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);	
        	intent.getBooleanExtra("fromNotification", false);
        }
        
    	// Reset on every create; only the intent's AutoPlayTrack index can request auto-play here.
    	autoPlayPending = false;
        
        // While the playlist manager is already loading or expanding, no second load is started.
        // Only the flags are set, and the refresh animation is resumed if an expansion is running.
        if (Audio593816_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio593816_track_types, R.array.Audio593816_track_files);
        	
            if (playlistIsExpandable)
            {
            	// Initiate a task to load the previous playlist async
            	needRefreshAction = true;
             	
            	// 86400000 ms is 24 hours, so a cached playlist up to a day old may be reused. The
            	// limit drops to 0 when track info is showing or about to be shown again, which
            	// forces a fresh load.
            	long maxAge = !showingTrackInfo && !pendingShowTrackInfo ? 86400000L : 0L;	// No cache when trying to show track info
            	requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio593816/playlist_24";
                // The track arrays are read as parallel lists, one entry per track.
                Playlist.Builder resourceExpander = expander.fromResources(this, R.array.Audio593816_track_files, R.array.Audio593816_track_titles, R.array.Audio593816_track_descriptions, R.array.Audio593816_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
    			
	        	refreshList();
            }
        }
        else
        {
        	// After recreation the flags restored from savedInstanceState above are kept instead
        	// of being recomputed.
        	if (savedInstanceState == null)	
        	{
        		needRefreshAction = Playlist.isExpandable(this, R.array.Audio593816_track_types, R.array.Audio593816_track_files);
        		playlistIsExpandable = needRefreshAction;
        	}
        	
        	if (Audio593816_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) displayRotation = display.getRotation();

		applyToolbarColors(-1);
    }
	
	private void refreshList()
	{
		if (recyclerView == null) return;
        
        // The adapter is created once; later refreshes only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593816));
        }
        else
        {
        	PlaylistAdapter audioPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if (audioPlaylistAdapter != null) audioPlaylistAdapter.setPlaylist(playlist);
        }		
        
		// The saved position is restored after the data is set, so it applies to the new rows.
		restoreListPosition();
		
		// Play from autoPlay
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isOnService = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter than ||, this plays when the service is stopped, or
				// when it is paused on a different playlist. A paused service already holding this
				// playlist is left paused.
				if (audioService.isStopped() || audioService.isPaused() && isOnService == false) playTrackAt(autoPlayTrack);					
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending) return;
				
				boolean isOnService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && isOnService == false) playTrackAt(0);					
			}
			// Cleared only when both playlist and service exist; otherwise onServiceConnected
			// performs the pending auto-play.
			autoPlayPending = false;
		}
	}	
	
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593816.PlaylistManager.action.SAVE", null, this, Audio593816_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593816_playlist.json");
        // The current playlist is handed to the manager before the SAVE intent starts, so the
        // service finds it when it handles the action.
        Audio593816_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }			
	
	private void startRefreshAnimation()
	{
        // If the refresh item does not exist yet, startProgressWhenReady makes onCreateOptionsMenu
        // call this again once it does.
        boolean showRefreshAnimation;	// Wait for the menu item when it doesn't exist yet
        if (refreshMenuItem != null)
        {	
    		android.support.v4.view.g.b(refreshMenuItem);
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
    		android.support.v4.view.g.a(refreshMenuItem);
        }
        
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
        		// SEQUENTIAL checks "off"; any other shuffle mode checks "on".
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
        		// OFF and any unlisted repeat mode fall back to checking "off".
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
    	
        // The refresh item exists only for expandable playlists. Otherwise the reference is nulled
        // so later start/stop calls skip the removed item.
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
				// The list position is saved before expansion so the list can return to the same
				// spot.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}			
			case R.id.repeat_mode_all:
			{
				// Without a playlist the repeat items are not handled here and pass to the
				// superclass.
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
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();		
					// The no_track placeholder is not treated as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isWebUrl())
					{
						// A web URL is appended after a space, e.g. the listening_to text followed
						// by " " and the track uri.
						if (text.length() > 0) text += " ";
						text += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}
				
				// With nothing to share, the app name fills the listening_to text.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ApplicationConstants.getSimpleAppName(this, appVariant));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");				
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}
			// handled stays false, so the superclass also receives the shuffle items.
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
				if (audioService != null)
				{
					// Stopping goes through an intent to the service's own class with its stop
					// action.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				handled = true;
				break;
			}
			default:
				break;
		}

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
		return parentChecker.check(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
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
		// The pending request is retried only when settings can now be written and both pending
		// values were recorded. Otherwise both are cleared to -1.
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
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		// The pending lookup and its item are dropped together with the activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;	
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
			    // Kept in a field so onPrepareDialog can fill it each time the dialog is shown.
			    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			    
			    result = new android.support.v7.app.c.a(this)
			           .a()
			           .a(trackInfoView)	
			           .a(new DialogInterface.OnClickListener()
			           {
			        	   @Override
			               public final void onClick(DialogInterface dialog, int which)
			               {
			            	   // Both closing the dialog and cancelling it clear the flag, so it
			            	   // stays true only while the dialog is up.
			            	   showingTrackInfo = false;
			               }
			           })
			           .a(new DialogInterface.OnCancelListener()
			           {
			        	   @Override
						   public final void onCancel(DialogInterface dialog)
						   {
			            	   showingTrackInfo = false;
						   }
					   })
			           .b();
			    break;			    
			}
			case 3:
			{
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        result = progressDialog;
		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		        {
		        	@Override
		            public final void onCancel(DialogInterface dialog)
		            {
		                // Cancelling the progress dialog also cancels the lookup and drops its
		                // item. removeDialog runs only when a task existed.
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
			// The dialog is filled only while showingTrackInfo is set, from the fields kept across
			// recreation.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
		   	        // An empty title shows the placeholder string instead of a blank line.
		   	        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);   				
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	   	        // Each section's heading, line and text are hidden together when its value is null
	   	        // or empty.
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
		                if (scrollview != null)
		                {
		                	// Posted so the scroll is applied after the restored text has been
		                	// laid out.
		                	scrollview.post(new Runnable()
		                	{ 
		                		@Override
		                	    public final void run()
		                	    { 
		                	        scrollview.scrollTo(0, trackInfoScrollY); 
		                	    } 
		                	});
		                }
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
			// A final copy is needed for the listener; the field may be cleared before the result
			// arrives.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams start a metadata lookup only when hasNewHtml allows it; otherwise
				// the dialog opens at once with empty stats.
				if (item.trackType.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfoLoaded(LoadResult result)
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
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoLoaded(LoadResult result)
					{
						showTrackInfoDialog(item, result);
					}
				};
				
				// Assets are opened relative to the playlist folder. For folder "music" and uri
				// "a.mp3" the path is "music/a.mp3"; a null or empty folder uses the uri as is.
				if (item.isAsset())
    			{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
				    try
				    {
					    String path = item.uri;
						String filePath = playlist.folder;
						String assetPath = filePath != null && !"".equals(filePath) ? filePath + "/" + path : path;
					    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					    return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						
						// If the asset cannot be opened, task and item are dropped so no result is
						// awaited.
						trackInfoTask = null;	
						trackInfoItem = null;	
						
			            // Removal is posted rather than called directly because this runs while
			            // dialog 3 is still being prepared.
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
			            return;
					}
    			}
				
				FileMetadataTask fileTask = new FileMetadataTask(listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}
			
			// Without an item there is nothing to look up, so the progress dialog is closed.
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

	@Override
	public boolean onPrepareOptionsMenuDummyGuard()
	{
		return false;
	}
}
