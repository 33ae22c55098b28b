/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, sending each command as a started-service intent and reading state back from the
 * service object and from local broadcasts. The playlist is either built straight from resource
 * arrays or, when it is expandable, obtained from Audio594094_PlaylistManager, which loads,
 * expands and saves it in the background and answers through PlaylistManagerReceiver. Binding,
 * receiver registration and control refresh happen in onStart and are undone in onStop. Service
 * callbacks and broadcasts take effect only while the activity and the service hold playlists that
 * isSameAs matches, ideally the very same instance. Shuffle and repeat modes live in a named
 * preferences file and the list scroll position in the activity's own preferences, while context
 * menu actions cover track info dialogs, sound settings behind permission prompts, sharing and
 * cache downloads.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.Manifest;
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

/**
 * Audio main activity.
 */
public class Audio594094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener
{
    /**
     * Inflates audio_main, the layout whose views onCreate and the other methods look up by id.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio594094_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int windowTextColor)
    {
        // -1 means no window color was supplied. toolbarColor and the controls background then
        // keep their current values, but the text colors below are still applied.
        if (windowColor != -1)
        {
            toolbarColor = windowColor;

            // The controls bar may be absent, and the null check keeps a missing bar from failing
            // here.
            LinearLayout controls = findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(windowTextColor);
    }

    // Request codes
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as permission request codes and as the setting code checked in
     * checkStoragePermission, so each maps to one RingtoneManager type in
     * onRequestPermissionsResult. 50 only identifies the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Stuff for the playlist context menu
    private static final int CONTEXT_RINGTONE = 1;
    /**
     * These are used as context menu group ids. onContextItemSelected switches on the group, while
     * the item id carries the playlist position, so the values must stay distinct from each other.
     */
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_EDIT_TAGS = 6;
    private static final int CONTEXT_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_STREAM = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESUME = 18;
    private static final int CONTEXT_DELETE_CACHE = 19;

    private static boolean sDefaultFlag = true;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // State variables
    int sourceId = -1;
    /**
     * -1 in both fields means no permission flow is pending. The pair holds the setting code and
     * track index while the user answers the write-settings screen or the storage prompt, and each
     * exit path of that flow resets them to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide when a stopped state may blank the title.
     */
    private String statusText;
    /**
     * One Toast is reused by showToast, so a new message replaces the old one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting values, replaced by applyToolbarColors at the end of onCreate when it finds a color
     * to use.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set when the framework asks for retained non-configuration state, and cleared again in
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * Feature switches are checked twice: when the context or options menu is built, and again
     * when an item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    // Playlist download management
    private boolean playlistExpandable;

    // Stuff for the track info dialog
    String trackTitle;
    /**
     * Together with trackTitle, these hold the track info dialog text. fillTrackInfo fills them,
     * onPrepareDialog shows them, and they are saved across recreation so a reopened dialog shows
     * the same content.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState reads it and onPrepareDialog
     * reapplies it after layout. A value of 0 shows new content from the top.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched. After recreation, a non-null value also tells
     * onCreate that a fetch was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which the stream info fetch is not repeated, compared through
     * isDifferentFromLastHtml. It is volatile, so reads see the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Request to play from index 0 once both a playlist and the service exist. onCreate sets it
     * false, and the connection callback and refreshList consume it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Animation state variables
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation should run but the menu item did not exist yet, so
     * onCreateOptionsMenu starts it later.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is cleared
     * after the first attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBound tracks an established AudioService connection. serviceBinding marks a
     * bindService call that has been made but not yet undone, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * The activity's playlist. After the service connects, it may be replaced by the service's own
     * instance so both share the current index and the modes.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True while the cache service connection is up.
     */
    private boolean cacheBound;

    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();

    // Keep track of device orientation
    private int displayRotation = -1;

    // Broadcast receivers and LocalBroadcastManager for monitoring service broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingCacheItem;

    // Task for syncing cache states with the playlist
    private MetadataCacheTask cacheTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Runs when AudioService binds, either from onStart or from playTrackAt. It adopts or hands
     * over the playlist, runs any pending autoplay, and refreshes the controls and indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, so any other binder type would fail here. The
            // service object is taken from its serviceRef.
            Audio594094.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            // Set a flag so we know we are connected
            serviceBound = true;

            // Update the interface to reflect the current state of the service
            updateControls();

            // If the service is paused on our playlist, blink the time display
            if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinkTitle();
            }

            // If the service already holds a non-empty list that isSameAs ours, its instance
            // replaces ours; otherwise the service is given our list. In both cases startIndex is
            // reset to 0 and auto resume is turned off.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        // Use the service's instance so both share the same playback state
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it takes the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist, because && binds tighter than ||. Example: a service paused on this
                // same playlist gives canAutoPlay false, so the user's paused track is left alone.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track index wins over the general autoplay request, and both are
                // cleared after one attempt.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the indicators based on what the service says.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its last reference until a
            // reconnect or onDestroy replaces it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it records the service and selects the cache
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio594094.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Set up the right cache file for this source
            audioCacheService.selectCache("audio_cache.dat");
            // mergeAndDelete runs after selectCache: it is given the per-activity file name, while
            // selectCache takes the shared name.
            audioCacheService.mergeAndDelete("Audio594094_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. startBlinkTitle and
     * stopBlinkTitle start and stop the timer, and stopping forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time text to the service's position, then reposts itself after
     * 1000 ms while the service plays, so polling ends by itself once playback pauses or stops. A
     * position of -1 gives progress -1, which the seek bar clamps to its minimum, and the text
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Returns without reposting when the service or the seek bar is gone, which ends the
            // chain, for example after onStop sets seekBar to null.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int currentPosition = audioService.getPosition();

            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            // Keep reposting while playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * Positions below zero, such as the recycler's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int pos)
    {
        if (pos < 0)
            return;

        playTrackAt(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds actions for the long-pressed row. The item id is the playlist position and the group id
     * is the action, which onContextItemSelected decodes. An invalid position gets no menu items
     * at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || playlist.isValidIndex(position) == false)
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered for any non-null item, independent of the feature switches.
            menu.add(CONTEXT_EDIT_TAGS, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Setting a ringtone also requires a phone radio; see hasTelephony.
        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Builds the controls, restores saved state and starts getting the playlist. audioService is
     * always null here, because binding first happens in onStart, so any autoplay waits for
     * onServiceConnected or a later refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio594094_activity_title);

        // The controls come from a stub, which is replaced in the view hierarchy by the inflated
        // layout.
        ViewStub musicControls = findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id it has in music_controls, because
            // ViewStub only overrides that id when an inflated id is set.
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // The null checks keep any button found earlier. Each button routes its clicks to onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // recyclerView is used without null checks from here on, so audio_main must contain the
        // recycler id.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset. The app name resource id from AppInfo is used in the share fallback
        // text.
        if (sourceId == -1)
            sourceId = AppInfo.getNameResId(this);

        // True when a track info dialog was showing or a fetch was pending before recreation. It
        // chooses the cache age for the playlist load below.
        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // Restore showing track info flag
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key spelling LastBad7Html must match the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the item whose track info was being fetched
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending item means track info was still being fetched
            if (pendingItem != null)
                restoringTrackInfo = true;

            // Restored so a dialog reopened by the framework shows the previous values, since
            // onPrepareDialog reads these fields.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore state
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title also writes statusText again.
            if (statusText != null)
                setTrackTitle(statusText);

            // Whether the refresh animation should start once the action is ready
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // If we need a refresh action, restore this value
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored so the branch below need not recompute it while the manager is still busy.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // Only on a fresh start, so a recreated activity does not replay the launch request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, this activity starts the work itself; otherwise it waits for the
        // running load or expand to broadcast its result.
        if (Audio594094_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // An expandable playlist is loaded asynchronously and arrives through
            // PlaylistManagerReceiver. A fixed playlist is built synchronously in the else branch.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594094_track_types, R.array.Audio594094_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: on a fresh start both flags are false, so fromCache is true and a saved
                // playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old is requested.
                // When a track info dialog is being restored, the max age passed is 0.
                boolean fromCache = this.showingTrackInfo == false && restoringTrackInfo == false;
                loadPlaylist(fromCache ? 24 * 60 * 60 * 1000 : 0);
            }
            else
            {
                // Built synchronously from the four resource arrays with the stored shuffle and
                // repeat modes, using the same id string as expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio594094/playlist_29";
                expander = expander.fromResources(this, R.array.Audio594094_track_files, R.array.Audio594094_track_titles, R.array.Audio594094_track_descriptions, R.array.Audio594094_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                // audioService is still null on this path, so refreshList only sets up the adapter
                // and the list position.
                refreshList();
            }
        }
        else
        {
            // On recreation the saved values already hold these, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null)
            {
                // Grab this info prior to the async operation of waiting for the playlist to load
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594094_track_types, R.array.Audio594094_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand in progress shows the refresh animation, or marks it to start once the
            // menu exists.
            if (Audio594094_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad view
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Initialize the display rotation value
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // displayRotation stays -1 when no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping the list
     * afterwards, then restores the saved scroll position. Pending autoplay follows the same rule
     * as the service connection: play only if the service is stopped, or paused on another
     * playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594094));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Now handle autoplay, if needed
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play if stopped, or if paused on a different playlist
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing is pending, so it returns early and leaves autoPlayPending unchanged.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Selects the index in the activity's playlist. When both the adapter item and the service
     * exist, it hands the playlist to the service and sends the play action with TRACK_INDEX;
     * without a service, only the selection changes. The adapter is read from recyclerView without
     * a check, so onCreate must have set it.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            // Force the audio service to use the activity's playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;

            // startService above already delivers the play command. Binding here only obtains the
            // service reference, and onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the max age in milliseconds.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAgeMillisecs)
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.action.LOAD", null, this, Audio594094_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594094_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillisecs);

        startService(intent);
    }

    /**
     * Only expandable playlists are refreshed on restart. EXPANDED runs the expansion again, SAVED
     * reloads with a one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio594094_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, so the key names must match there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when set, so a missing key restores as null in onCreate.
        if (pendingItem != null)
        {
            // Remember which item track info was being fetched for
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether we were showing a track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it shows. Otherwise no
        // key is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save current track info dialog data
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Save state
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saving the scroll position here covers every way the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        // Clear the flag saying this activity was retained
        retainedInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Don't save while the playlist manager is still saving or expanding
            if (Audio594094_PlaylistManager.isSavingOrExpanding(this) == false)
                savePlaylist();
        }

        // A running cache sync is cancelled so it does not touch the list after the activity
        // stops.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed binding is undone. Both flags are cleared so that onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are removed and nulled so onStart registers fresh ones, matching its null
        // checks.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Allow to be garbage collected when activity isn't active.
        titleView = null;
        seekBar = null;

        // This also clears refreshInProgress, so a later menu creation does not restart the
        // animation unless another start is requested.
        stopRefreshAnimation();
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Start and bind the audio service if not already bound or binding
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with player type 0 is used only for binding with BIND_AUTO_CREATE,
            // which creates the service if needed without delivering a start command.
            Intent startServiceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Service broadcasts handled by AudioServiceReceiver. TRACK_CHANGED matches this
            // filter, but that receiver takes no action on it.
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Each outcome of a load, save or expand request arrives through this filter.
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update our interface to reflect the state.
        updateControls();
    }

    /**
     * A named file for the shuffle and repeat modes, separate from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE intent, which
     * only names the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.action.SAVE", null, this, Audio594094_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594094_playlist.json");
        Audio594094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh expansion. A playlist carrying only this list's id, load mode, modes and
     * owner is registered first. The manager then receives the resource array ids, the file name
     * and a request to save after expanding, and the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // Built with the application context rather than the activity.
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594094_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594094/playlist_29";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio594094_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594094_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594094_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594094_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594094_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594094_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the control bar buttons. Commands for the active playlist go to the service as
     * intents, while prev and next only move the activity's own selection when the service holds
     * another playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play first hands the activity's playlist to the service, so the index sent
                // refers to that list. With no playlist, index 0 is sent.
                if (audioService != null)
                {
                    // Force the audio service to use the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (id == R.id.prev)
            {
                // When the service holds this list, the service moves to the previous track.
                // Otherwise only the activity's selection steps back and the rows redraw.
                if (isActivePlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.next)
            {
                if (isActivePlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (id == R.id.indicator_shuffle)
            {
              // Toggles between the two modes and confirms with a toast.
              if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
              {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
              }
              else
              {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
              }
            }
            else
            if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; other values are ignored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, updates the indicator,
     * stores the mode name under PLAYLIST_MODE, and shows confirmMsg when it is non-empty. commit
     * writes to disk before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only reshuffle the service list when it differs from the activity's
                if ((playlist == null || servicePlaylist.hasSameOrder(playlist) == false))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirmMsg != null && confirmMsg.length() > 0)
            showToast(confirmMsg);
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted with secondaryColor. SHUFFLE keeps the icon
     * and uses accentColor, so the mode shows by color alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton view = findViewById(R.id.indicator_shuffle);

        if (view != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the indicator, and
     * stores the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirmMsg != null && confirmMsg.length() > 0)
            showToast(confirmMsg);
    }

    /**
     * OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the repeat icon in accentColor, so OFF and ALL differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * loadShuffleMode defaults to SEQUENTIAL, so it returns null only when getPrefs gives null.
     * Only then are the playlist, the service and finally SEQUENTIAL consulted, in that order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode state = loadShuffleMode();

        if (state == null)
        {
            if (playlist != null)
                state = playlist.shuffleMode;
            else if (audioService != null)
                state = audioService.getShuffleMode();
            else
                state = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return state;
    }

    /**
     * As with shuffle, the fallback chain runs only when getPrefs gives null, and it ends at OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode state = loadRepeatMode();

        if (state == null)
        {
            if (playlist != null)
                state = playlist.repeatMode;
            else if (audioService != null)
                state = audioService.getRepeatMode();
            else
                state = Playlist.RepeatMode.OFF;
        }

        return state;
    }

    /**
     * Load the current shuffle mode setting.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode state = null;

        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name,
            // so only names written by setShuffleMode belong under this key.
            String stateName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            state = Playlist.ShuffleMode.valueOf(stateName);
        }

        return state;
    }

    /**
     * Load the current repeat mode setting.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode state = null;

        if (prefs != null)
        {
            // The same rule holds for REPEAT_MODE: only names written by setRepeatMode may be
            // stored.
            String stateName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            state = Playlist.RepeatMode.valueOf(stateName);
        }

        return state;
    }

    /**
     * When enabled, Share is pinned to the action bar. The refresh item is kept only when
     * needRefreshAction is true, and this is where a pending refresh animation finally starts.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu (this adds items to the action bar if it is present).
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            // Kept for startRefreshAnimation and stopRefreshAnimation, which can only animate once
            // this reference exists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Restore the refresh animation now that we have the menu.
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        // The scroll position is saved before the expansion, so refreshList can restore it when
        // the expanded list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // handled stays false here, so the superclass also sees these items. setShuffleMode gets
        // no message, so no toast appears.
        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off:
            setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat items act only when a playlist exists; otherwise handled stays false.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.share:
        {
            // The share text prefers the service: its now-playing text unless empty or equal to
            // no_track, then the current item's uri. Without a service track, the activity's
            // current item is used. Example: text Song with a uri gives listening_to(Song)
            // followed by a space and the uri.
            String nowPlayingText = "";

            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, trackTitle);

                AudioItem item2 = audioService.getCurrentItem();

                if (item2 != null && item2.hasUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }

            // When no text was built, the app name looked up through sourceId fills the
            // listening_to text.
            if (nowPlayingText.length() == 0)
            {
                // Fallback
                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(i);
            handled = true;
            break;
        }
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Display a toast.
     *
     * @param text
     */
    private void showToast(String text)
    {
        // Null or empty text shows nothing. The single toast is created lazily and its text
        // replaced, so quick repeats update one toast.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The activity counts as active when the service holds a playlist that isSameAs the
     * activity's. The receivers and controls ignore service state otherwise.
     */
    private boolean isActivePlaylist()
    {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A background pass that reconciles each playlist item's cache record with the files on disk
     * and with what the service plays. It returns Boolean true when any record changed, and
     * onPostExecute then redraws the list. It reads the activity's fields from a worker thread
     * through its activity reference.
     */
    final class MetadataCacheTask extends AsyncTask
    {
        Audio594094 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean produced by doInBackground.
            Boolean changed = (Boolean)result;

            if (isCancelled() == false && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.audioCacheService != null)
            {
                // The settings are read once per pass, so a change during the pass applies on the
                // next one.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and samePlaylist being false keeps any row from being treated as
                    // the playing track.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early once the task is cancelled; changed then reports only
                    // the records touched so far.
                    for (int i = 0, j = activity.playlist.size(); i < j && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean sameTrack = AudioItem.areSame(item, serviceItem);

                        // Only items that already have a cache record are checked here.
                        if (activity.audioCacheService.isItemCached(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Pinned records lose their flag when caching is off or their file is
                            // gone.
                            if (cacheItem.pinned)
                            {
                                if (!(cachingEnabled && isCachedFileAvailable(activity, cacheItem.fileName)))
                                {
                                    // File has been removed after it was cached.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Check that the downloaded file still exists in cache.
                                if (cachingEnabled && isCachedFileAvailable(activity, cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                // A downloaded record is reported as changed in both outcomes: its
                                // flag is set when the file exists, and its status reset to NONE
                                // when it does not.
                                changed = true;
                            }

                            // Check on the states of the cache items
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto download on, queued items are downloaded unless they are
                            // not downloadable or are live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadSimple(item.uri);
                            }
                            else
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack))
                            {
                                // Not the track being played, so it must not be shown as playing.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused. In any other state the row is left as it is and the
                        // loop moves on.
                        if (samePlaylist && sameTrack)
                        {
                            // Update state of playing item to reflect state of playback
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying())
                            {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(uri, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only file checks run. Pinned items with a missing file,
                    // or with caching off, are unflagged; downloaded items are flagged or reset to
                    // NONE; other records are skipped.
                    for (int i = 0, j = activity.playlist.size(); i < j && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.isItemCached(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.pinned)
                            {
                                if (cachingEnabled && isCachedFileAvailable(activity, cacheItem.fileName))
                                    continue;

                                // File has been removed after it was cached.
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                // Check that the downloaded file still exists in cache.
                                if (cachingEnabled && isCachedFileAvailable(activity, cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }
    }

    /**
     * False when the cache service is missing or the path is null or empty. Otherwise, whether the
     * file at the service's cached path for that name exists.
     */
    private static boolean isCachedFileAvailable(Audio594094 activity, String path)
    {
        return activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Receives the success and error broadcasts of SetRingtoneService; onStart registers it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playlist manager's answers. A loaded or expanded list becomes the activity's
     * playlist and is handed to the service, a missing saved list triggers an expansion, and an
     * expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the service had the same playlist as the activity is replacing.  If so,
                // the service instance will need to be updated with the new instance.
                boolean replaceServiceList = true;

                // replaceServiceList stays true when the service has no playlist or one that
                // isSameAs the old activity list. It becomes false when the service is missing or
                // holds another list, which is then left in place.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    replaceServiceList = false;

                // Save playlist type here in case it gets clobbered by assignment
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is handed over through the manager's static field, not through
                // the broadcast.
                Playlist currentPlaylist = Audio594094_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    // The modes read before this assignment are reapplied, so loading does not
                    // change the user's shuffle and repeat choice.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist compares the service's list with this new instance,
                    // which is now also the playlist field.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update these according to what the current playlist (and possibly service) define
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist in case it has added new items
                    savePlaylist();

                    // Runs only when the service held no list or the same one.
                    if (replaceServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A service paused on this list makes the time blink, as it does after
                    // connecting.
                    if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinkTitle();
                    }
                }
            }
            else
            if ("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is built again from resources.
                expandPlaylist();
            }
            else
            if ("com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the service had the same playlist as the activity is replacing.  If so,
                // the service instance will need to be updated with the new instance.
                boolean replaceServiceList = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    replaceServiceList = false;

                // Save playlist type here in case it gets clobbered by assignment
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio594094_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update these according to what the current playlist (and possibly service) define
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the animation ends after each expand
                // result.
                stopRefreshAnimation();
            }
            else
            if (!"com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bravenix.kenangan.indonesia.ngono.Audio594094.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR broadcast reaches here. Its STATUS extra names a PlaylistStatus
                // constant, and valueOf throws on any other text.
                String status = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign newPlaylist to the playlist field first, so the isIdentical check
        // compares the service list with the new instance. A service list that is neither
        // identical to nor isSameAs the new one is left alone, and the method returns before
        // setPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.ensureInitialized();

                if (!serviceList.isIdentical(playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    // Try to keep the same track index, but verify that the track matches.
                    int newIndex = serviceList.getCurrentIndex();

                    // The old index is reused only if the new list has the playing track there.
                    // Otherwise the new list is searched by item first, then by URI.
                    if (newIndex == -1 || AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem()) == false)
                    {
                        // Search the new list for what is being played
                        AudioItem item = audioService.getCurrentItem();

                        // Example: the service list is at index 3, but the new list moved that
                        // track to 5, so areSame fails at 3 and indexOf finds 5. If indexOf and
                        // indexOfUri both give -1, isValidIndex rejects it and the new list's
                        // current index is not changed.
                        if (item != null)
                        {
                            newIndex = newPlaylist.indexOf(item);

                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }

                // The new list records the service's playback state whenever the service had a
                // list.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * activity's playlist; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isActivePlaylist() == false)
                return;

            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, and resets the position
                    // to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlinkTitle();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop may have nulled seekBar, so it is looked up again.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkTitle();

                        // A stopped track blanks the title unless the title already shows the
                        // no_track text.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");

                        break;
                    // updateControls also posts progressRunnable, which then updates the position
                    // each second.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinkTitle();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTitle();
                        break;
                    default:
                        break;
                }

                // Inform the list that the item may have changed state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The playback position changed, so update our seekbar accordingly.
                    int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else
            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title currently reads no_track.
                String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        text = "";
                }

                setTrackTitle(text);
            }
            else
            if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text.
                String message = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved and compared later.
     * The view is found lazily and cached in titleView.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The view is looked up lazily and cached in currentTimeView, which the blink timer also
     * toggles.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Collapsing the refresh item's action view stops the animation; refreshInProgress is cleared
     * in any case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    /**
     * Example: called before the options menu exists, refreshMenuItem is null, so
     * refreshInProgress becomes true and onCreateOptionsMenu starts the animation later. With the
     * item present, it expands now and the flag is set false.
     */
    private void startRefreshAnimation()
    {
        boolean needSet = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needSet = false;
        }

        refreshInProgress = needSet;
    }

    // Entry point for the track info callbacks
    static void deliverTrackInfo(Audio594094 activity, AudioItem item, LoadResult stats)
    {
        // Forwards the item and stats unchanged to showTrackInfo on the given activity.
        activity.showTrackInfo(item, stats);
    }

    // The steps of showTrackInfo for the track info callbacks that fill the fields themselves
    // (Audio594094$17 and $18): the fetch has ended, so no task runs any more.
    static void hideTrackInfoProgress(Audio594094 activity)
    {
        activity.trackInfoTask = null;
    }

    // The new fields are shown from the top.
    static void populateTrackInfo(Audio594094 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    // No item waits for its track info any more.
    static void clearTrackInfoCache(Audio594094 activity)
    {
        activity.pendingItem = null;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler: progress dialog
     * 3 is removed, the fields are filled, the scroll is reset and dialog 2 is shown. The posted
     * work runs on the thread that created the handler, the one the activity was constructed on.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult stats)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Don't need progress dialog any more
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stats, the title gains the stats description and a block of status lines is built.
     * Artist, album and year are always blank here, so onPrepareDialog hides those rows.
     * emptyStats is compared by identity, not by content.
     */
    private void fillTrackInfo(AudioItem item, LoadResult stats)
    {
        String shoutcastInfo;

        if (stats != null && stats != LoadResult.emptyStats())
        {
            String lineBreak = System.getProperty("line.separator");

            // Example: title Radio with description Jazz gives Radio, two line separators, then
            // Jazz. An empty description leaves just Radio.
            trackTitle = stats.getDescription().length() > 0 ? item.title + lineBreak + lineBreak + stats.getDescription() : item.title;
            // A non-zero online value is shown as online, and zero as offline.
            shoutcastInfo = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineBreak + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + lineBreak + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + lineBreak + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + lineBreak + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackTitle = item.title;
            shoutcastInfo = "";
        }

        trackShoutcast = shoutcastInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Chooses accentColor from the hint, or, when the hint is -1, from the toolbar theme's text
     * color. It derives secondaryColor as the theme's inactive version of that color, then tints
     * the controls. With hint -1 and theme attribute 0, accentColor keeps its previous value and
     * secondaryColor equals it.
     */
    private void applyToolbarColors(int colorHint)
    {
        int customColor = colorHint;

        if (customColor == -1)
        {
            int toolbarTheme2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme2 != 0)
            {
                customColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme2));
                accentColor = customColor;
            }
        }
        else
        {
            accentColor = customColor;
        }

        secondaryColor = accentColor;

        int toolbarTheme2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme2 != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme2), accentColor);
        }

        // Play, pause, prev, next, the title and both times use accentColor. The shuffle and
        // repeat indicators start in secondaryColor until their update methods set them.
        ImageView v = findViewById(R.id.play);

        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        v = findViewById(R.id.pause);

        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(accentColor);

        tv = findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(accentColor);

        v = findViewById(R.id.prev);

        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        v = findViewById(R.id.next);

        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        v = findViewById(R.id.indicator_shuffle);

        if (v != null)
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        v = findViewById(R.id.indicator_repeat);

        if (v != null)
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Example: title Song, artist A, no album and year 1999 give Song (A, 1999); with a uri, a
     * space and the uri follow. A title-less item gives just its uri, and a null item gives an
     * empty part. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlayingText = title + " (";
                    if (haveArtist)
                    {
                        nowPlayingText += artist;

                        if (haveAlbum)
                            nowPlayingText += ", " + album;

                        if (haveYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        nowPlayingText += album;

                        if (haveYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (haveYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = title;
                }

                if (item.hasUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The write-settings screen returns no useful result code, so the permission is checked again.
     * If it was granted and a request is pending, the flow continues with the storage permission
     * for the saved setting and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // There's no real result code here, so just check if the permission has been granted
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                    checkStoragePermission(permissionRequestType, permissionTrackIndex);
            }
            else
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. It records the request, then either asks for the storage
     * permission, with an explanation dialog first when Android suggests one, or, if already
     * granted, starts the matching setting right away and clears the record. The setting code
     * doubles as the permission request code, so onRequestPermissionsResult can tell the three
     * types apart.
     */
    private void checkStoragePermission(int settingCode, int trackIndex)
    {
        permissionRequestType = settingCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need this permission
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestType still holds settingCode here, as set at
                                // the top of the method.
                                ActivityCompat.requestPermissions(Audio594094.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (settingCode)
            {
                case REQUEST_WRITE_SETTINGS_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_SETTINGS_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_SETTINGS_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Uses the track index saved in permissionTrackIndex. For any code the pending fields are
     * cleared afterwards, and codes other than 1 to 3 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_WRITE_SETTINGS_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_WRITE_SETTINGS_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Before Android 6.0 (API 23) no special permission exists, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean settingsEnabled = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            settingsEnabled = Settings.System.canWrite(this);

        return settingsEnabled;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with code
     * 50. The answer comes back through onActivityResult, which continues the flow.
     */
    private void requestWriteSettingsPermission(int settingCode, int trackIndex)
    {
        permissionRequestType = settingCode;
        permissionTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; onCancel covers
     * the back key or a tap outside.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel)
    {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, onYesNo)
            .setNegativeButton(android.R.string.cancel, onYesNo)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Only a reported phone type of NONE counts as having no telephony; a null manager counts as
     * telephony being present.
     */
    private boolean hasTelephony()
    {
        boolean ringtoneSet = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            // This is a tablet with no phone radio
            ringtoneSet = false;
        }

        return ringtoneSet;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;

        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringId);
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean ringtoneSet = true;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) == false)
            ringtoneSet = false;

        return ringtoneSet;
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid index with an item, not a live
     * stream, and, for the ringtone type, a phone radio. Each failure shows its own toast. On
     * success, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        AudioItem item = null;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An invalid index leaves item null, which reports could_not_get_selected_item.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up anew each call, since onStop clears it. When the service is not playing this list,
     * everything resets to zero and no_track.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isActivePlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful is shown
                    // yet, so a message set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    // A duration of -1 from the service shows as 0:00.
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // Starts the one-second polling chain of progressRunnable.
                    if (audioService.isPlaying())
                    {
                        // Kick off this runnable which reposts itself with a delayed posting
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A user drag seeks the service only while
                // this list is active, and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isActivePlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Inactive: the bar is disabled, the texts are reset and the list is redrawn too.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkTitle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinkTitle()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing until currentTimeView has been looked up. After that, the timer stops and the
     * view is forced visible, since a tick may have left it hidden.
     */
    private void stopBlinkTitle()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each button found gets the opposite visibility of the other, so at most one of play and
     * pause shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Only show pause when this activity's playlist is the one playing
        if (playing && isActivePlaylist() == false)
            playing = false;

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads listIndex from the activity's own preferences; with nothing saved, the list scrolls to
     * position 0.
     */
    private void restoreListPosition()
    {
        // Restore playlist view
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int viewIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(viewIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, plus the playlist's player state name and current track. commit writes
     * before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (viewIndex == -1)
                viewIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", viewIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Example: a url equal to lastBadHtml gives false, so no new stream fetch starts; a null url
     * also gives false. With lastBadHtml null, any non-null url gives true.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && url.equals(lastBadHtml) == false;
    }

    /**
     * Managed dialog ids: 2 is the track info dialog and 3 is the indeterminate progress shown
     * while info loads. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                // Get the layout inflater and inflate its dialog layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = b
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For dialog 3 this starts the track info fetch, and for dialog 2 it
     * refreshes the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section below (artist, album, year, stream stats and description) shows its
                // heading, separator and text together, and only when its text is non-empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Update values in track info
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows track_has_no_title.
                    if (textView != null)
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out.
                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // The scroll position is restored only when a description is shown.
                            if (scroller != null)
                            {
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
            {
                // The item comes from pendingItem, set by the track info context action or
                // restored in onCreate.
                AudioItem item = pendingItem;

                if (item != null)
                {
                    // Live streams fetch stream metadata unless this uri equals lastBadHtml. In
                    // that case the dialog shows with emptyStats, which leaves only the title and
                    // description.
                    if (item.type.isLiveStream())
                    {
                        // Only fetch stream info again if this stream didn't fail last time
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingItem = item;
                            // Audio594094$16 is built with this activity and the item and is given
                            // to MetadataTask, whose single argument is the uri.
                            Audio594094$16 callback = new Audio594094$16(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                            return;
                        }

                        showTrackInfo(item, LoadResult.emptyStats());
                        return;
                    }

                    pendingItem = item;
                    Audio594094$17 callback = new Audio594094$17(this, item);

                    // Assets are opened relative to the playlist folder. Example: folder audio and
                    // uri a.mp3 open audio/a.mp3, while a null or empty folder opens a.mp3 as is.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String assetPath = item.uri;
                            String pathBase = playlist != null ? playlist.folder : null;
                            String relativePath = pathBase != null && !"".equals(pathBase) ? pathBase + "/" + assetPath : assetPath;
                            // openFd throws IOException for an asset it cannot open, which the
                            // catch below handles.
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(relativePath) });
                            return;
                        }
                        catch (IOException e)
                        {
                            // The fetch state is cleared, and Audio594094$18 is posted with the
                            // item instead of running a task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new Audio594094$18(this, item));

                            return;
                        }
                    }

                    // Create a metadata task to load track info
                    FileMetadataTask task = new FileMetadataTask(callback);
                    // Other items are read by FileMetadataTask from their uri.
                    trackInfoTask = task;
                    task.execute(new String[]{ item.uri });
                    return;
                }

                // With no pending item, Audio594094$19 is posted instead of starting a fetch.
                if (handler != null)
                    handler.post(new Audio594094$19(this));

                break;
            }

            default:
                break;
        }
    }

    /**
     * A running fetch is cancelled before the activity goes, and the service reference is dropped.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout l = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, l);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position that onCreateContextMenu stored, and the group
        // id selects the action. An id of -1 is passed to the superclass.
        int contextId = item.getItemId();

        if (contextId != -1)
        {
            switch (item.getGroupId())
            {
            case CONTEXT_EDIT_TAGS:
                {
                    // Track info: the item becomes pendingItem and dialog 3 is shown, and
                    // preparing that dialog starts the fetch.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextId);

                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
            // Sound settings first need the write-settings permission. Once that holds,
            // checkStoragePermission asks for storage and then starts the setting.
            case CONTEXT_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(REQUEST_WRITE_SETTINGS_RINGTONE, contextId);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, contextId);
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, contextId);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, contextId);
                }
                break;
            case CONTEXT_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermission(REQUEST_WRITE_SETTINGS_ALARM, contextId);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, contextId);
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled)
                {
                    // Share builds text for the chosen row, not for the playing track.
                    Intent i = null;
                    String nowPlayingText;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextId);

                        if (audioItem != null)
                        {
                            nowPlayingText = getNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                // Fallback
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                        startActivity(i);
                }
                break;
            case CONTEXT_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextId);

                        // Download-and-play applies only to downloadable items that are not live
                        // streams; other rows are ignored without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Intent to start playback once downloading completes
                            int contextRequestCode = IdGenerator.next();
                            Playlist plist = playlist;
                            String title = audioItem.title;
                            // The PLAY intent carries the track index, the playlist id, the
                            // manager prefix, the title when non-empty, and a PendingIntent that
                            // reloads the saved playlist.
                            Intent startPlayingIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null, this, AudioService.class);
                            startPlayingIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", contextId);
                            startPlayingIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

                            if (plist != null)
                                startPlayingIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", plist.id);

                            startPlayingIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio594094_PlaylistManager.getActionPrefix());

                            if (title != null && title.isEmpty() == false)
                                startPlayingIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);

                            Intent loadIntent = Audio594094_PlaylistManager.createLoadIntent(this, "Audio594094_playlist.json");
                            startPlayingIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Separate request codes from IdGenerator keep each PendingIntent
                            // distinct, since PendingIntents whose intents differ only in extras
                            // would otherwise be matched and reused.
                            PendingIntent contextIntent = PendingIntent.getService(this, contextRequestCode, startPlayingIntent, 0);

                            if (contextIntent != null)
                            {
                                // A bound cache service downloads directly. Otherwise the cache
                                // service is started with the DOWNLOAD action and the autoplay
                                // intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, contextIntent);
                                }
                                else
                                {
                                    Intent cacheStartIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheStartIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                    cacheStartIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                    cacheStartIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", contextIntent);
                                    startService(cacheStartIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
            case CONTEXT_DOWNLOAD_ONLY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextId);

                    // Download only: the same checks apply, but AUTOPLAY is false and no play
                    // intent is built.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent startServiceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                            // Download only, so don't auto play
                            startServiceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                            startService(startServiceIntent);
                        }
                        else
                        {
                            audioCacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(contextId);

                    if (audioItem != null)
                    {
                        // Without a bound cache service, the deletion is sent as a DELETE intent.
                        if (audioCacheService == null)
                        {
                            Intent startServiceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                            startService(startServiceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(contextId);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and stream both go through playTrackAt.
            case CONTEXT_PLAY:
            case CONTEXT_STREAM:
                playTrackAt(contextId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case CONTEXT_RESUME:
                if (audioService != null && playlist != null)
                {
                    // Resume resets progress to 0. The service's current track is also rewound
                    // with seekTo(0), while another row only has its saved cache progress cleared,
                    // which needs the bound cache service.
                    boolean reset = false;
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(contextId))
                    {
                        // Rewind the current track
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(contextId), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Reset the saved progress for this track
                        audioCacheService.updateProgress(playlist.getUri(contextId), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        // Inform the list that the item may have changed
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }
}
