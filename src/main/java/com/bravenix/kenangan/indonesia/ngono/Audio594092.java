/*
 * Runs the audio player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in a seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators. The playlist is either built straight from resource arrays or, when
 * expandable, requested from Audio594092_PlaylistManager through LOAD, EXPAND and SAVE service
 * intents, with results coming back as local broadcasts to PlaylistManagerReceiver. When the
 * service connects and whenever a playlist arrives, the activity reconciles its playlist with the
 * service's, adopting the service's instance or current track where they match. Shuffle and repeat
 * modes persist in a named SharedPreferences file, and the list scroll position in the activity's
 * own preferences. Context-menu actions set tracks as ringtone, notification or alarm sound after
 * permission steps, share text, or fetch track info that is shown through managed dialogs 3
 * (progress) and 2 (details).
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
import java.lang.ref.WeakReference;

/**
 * Activity for the audio player.
**/

@SuppressWarnings("deprecation")
public class Audio594092 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    //
    // Private constants
    //

    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    /**
     * Player state and current index are written together with the list index by saveListState
     * into getPreferences, the activity's own store, not into the named file returned by getPrefs.
     */
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Repeat and shuffle modes are stored in the getPrefs file as enum name() strings and read
     * back with valueOf, so renaming an enum constant makes an already stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; the track-info values
     * round trip so an open info dialog, or a lookup still in progress, survives activity
     * recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds refreshInProgress, which means a refresh spinner was requested before the refresh menu
     * item existed and must be started once onCreateOptionsMenu runs.
     */
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * with the local broadcast manager, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Intent extra read in onCreate into autoPlayTrack; a missing extra gives -1, which means no
     * track is auto-played.
     */
    static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";

    /**
     * Context menu group ids: onContextItemSelected switches on the group id, while the item id
     * carries the track index that onCreateContextMenu passed to menu.add.
     */
    private static final int CONTEXTMENU_SET_AS_RINGTONE =         1;
    private static final int CONTEXTMENU_SET_AS_NOTIFICATION_SOUND =    2;
    private static final int CONTEXTMENU_SET_AS_ALARM =       3;
    private static final int CONTEXTMENU_SHARE =      4;
    private static final int CONTEXTMENU_TRACK_INFO =     6;

    /**
     * onCreateContextMenu here adds only groups 1 to 4 and 6; these cache and playback group ids
     * are handled by onContextItemSelected whenever a menu item carries them.
     */
    private static final int CONTEXTMENU_CACHE_AND_PLAY =       11;
    private static final int CONTEXTMENU_PRELOAD =       12;
    private static final int CONTEXTMENU_REFRESH_CACHE =       13;
    private static final int CONTEXTMENU_PLAY =       14;
    private static final int CONTEXTMENU_PLAY_FROM_LIST =       15;
    private static final int CONTEXTMENU_PAUSE =      16;
    private static final int CONTEXTMENU_STOP =       17;
    private static final int CONTEXTMENU_SEEK_TO_BEGINNING =      18;
    private static final int CONTEXTMENU_DELETE_CACHE =      19;

    /**
     * Set once in onCreate and used without null checks by playTrack, updatePlaybackUi and the
     * click handlers, so those must not run before onCreate.
     */
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending permission request kept across the rationale dialog, the system permission prompt
     * and the write-settings screen; -1 in both fields means nothing is pending, and every outcome
     * resets them to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Replaced in every onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Defaults are white with alpha 0xDF (223 of 255, about 87 percent opacity); applyToolbarColor
     * replaces both once the toolbar theme or swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved in
     * instance state; comparing it with R.string.no_track decides whether a new now-playing text
     * may overwrite the title.
     */
    private String statusText;

    /**
     * True when the playlist comes from the playlist manager rather than fixed resource arrays; it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, the first track is auto-played once both the playlist and
     * the service are available.
     */
    private boolean autoPlayPending;
    /**
     * True means a refresh spinner is owed but refreshMenuItem was still null when it was
     * requested.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean mRetainingConfiguration;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever the refresh action
     * is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper sHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; nearly every playback
     * path checks it for null because the binding is asynchronous.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Guards against binding twice: it turns true when a bind is issued in onStart or playTrack,
     * and onStop resets it together with serviceBound.
     */
    private boolean serviceStartRequested = false;

    /**
     * Local broadcasts stay inside this process; all three receivers are registered through this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Values shown in dialog 2; onPrepareDialog hides the heading, line and text of any row whose
     * value is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; non-null means a lookup is in progress, and it is saved
     * so a recreated activity can run the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is open; the dialog's OK button and cancel listener both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Volatile because onLoaded writes it without posting to the UI thread.
     */
    volatile String lastBadHtml;

    // Android 6+ permissions
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The request codes double as request types, so onRequestPermissionsResult can map a result
     * straight back to the ringtone type that was asked for.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Separate request code for the system write-settings screen, whose result comes back through
     * onActivityResult rather than onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set by cacheConnection; most cache actions fall back to sending intents to AudioCacheService
     * while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped by the blinker on every tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int mDisplayRotation = -1;


    /*
     * Handle audio service connection.
    **/
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind succeeds; it takes the service from the binder's
        // serviceRef, refreshes the UI, restarts the paused blink, reconciles the playlists and
        // may start an auto-play. updatePlaybackUi is called first so the seek bar and buttons
        // show the service state before any playlist handoff.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio594092.this.audioService = (AudioService) binder.serviceRef.get();

            Audio594092.this.serviceBound = true;

            Audio594092.this.updatePlaybackUi();

            // Blink the position while this playlist is paused
            boolean tempPaused = Audio594092.this.audioService != null && Audio594092.this.isPlaylistActive() && Audio594092.this.audioService.getState() == AudioService.PlaybackState.Paused;
            if (tempPaused)
            {
                Audio594092.this.startBlink();
            }

            // Sync the playlist with the audio service
            if (Audio594092.this.playlist != null && Audio594092.this.audioService != null)
            {
                // An empty service playlist is treated like none, so the service takes this
                // activity's playlist and playback starts from index 0 without auto-resume.
                Playlist audioServicePlaylist = Audio594092.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    // Audio service does not have a playlist (or it's empty), so hand it this one
                    Audio594092.this.audioService.setPlaylist(Audio594092.this.playlist);
                    Audio594092.this.audioService.startIndex = 0;
                    Audio594092.this.audioService.setAutoResume(false);
                }
                else if (Audio594092.this.playlist.isSameAs(audioServicePlaylist))
                {
                    // Audio service plays the same playlist, so use its instance
                    Audio594092.this.playlist = audioServicePlaylist;
                    Audio594092.this.audioService.startIndex = 0;
                    Audio594092.this.audioService.setAutoResume(false);

                    // The adapter is pointed at the adopted instance so the list shows the
                    // service's current index and state rather than a separate copy.
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio594092.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist; for example a service paused on this same playlist keeps its paused
                // track instead of jumping to the requested one.
                boolean sameGroup = Audio594092.this.playlist.isSameAs(Audio594092.this.audioService.getPlaylist());
                boolean canAutoPlay = Audio594092.this.audioService.isStopped() || (Audio594092.this.audioService.isPaused() && !sameGroup);
                // Track index to play, if any
                if (Audio594092.this.autoPlayTrack >= 0)
                {
                    // An explicit track index from the launch intent takes precedence over
                    // autoPlayPending.
                    if (canAutoPlay)
                    {
                        Audio594092.this.playTrack(Audio594092.this.autoPlayTrack);
                    }
                    // Both auto-play markers are cleared even when playback was refused, so a
                    // later reconnect does not retry the request.
                    Audio594092.this.autoPlayTrack = -1;
                    Audio594092.this.autoPlayPending = false;
                }
                else if (Audio594092.this.autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        Audio594092.this.playTrack(0);
                    }
                    Audio594092.this.autoPlayPending = false;
                }
            }

            // Indicators are refreshed here because getShuffleMode and getRepeatMode may fall back
            // on the service only once it is bound.
            Playlist.ShuffleMode shuffleMode = Audio594092.this.getShuffleMode();
            Audio594092.this.updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeat;
            repeat = Audio594092.this.getRepeatMode();
            Audio594092.this.updateRepeatIndicator(repeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio594092.this.serviceBound = false;
        }
    };

    /*
     * Handle audio cache service connection.
    **/
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once the cache service connects, it selects the shared cache file "audio_cache.dat" and
        // then calls mergeAndDelete with this activity's own cache file name.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            Audio594092.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio594092.this.cacheBound = true;

            Audio594092.this.cacheService.selectCache("audio_cache.dat");
            Audio594092.this.cacheService.mergeAndDelete("Audio594092_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // playlistLoader is dropped together with the binding flag.
            Audio594092.this.cacheBound = false;
            Audio594092.this.playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each BlinkTimer tick applies the current blinkVisible value and then flips it, so
        // successive ticks alternate visible and invisible.
        @Override
        public void run()
        {
            if (Audio594092.this.currentTimeView != null)
            {
                Audio594092.this.currentTimeView.setVisibility(Audio594092.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio594092.this.blinkVisible = !Audio594092.this.blinkVisible;
            }
        }
    });

    //
    // Private methods
    //

    private static String getEventName()
    {
        // Builds "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for setRingtone's messages; any other int
     * throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeName(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Set a ringtone only if we have permission to write to external storage.
    **/
    private void setRingtoneWithPermission(final int requestType, final int trackIndex)
    {
        // The pending request is recorded before any dialog or prompt, because the dialog listener
        // and onRequestPermissionsResult read it back later.
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        // Three paths follow: explain and then ask, ask directly, or act at once when storage
        // permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // This returns true after an earlier denial, so a confirmation dialog explains the
            // need before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking for it
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The default label shares the negative branch, so any button other than
                        // OK drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request type as the request code so the result
                                // maps back to the chosen sound type.
                                ActivityCompat.requestPermissions(Audio594092.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside touch clears the pending request
                // just like Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // The request code is the request type; onRequestPermissionsResult reads the track
                // index from permissionTrackIndex.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else
        {
            // With permission already granted the sound is set immediately; an unknown requestType
            // matches no case and does nothing, and the pending fields are cleared in every case.
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the max age
     * along; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.action.LOAD", null, this, Audio594092_PlaylistManager.class);
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594092_playlist.json");
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Builds share text from title, album, artist, year and uri, then wraps it in
     * R.string.listening_to. For title "Song", no album, artist "Band", year "1999" and a uri, the
     * inner text is "Song (Band, 1999) " followed by the uri; with only a title it is just the
     * title.
     */
    private String buildTrackText(AudioItem audioItem)
    {
        String trackInfo = "";
        // The album/artist/year layout applies only when a title exists; otherwise the uri alone
        // is used, and with neither the empty string is formatted.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
        {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The parenthesis is added only when at least one of album, artist or year is
            // non-empty, and the items are comma-separated in album, artist, year order.
            if (hasAlbum || hasArtist || hasYear)
            {
                trackInfo = audioItem.title + " (";
                if (hasAlbum)
                {
                    trackInfo += album;
                    if (hasArtist)
                    {
                        trackInfo += ", " + artist;
                    }
                    if (hasYear)
                    {
                        trackInfo += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    trackInfo += artist;
                    if (hasYear)
                    {
                        trackInfo += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    trackInfo += year;
                }
                trackInfo += ")";
            }
            else
            {
                trackInfo = audioItem.title;
            }

            // The uri is appended after a space whenever the item reports one, so shared text
            // carries a playable link alongside the description.
            if (audioItem.hasUri())
            {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
        {
            trackInfo = audioItem.uri;
        }

        // Formatting happens even when trackInfo is empty, so the result always contains the
        // listening_to template text.
        trackInfo = getString(R.string.listening_to, trackInfo);

        return trackInfo;
    }

    /**
     * Show information about the track.
    **/
    private void showTrackInfo(final AudioItem audioItem, final LoadResult stats)
    {
        // Called from the metadata listener, possibly off the UI thread, so only the task fields
        // are cleared here and all dialog and field updates are posted to the handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio594092.this.removeDialog(3);

                    // Compared by reference with LoadResult.emptyStats(), so only that exact
                    // instance, or null, takes the title-only branch.
                    if (stats == null || stats == LoadResult.emptyStats())
                    {
                        Audio594092.this.trackInfoTitle = audioItem.title;
                        Audio594092.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Platform line separator used to stack the description and the status
                        // lines in the dialog text.
                        String eol = System.getProperty("line.separator");

                        // The stream description is appended after a blank line only when
                        // non-empty; otherwise the title stands alone.
                        Audio594092.this.trackInfoTitle = stats.getDescription().length() > 0 ? audioItem.title + eol + eol + stats.getDescription() : audioItem.title;
                        // An online of 0 shows offline and any other value shows online.
                        Audio594092.this.trackInfoShoutcast =
                                getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those rows;
                    // a file's lookup sets them in its own callback.
                    Audio594092.this.trackInfoArtist = "";
                    Audio594092.this.trackInfoAlbum = "";
                    Audio594092.this.trackInfoYear = "";
                    Audio594092.this.trackInfoDescription = audioItem.description;
                    // Scroll is reset so a fresh info dialog starts at the top instead of reusing
                    // a saved position.
                    Audio594092.this.trackInfoScrollY = 0;

                    Audio594092.this.showingTrackInfo = true;
                    // Managed dialog 2 is created once by onCreateDialog; onPrepareDialog runs
                    // before every showing and copies these fields into the views.
                    Audio594092.this.showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Forcing the label visible matters because stopping the timer mid-cycle could otherwise leave
     * the time hidden.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only starts the timer; stopBlink is what restores visibility.
     */
    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * The seek bar may have been nulled in onStop, so it is looked up again before use.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeCurrent("0:00");
    }

    /**
     * Both modes are read through their getters, so stored preferences win over the playlist's own
     * values.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise it checks that
     * the cached file actually exists on disk.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Hand a freshly loaded playlist to the audio service, keeping the current track.
    **/
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens until both the service and a new playlist exist; when the service has no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            // The service's playlist decides whether the current track must be carried into the
            // new instance.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called before the identity and equality comparisons below.
                Playlist.ensureInitialized();
                // When the service already holds the activity's own instance, index mapping is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A service playing a different playlist is left untouched, and the new
                    // playlist is not handed to it.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The index is trusted only while the new playlist's item there is the item
                    // the service reports as current. Otherwise the item is looked up in the new
                    // playlist by value, then by uri, and -1 means it was not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 on item X and the new playlist holds X at
                    // index 5; getItem(3) is not X, indexOf finds 5, and the new playlist's
                    // current index becomes 5.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's state so the list shows playing or paused
                // correctly after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Playback restarts from index 0 of the handed playlist whenever the service rebuilds
            // its queue.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves through the playlist manager: the playlist is handed over through the static
     * setLoadedPlaylist before the SAVE intent starts, so it is in place when the service handles
     * the request.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.action.SAVE", null, this, Audio594092_PlaylistManager.class);
        saveIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594092_playlist.json");
        Audio594092_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The view is looked up lazily because onStop drops cached views and the layout may lack this
     * label.
     */
    private void setTimeTotal(String timeTotal)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeTotal);
    }

    /**
     * Called by the adapter with the pressed row's index; each entry uses the action as group id
     * and the track index as item id. The track-info entry needs a non-null item, and the ringtone
     * entry also needs a device with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXTMENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the policy flag and telephony, while notification and alarm
            // sounds need only their flags.
            if (ringtoneEnabled && isPhoneSupported())
                menu.add(CONTEXTMENU_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(CONTEXTMENU_SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(CONTEXTMENU_SET_AS_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXTMENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Marks the track current, then, only when the adapter yields an item and the service is
     * bound, hands the playlist to the service and sends the play action with TRACK_INDEX. An
     * unbound service gets a bind; a bound one gets an immediate UI refresh.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter rather than the playlist, so the list and the played
        // track agree on what the index means.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null)
        {
            // Auto-resume is turned off so the explicit play request is not overridden by a
            // resumed position.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio594092.this, Audio594092.this.audioService.getClass());
            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again and
            // re-set the text.
            titleView = null;

            // When the service is not bound yet, binding with the play intent connects it and
            // onServiceConnected refreshes the UI.
            if (!Audio594092.this.serviceBound)
            {
                Audio594092.this.serviceStartRequested = true;
                Audio594092.this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                Audio594092.this.updatePlaybackUi();
            }
        }
    }

    /**
     * Records statusText even when the view is missing, so the text can be restored after
     * recreation or a later lookup.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    private void setTimeCurrent(String timeCurrent)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeCurrent);
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, persists it, and toasts
     * only for non-empty messages; the options menu passes null, so menu changes stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            // Setting SHUFFLE reshuffles on every call, including when the mode was already
            // SHUFFLE.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold a different instance or a different playlist; it receives the same
        // mode either way.
        Playlist loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null)
        {
            loadedPlaylist.shuffleMode = shuffleMode;

            // Only shuffle the loaded playlist if it doesn't already share this playlist's order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !loadedPlaylist.hasSameOrder(playlist)))
            {
                loadedPlaylist.shuffle();
            }
        }

        // The indicator follows the requested mode directly, not a re-read of preferences.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the following getShuffleMode call already sees
                // the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other value
     * set the shuffle icon tinted inactive. The local activeColor shadows the field of the same
     * name.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            int activeColor = 0;
            switch (mode)
            {
                case SHUFFLE:
                    activeColor = this.activeColor;
                    break;
                default:
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
            }
            indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
     * ALL_TRACKS shows the repeat icon active; unknown values fall back to OFF's look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            int activeColor = 0;
            switch (mode)
            {
                case OFF:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(Audio594092.this, R.attr.colorPrimary));
                    activeColor = this.activeColor;
                    break;
                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
            }
            // This final tint is applied after the switch and decides the color in every case.
            indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, the playlist, the indicator and the getPrefs file, in that
     * order, then toasts if a message was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Uses isSameAs rather than identity, so a playlist reloaded as a new instance still counts as
     * active; most UI updates and all service broadcasts are gated on this check.
     */
    private boolean isPlaylistActive()
    {
        return  this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) the app may always write system settings; from M on, the user must grant it
     * per app.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Treats a missing TelephonyManager as supported; only PHONE_TYPE_NONE, for example a tablet
     * without a phone radio, disables the ringtone option.
     */
    private boolean isPhoneSupported()
    {
        boolean isSupported = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); // Get a reference to the telephony service
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            isSupported = false;
        }
        return isSupported;
    }

    /**
     * Checks the primary external storage is mounted read-write before a sound file is written
     * there.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Validates storage, playlist, index and track type, each failure reported with a long toast,
     * and otherwise hands the item, the playlist folder and the sound type to SetRingtoneService,
     * which reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    // Live streams have no finite file, so they cannot be set as any kind of
                    // sound.
                    if (audioItem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type is refused without telephony; notification and
                        // alarm sounds still go through.
                        if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The folder is sent along so the service can find assets stored under
                            // a playlist subfolder.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio594092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio594092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A named file, so any code using the same name shares these shuffle and repeat settings,
     * unlike the per-activity getPreferences store used for the list scroll.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatPref supplies OFF when the key is absent, so the playlist, service and OFF
     * fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, wins over the
     * playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name; valueOf throws IllegalArgumentException if the stored name
     * matches no RepeatMode constant.
     */
    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String repeatName = settings.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    /**
     * Mirror of readRepeatPref for the shuffle key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String shuffleName = settings.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved top row from the activity's own preferences; with no saved value it
     * scrolls to position 0.
     */
    private void restoreListScroll()
    {
        // Get the position to scroll. If not set, will default to the top of the list
        int listIndex = 0;
        // getPreferences is private to this activity, unlike the named file used by getPrefs.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            listIndex = settings.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row as the scroll position, plus the playlist's state and
     * current index when a playlist exists.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            // Get the index of the item at the top of the scrollable list
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background task that reconciles cache entries with the playlist and with playback, returning
     * whether anything changed so the list can be redrawn. The activity field must be set before
     * execute, and doInBackground reads the activity's fields off the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio594092 activity;

        /**
         * Two loops share the pin and download rules; only the loop run with a bound audio service
         * also queues preloads, stops stale playing entries and mirrors the live playback state.
         */
        @Override
        protected final Object doInBackground(Object ... params)
        {
            boolean changed = false;

            // With no playlist or no cache service the task reports no change.
            if (activity.playlist != null &&
                activity.cacheService != null)
            {
                boolean autoCacheEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, the current item is compared against an
                    // empty item, so no playlist entry is treated as current.
                    AudioItem audioItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem cacheItem = activity.playlist.getItem(i);
                        if (cacheItem != null)
                        {
                            String uriString = cacheItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(cacheItem, audioItem);

                            // Only adjust entries that are already in the cache
                            if (activity.cacheService.isItemCached(uriString))
                            {
                                CacheItem.CacheState actualCacheState;
                                CacheItem item = activity.cacheService.getCacheItem(uriString);
                                // Pinned entries stay pinned only while caching is enabled and the
                                // cached file still exists; otherwise the pin is cleared.
                                if (item.pinned)
                                {
                                    if (!(autoCacheEnabled && activity.isCacheFilePresent(item.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uriString, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry whose file exists is pinned; one whose
                                    // file is gone, or whose caching is off, is reset to NONE.
                                    boolean isCached = autoCacheEnabled && activity.isCacheFilePresent(item.fileName);
                                    if (isCached)
                                    {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                actualCacheState = item.state;
                                // Queued entries are downloaded only when preloading is enabled
                                // and the item is a downloadable non-live track.
                                if (preloadEnabled && actualCacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadSimple(cacheItem.uri);
                                    }
                                }
                                else if (actualCacheState == CacheItem.CacheState.PLAYING || actualCacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // PLAYING and STREAMING entries that are not the service's
                                    // current track are set to STOPPED.
                                    if (!playlistActive || !isCurrentItem)
                                    {
                                        // Reset items that are no longer playing
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the playback state of the current track
                            if (playlistActive && isCurrentItem)
                            {
                                // The current track's cache state follows the service: STREAMING
                                // or PLAYING while playing, PAUSED while paused, and unchanged
                                // when stopped.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the pin and downloaded rules run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem cacheItem = activity.playlist.getItem(i);
                        if (cacheItem != null)
                        {
                            String uriString = cacheItem.uri;
                            // Only adjust entries that are already in the cache
                            if (activity.cacheService.isItemCached(uriString))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(uriString);
                                if (item.pinned)
                                {
                                    boolean isCached = autoCacheEnabled && activity.isCacheFilePresent(item.fileName);
                                    if (!isCached)
                                    {
                                        activity.cacheService.setItemFlag(uriString, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = autoCacheEnabled && activity.isCacheFilePresent(item.fileName);
                                    if (isCached)
                                    {
                                        activity.cacheService.setItemFlag(uriString, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Object result; onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean updated = (Boolean)obj;
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. When this playlist is active
     * and has a track, the seek range is the duration and the position is shown; a playing track
     * schedules progressRunnable in one second. Otherwise the controls are disabled, zeroed and
     * titled no_track.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar stays disabled unless this activity's playlist is the one the service
            // plays.
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when none is shown yet or the
                    // no_track text is shown, so a more specific title is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String currentTimeString = "0:00";
                    // A position of -1 from the service shows as 0:00 with the bar at 0.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setTimeCurrent(currentTimeString);

                    String totalTimeString = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    else
                    {
                        totalTimeString = "0:00";
                    }
                    setTimeTotal(totalTimeString);

                    // Only a playing service starts the one-second progress loop; paused or
                    // preparing tracks rely on broadcasts instead.
                    if (audioService.isPlaying())
                    {
                        // Refresh the position in one second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every refresh; user drags seek the service only while
                // this playlist is active, while the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio594092.this.audioService != null)
                        {
                            if (Audio594092.this.isPlaylistActive())
                            {
                                Audio594092.this.audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });
                // Button visibility follows the service, and updatePlayPauseButtons also checks
                // the playlist is active.
                updatePlayPauseButtons(Audio594092.this.audioService.isPlaying());
            }
            else
            {
                // Inactive state: both times show 0:00, the title shows no_track, the blink stops
                // and the list is redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs every 1000 ms while the service plays, setting the seek bar and current time from the
     * service position; it stops rescheduling itself once the service is not playing or the seek
     * bar is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A null service ends the loop immediately.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 shows as 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setTimeCurrent(timeString);
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }

                // Update the progress bar every second
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Confirm dialog whose OK and Cancel buttons share one listener, so callers tell them apart by
     * the which argument; the cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    // If the playlist is not currently playing, show the Play button; otherwise, show the Pause button
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only when it plays this playlist; otherwise Play is shown even
        // while another playlist plays.
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from the last stream whose lookup returned empty stats;
     * null is never new.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to open the system screen that grants this package permission to modify system
     * settings; the pending request is stored first so onActivityResult can resume it with code
     * 50.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        // Stored before the dialog so both the settings round trip and a cancellation see the same
        // pending values.
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri opens the settings page for this app only instead of the
                        // full list.
                        permissionIntent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                        startActivityForResult(permissionIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One Toast is reused, so rapid mode toggles replace the visible text instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created lazily with empty text; the message is set just before each show.
            if (toast == null)
                toast = Toast.makeText(Audio594092.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives active and inactive control colors and tints the music controls. An argument of -1
     * means no swatch, and the active color then comes from the toolbar theme's text color; any
     * other value is used directly. The shuffle and repeat indicators start tinted inactive.
     */
    private void applyToolbarColor(int swatchColor)
    {
        // If the theme attribute resolves to 0, the active color keeps its previous value.
        if (swatchColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(Audio594092.this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio594092.this, themeResId));
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        // Inactive starts equal to active and is recomputed from the toolbar theme when one
        // exists.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveAttr(Audio594092.this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio594092.this, themeResId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Both indicators start inactive; updateShuffleIndicator and updateRepeatIndicator re-tint
        // them to active when the mode calls for it.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Expands the refresh item's action view to show progress; when the item does not exist yet,
     * the flag makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared because progress is now visible and need not be started again.
            refreshInProgress = false;
        } else {
            // Start the progress once the menu item exists
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation will not restart the
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594092_PlaylistManager.class);

        // A template playlist carrying id, load mode, modes and owner is handed over through the
        // static setLoadedPlaylist before the intent starts, so the manager expands into it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594092/playlist_28";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio594092_PlaylistManager.setLoadedPlaylist(expander.build());

        // Resource ids rather than contents are sent, so the manager reads the arrays itself.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594092_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594092_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594092_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594092_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594092_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the expanded result to the same JSON file
        // that startPlaylistLoad reads.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress starts after the request is sent, and is stopped by the EXPANDED or
        // ERROR_EXPANDING broadcasts.
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, restores the scroll, and then handles any pending auto-play
     * under the same rule as onServiceConnected: a stopped service, or one paused on another
     * playlist.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594092));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll is restored after the data changes so the saved position refers to the new rows.
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            // autoPlayTrack is cleared once checked, even when playback was refused.
            if (autoPlayTrack >= 0)
            {
                boolean sameGroup = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameGroup))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // With no explicit index, a pending auto-play starts the first track.
                boolean sameGroup = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameGroup))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, this returns before autoPlayPending is touched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Called by the base activity to inflate the screen layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Analytics hooks return the activity type and its localized title.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio594092_activity_title);
    }

    /**
     * toolbarColor -1 means no swatch was found, so the control background keeps its layout color;
     * the text color is passed on to applyToolbarColor in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            // Match the music controls to the toolbar swatch
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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

    /**
     * Parent class names come from a string array resource used by the base activity's navigation.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes the "material" string to the shared helper to decide whether the parent can be
     * reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sHelper.isParentReachable(Audio594092.this, "material");
    }

    /**
     * App name resource used as fallback share text when no track text exists; it is resolved
     * lazily in onCreate.
     */
    int stationId = -1;

    /**
     * Sets up the screen in order: inflate the control stub, wire the buttons and recycler,
     * restore saved state, read the auto-play extra, then obtain the playlist. When the manager is
     * busy the activity waits for its broadcast, an expandable playlist is loaded through the
     * manager, and a fixed one is built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get toolbar title
        setToolbarTitle(R.string.Audio594092_activity_title);

        // Inflate the music controls
        ViewStub stubTop = (ViewStub) findViewById(R.id.music_controls);
        // The stub is absent after it has been inflated, so this block runs only when the stub is
        // still in the layout.
        if (stubTop != null)
        {
            stubTop.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its root's own id instead of taking
            // one from the stub.
            stubTop.setInflatedId(-1);
            View musicControls = stubTop.inflate();
            if (musicControls == null) {
                stubTop.setVisibility(View.GONE);
            }
        }
        // Buttons are found after inflation because they live in the inflated music controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is read only if it was not set earlier.
        if (stationId == -1)
            stationId = AppInfo.getNameResId(this);
        boolean getTrackInfo = false;
        // Restored values rebuild the track-info dialog state and the refresh-menu flags before
        // the playlist logic below reads them.
        if (savedInstanceState != null)
        {
            // Restore values
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A saved lookup item means a lookup was in flight; it forces a fresh load below.
            getTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once so the header is not blank while the service binds.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags must be restored before onCreateOptionsMenu, which uses them to keep or
            // remove the refresh item.
            refreshInProgress = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_IS_EXPANDABLE);
        }

        Intent startupIntent = getIntent();
        if (startupIntent != null)
        {
            // A missing extra leaves autoPlayTrack at -1, meaning no explicit track.
            autoPlayTrack = startupIntent.getIntExtra(EXTRA_AUTO_PLAY, -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; pending auto-play starts false here.
        autoPlayPending = false;
        // While the manager is loading or expanding, no second request is made; its broadcast will
        // deliver the playlist.
        if (!Audio594092_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Initialize the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio594092_track_types, R.array.Audio594092_track_files);
            if (playlistExpandable)
            {
                // Launch loader service to see if the playlist is downloaded
                needRefreshAction = true;
                // The max age is 0 when the track-info dialog is showing or a lookup is being
                // restored, and otherwise one day: 60*60*24*1000 = 86,400,000 ms.
                long maxAgeMilliseconds = showingTrackInfo || getTrackInfo ? 0 : 60*60*24*1000;
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // Show the static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio594092/playlist_28";
                // The fixed playlist is built from the four parallel resource arrays for files,
                // titles, descriptions and types.
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio594092_track_files, R.array.Audio594092_track_titles, R.array.Audio594092_track_descriptions, R.array.Audio594092_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerName = getClass().getName();
                // The modes come from getShuffleMode and getRepeatMode, so stored preferences
                // apply to a fresh playlist.
                playlist = loaded.build();

                updateAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio594092_track_types, R.array.Audio594092_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist manager is expanding
            if (Audio594092_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a default display is returned.
        if (display != null)
            mDisplayRotation = display.getRotation();

        // Applies theme-derived colors now; a toolbar swatch may replace them later through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Loads the banner into the same layout as onCreate once the base activity signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and forgets the service; unbinding and receiver cleanup already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The reference is dropped so callbacks arriving after destruction see no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed: EXPANDED status
     * expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed only on this expandable path.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio594092_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(60*60*24*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the lookup item, the last failed stream, the dialog fields, the refresh flags and the
     * title so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is running; onCreate treats its presence as a lookup to
        // restart.
        if (trackInfoItem != null)
        {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise no scroll value is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // refreshInProgress is saved under the START_PROGRESS key so a spinner owed before
        // recreation is started afterwards.
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_IS_EXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Inflates the options menu, shows share as an always-visible icon or removes it, and keeps
     * the refresh item only when needRefreshAction is set; a spinner owed from earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get the MenuInflater object which can be used to parse menu XML files
        // into Menu objects
        MenuInflater inflater = getMenuInflater();
        // Use the inflater's inflate() method to inflate our menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuEnabled controls the options-menu share item, separately from shareEnabled,
        // which controls the context-menu share entry.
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

        // Keeping refreshMenuItem is what lets startRefreshProgress expand its action view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base activity's overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio items to match the current modes, read with stored
     * preferences first, each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Add check/radio mark to shuffle menu item
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Add check/radio mark to repeat menu item
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeat;
                repeat = getRepeatMode();
                // Starts at the repeat-off item, so an unexpected mode shows as off.
                int id = R.id.repeat_mode_off;
                switch (repeat)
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
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Handler for options menu
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true; the shuffle items leave handled false and so are also passed
        // to super, and the repeat items count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId())
        {
            // Stop goes through a service intent rather than a direct call, like the other
            // transport actions.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio594092.this, audioService.getClass()));
                }
                handled = true;
                break;
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so the rebuilt list can return to it.
            case R.id.refresh:
            {
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Shuffle changes from the menu pass no toast message.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item goes to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text, then the playlist's current
            // track, then the app name, and is sent as plain text through ACTION_SEND.
            case R.id.share:
            {
                String trackText = "";
                // The service path runs whenever it has any track, even one from another playlist.
                if (audioService != null && audioService.hasTrack())
                {
                    String audioText = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared; only a real title is wrapped in
                    // listening_to.
                    if (audioText != null && audioText.length() > 0 && !audioText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, audioText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.hasUri())
                        {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // buildTrackText always returns formatted text, so this path never leaves the
                    // fallback below to run.
                    AudioItem trackItem = playlist.getCurrentItem();
                    trackText = buildTrackText(trackItem);
                }

                // If there is no track to share, share the station name
                if (trackText.length() == 0)
                {
                    // Empty text occurs only when the service had a track but neither a usable
                    // title nor a uri.
                    trackText = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        // Unhandled items go to the base activity.
        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mRetainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Scroll and player state are saved on every pause, not only on exit.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        mRetainingConfiguration = false;
    }

    /**
     * Handle click events for the music controls.
     *
     * @param  v  the button that is clicked.
     */

    @Override
    public void onClick(View v)
    {
        // Handles the control buttons; transport actions are sent to the service as intents, and
        // prev or next on a playlist that is not active move only the list's own selection.
        if (v == null)
            return;

        int id = v.getId();
        // Play hands over the playlist and plays its current index, or index 0 when there is no
        // playlist.
        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                // Unlike playTrack, auto-resume is left as it is here.
                this.audioService.setPlaylist(playlist);
                this.audioService.startIndex = 0;

                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio594092.this, Audio594092.this.audioService.getClass());
                // PLAYER_TYPE 0 is passed here, the same value used in onStart and for
                // cache-and-play.
                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getPauseAction(), null, Audio594092.this, Audio594092.this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                startService(new Intent(this.audioService.getStopAction(), null, Audio594092.this, Audio594092.this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When this playlist plays, the service moves to the previous track; otherwise only
            // the playlist's current index moves, and nothing plays.
            if (isPlaylistActive())
            {
                startService(new Intent(this.audioService.getPreviousAction(), null, Audio594092.this, Audio594092.this.audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Playlist: previous track
                playlist.previous();
                // The list is redrawn to move the current-track marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio594092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as prev: service action when active, local advance with MANUAL as the
            // reason otherwise.
            if (isPlaylistActive())
            {
                startService(new Intent(this.audioService.getNextAction(), null, Audio594092.this, Audio594092.this.audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Playlist: next track
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(Audio594092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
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
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Any index of 0 or more is passed to playTrack, which itself ignores indexes the adapter
        // cannot resolve.
        if (!(position < 0))
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index; id -1 and unknown groups go
     * to super, and every known group returns true whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id != -1)
        {
            switch (item.getGroupId())
            {
                // Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog
                // for id 3 launches the task.
                case CONTEXTMENU_TRACK_INFO:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // The item is stored before showDialog, since onPrepareDialog reads it
                            // synchronously.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Two gates run in order: the system write-settings permission first, then storage
                // permission inside setRingtoneWithPermission.
                case CONTEXTMENU_SET_AS_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Without write-settings access the user is sent to the settings screen,
                        // and onActivityResult resumes the request.
                        if (canWriteSettings())
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                    }
                    break;
                case CONTEXTMENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    }
                    break;
                case CONTEXTMENU_SET_AS_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, id);
                    }
                    break;
                // Shares the chosen track's text through ACTION_SEND, or toasts when there is no
                // playlist or item.
                case CONTEXTMENU_SHARE:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(id);

                            // buildTrackText never returns null, so the length check below applies
                            // to every non-null item.
                            String share = audioItem != null ? buildTrackText(audioItem) : null;
                            if (audioItem != null)
                            {
                                // If there is no track text, share the station name
                                if (share.length() == 0)
                                {
                                    share = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            }
                            else
                            {
                                Toast.makeText(Audio594092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio594092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Queues a download whose completion fires a PLAY PendingIntent for this track; it
                // applies only to downloadable tracks that are not live streams.
                case CONTEXTMENU_CACHE_AND_PLAY:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        // Live streams and non-downloadable items are skipped without any message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Intent that starts playback once the download is done
                            int requestCode = IdGenerator.next();

                            // autoplay true asks the cache service to fire the pending play intent
                            // after the download finishes.
                            boolean autoplay = true;
                            Playlist playlist = this.playlist;

                            // The play intent carries the track index, the playlist id and the
                            // manager prefix so the service can locate the playlist when the
                            // download ends.
                            final Intent actionIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null, this, AudioService.class);
                            actionIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", id);
                            actionIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                actionIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", playlist.id);
                            }
                            actionIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio594092_PlaylistManager.getActionPrefix());
                            // Pass the title along
                            String title = audioItem.title;
                            if (title != null && !title.isEmpty())
                            {
                                actionIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                            }
                            // A load PendingIntent is included so the service can have the manager
                            // reload the saved playlist.
                            Intent loadIntent = Audio594092_PlaylistManager.createLoadIntent(this, "Audio594092_playlist.json");
                            // Each PendingIntent gets its own IdGenerator request code;
                            // PendingIntents whose intents differ only in extras and share a
                            // request code would be treated as the same one.
                            actionIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flags 0 keep an existing matching PendingIntent as it is rather than
                            // updating its extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                            // When the PendingIntent is null, a toast reports that the audio
                            // service cannot be started.
                            if (pendingIntent != null)
                            {
                                // Queue the download with the bound cache service if there is one
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, autoplay, pendingIntent);
                                }
                                else
                                {
                                    // Create the intent to queue the item for download
                                    final Intent cacheIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", autoplay);
                                    cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(Audio594092.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Preload downloads without autoplay, either directly through the bound cache
                // service or through a DOWNLOAD intent.
                case CONTEXTMENU_PRELOAD:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The intent path also works when no cache service is bound.
                            if (cacheService == null)
                            {
                                final Intent cacheIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Calls cancelDownload for the item's uri, and only when a cache service is bound.
                case CONTEXTMENU_REFRESH_CACHE:
                    if (this.playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups start the track through playTrack.
                case CONTEXTMENU_PLAY:
                case CONTEXTMENU_PLAY_FROM_LIST:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this playlist plays and the row is its current
                // track, so another row's menu cannot pause the track that is playing.
                case CONTEXTMENU_PAUSE:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, Audio594092.this, Audio594092.this.audioService.getClass()));
                    }
                    break;
                case CONTEXTMENU_STOP:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(this.audioService.getStopAction(), null, Audio594092.this, Audio594092.this.audioService.getClass()));
                    }
                    break;
                // The current active track seeks to 0 and its stored progress resets; any other
                // track with a bound cache service resets only its stored progress; the list is
                // redrawn when either happened.
                case CONTEXTMENU_SEEK_TO_BEGINNING:
                {
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null)
                    {
                        // Both the service seek and the cache progress are reset, so a later
                        // resume starts from the beginning.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(id))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.updateProgress(this.playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            // For tracks that are not playing, only the saved resume position is
                            // cleared.
                            cacheService.updateProgress(this.playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file either through the bound service or through a DELETE
                // intent when none is bound.
                case CONTEXTMENU_DELETE_CACHE:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // The intent path uses the application context, so it does not depend
                            // on the activity.
                            if (cacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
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

    /**
     * Creates the two managed dialogs once: 2 shows track info and 3 shows lookup progress. Other
     * ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        Context context;
        switch(id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its rows and scroll view.
            case 2:
                // Show track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent; the dialog supplies the layout container.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clean up
                            Audio594092.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Clean up
                            Audio594092.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // The progress dialog is indeterminate because the lookup reports no measurable
            // progress.
            case 3:
                // Gather track info
                context = Audio594092.this;
                // Built from this activity as context, so it belongs to this window.
                ProgressDialog pd = new ProgressDialog(context);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the item and removes dialog 3 so the
                        // next lookup builds a fresh one.
                        if (Audio594092.this.trackInfoTask != null) {
                            Audio594092.this.trackInfoTask.cancel(true);
                            Audio594092.this.trackInfoTask = null;
                            Audio594092.this.trackInfoItem = null;
                            Audio594092.this.removeDialog(3);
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
     * Runs before every showing: id 2 copies the stored fields into the info views, and id 3
     * starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            // Each of the five rows shows its heading, divider and text only when its value is
            // non-empty; otherwise all three are GONE.
            case 2:
                // Show track info
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Show title and description
                    TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // An empty artist hides the artist heading and divider as well as the text.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the new
                            // text; an earlier scrollTo could be clamped to zero.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio594092.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the right lookup for trackInfoItem: stream statistics for live streams,
            // embedded tags for assets and files; with no item the progress dialog is removed.
            case 3:
                // Gather track info
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                {
                    // Live streams use a MetadataTask whose TrackInfoListener feeds showTrackInfo.
                    if (audioItem.type.isLiveStream())
                    {
                        // Skip the lookup if it already failed for this stream
                        if (isNewBadHtml(audioItem.uri))
                        {
                            // Set again before launching the task so the field matches the running
                            // task.
                            trackInfoItem = audioItem;
                            MetadataTask metadataTask = new MetadataTask(new TrackInfoListener(this, audioItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            // A stream whose last lookup returned empty stats is shown at once
                            // with empty stats instead of being fetched again.
                            showTrackInfo(audioItem, LoadResult.emptyStats());
                        }
                    }
                    else
                    {
                        // Show progress
                        trackInfoItem = audioItem;
                        // Shared by asset and file lookups; it clears the task state, removes
                        // dialog 3 and shows dialog 2 with the title and description plus the
                        // tags, using empty strings when no info came back.
                        TrackInfoCallback listener = trackInfo -> {
                            // Called on the main thread: the file's own artist, album and year
                            // are set here before the info dialog shows.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        };
                        // Assets are opened through the asset manager; other uris go to
                        // FileMetadataTask as strings.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String mp3Url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The path gains the folder prefix only for a non-null, non-empty
                                // folder: folder "music" and uri "a.mp3" give "music/a.mp3", while
                                // an empty folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + mp3Url : mp3Url;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when it is missing.
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                // On failure the task state is cleared and the progress dialog is
                                // removed through a posted runnable, so the dialog does not stay
                                // open.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio594092.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio594092.this.removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Results arrive under the request codes used as types; a granted first result sets the
     * matching sound for the stored track, and every outcome clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                // Empty grantResults, which happen when the request is interrupted, count as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after the switch so the default path through super also drops the pending
        // request.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the return from the write-settings screen: if access is now granted and a request is
     * pending, the flow continues with the storage-permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes go straight to super.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both fields must be set, since either value -1 means nothing is pending.
                if (permissionRequestType != -1 &&
                    permissionTrackIndex != -1)
                {
                    setRingtoneWithPermission(permissionRequestType, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        // super runs after the local handling for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds to AudioService when no bind is active or pending, registers the three local
     * receivers, and refreshes the UI, undoing what onStop tore down.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Decide which player to use depending on stream preferences
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested keeps a second onStart from binding again before the first
        // connection completes.
        if (!this.serviceBound && !this.serviceStartRequested)
        {
            this.serviceStartRequested = true;

            // The START action intent is used only for binding; bindService does not deliver it to
            // onStartCommand.
            Intent playIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Five playback actions under the default category; AudioServiceReceiver ignores them
        // unless this playlist is active.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // The ringtone service reports success and errors through these two actions.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls now, even before the bind completes; onServiceConnected refreshes
        // again with the service.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver, drops cached views and stops the refresh
     * spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless the manager is busy with it
        if (playlistExpandable && !Audio594092_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task reads activity fields, so it is cancelled before the service references go
        // away.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only when bound; both flags reset so the next onStart binds again.
        if (this.serviceBound)
        {
            unbindService(this.audioConnection);

            this.serviceBound = false;
            this.serviceStartRequested = false;
        }

        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped; the setters look them up again on the next use.
        this.titleView = null;
        this.seekBar = null;

        // Stopping the spinner also clears refreshInProgress.
        stopRefreshProgress();
    }

    /**
     * Track index from the launch intent, or -1; it is consumed once by updateAdapter or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    //
    // Policy options
    //

    private boolean ringtoneEnabled = true;
    /**
     * Policy flags that gate both the context-menu entries and the actions in
     * onContextItemSelected; all start true here.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Controls only the options-menu share item.
     */
    private boolean shareMenuEnabled = true;

    //
    // Utility classes
    //

    /**
     * Class to receive status updates from service.
    **/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies service broadcasts only while this playlist is the service's; broadcasts for
         * another playlist are dropped so they cannot overwrite this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked per broadcast, so a playlist swapped in the service silences this screen at
            // once.
            if (isPlaylistActive())
            {
                if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action))
                {
                    String value = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                    // The state extra is parsed with valueOf, which throws
                    // IllegalArgumentException for a name that is not a PlaybackState, and
                    // NullPointerException when it is missing.
                    switch (AudioService.PlaybackState.valueOf(value))
                    {
                        // While preparing, the pause button shows and the time resets to 0:00
                        // before playback starts.
                        case Preparing:
                            if (Audio594092.this.audioService != null)
                                Audio594092.this.setTrackTitle(Audio594092.this.audioService.getNowPlayingText());
                            Audio594092.this.updatePlayPauseButtons(true);
                            stopBlink();
                            if (Audio594092.this.seekBar != null)
                                Audio594092.this.seekBar.setProgress(0);
                            Audio594092.this.setTimeCurrent("0:00");
                            break;
                        // On stop the title is cleared unless it already shows no_track.
                        case Stopped:
                            Audio594092.this.resetSeekBar();
                            Audio594092.this.updatePlayPauseButtons(false);
                            stopBlink();
                            if (Audio594092.this.statusText != null && !Audio594092.this.statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing does a full refresh, which also restarts the one-second progress
                        // loop.
                        case Playing:
                            Audio594092.this.updatePlaybackUi();
                            Audio594092.this.updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused shows Play and starts blinking the time.
                        case Paused:
                            Audio594092.this.updatePlayPauseButtons(false);
                            Audio594092.this.startBlink();
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the list so row markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Seek jumps reported by the service move the bar and the time label together.
                    if (Audio594092.this.seekBar != null)
                    {
                        int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                        Audio594092.this.seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setTimeCurrent(timeString);
                    }
                }
                else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String value = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text is blanked while the service is
                    // stopped and a real title is shown, matching the Stopped case above.
                    if (value == null || value.length() == 0)
                    {
                        value = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        value = "";
                    }
                    setTrackTitle(value);
                }
                else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title with the message; a missing message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Class to receive status updates from the playlist manager.
    **/
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies manager results: loaded and expanded playlists replace the current one with
         * stored modes applied, a missing saved playlist triggers an expansion, and an expansion
         * error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Defaults to true; set false below when the service is missing or plays a different
            // playlist.
            boolean syncService = true;
            if ("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Don't hand the playlist to a service that plays a different one
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    // Decided before the playlist is replaced, so the comparison uses the old
                    // playlist. Example: a service playing another playlist gives false, and the
                    // loaded list is not forced onto it.
                    syncService = false;
                }

                // Modes are read first so the loaded playlist takes the stored preferences rather
                // than those in its file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static slot rather than the intent.
                Playlist loadedPlaylist = Audio594092_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // The order matters: modes, then service sync, adapter, indicators and save,
                    // so each step sees the final playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // Saving right after loading writes the playlist with the modes just applied.
                    savePlaylist();
                    // syncService true implies audioService was non-null when it was checked.
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Restores the paused blink, which updatePlaybackUi does not start.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Don't hand the playlist to a service that plays a different one
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    syncService = false;
                }

                // Same handling as PLAYLIST_LOADED except that no save follows, since the manager
                // already saves after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio594092_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops on every EXPANDED broadcast, even when no playlist came back.
                stopRefreshProgress();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR_EXPANDING status stops the spinner; valueOf throws for an unknown
                // status name.
                String status = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
                    {
                        stopRefreshProgress();
                    }
                }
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
     * Receives MetadataTask callbacks for a live stream; it is static and holds the activity
     * through a WeakReference, so a running lookup does not keep a destroyed activity alive, and
     * every callback checks the reference first.
     */
    static class TrackInfoListener implements MetadataTask.LoadCallback
    {
        /**
         * Private constructor; the activity creates it in onPrepareDialog with the stream being
         * looked up.
         */
        private TrackInfoListener (Audio594092 activity, AudioItem item)
        {
            this.item = item;
            this.activity = new WeakReference<Audio594092>(activity);
        }

        public final void onHttpClientCancelable(boolean cancelable)
        {
        }

        /**
         * A failed request removes the progress dialog through the activity's handler, because
         * this callback may arrive off the UI thread.
         */
        public final void onHttpClientException(final Exception e, final String url)
        {
            final Audio594092 owner = activity.get();
            if (owner != null && owner.handler != null)
            {
                // Post back to UI thread
                owner.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // Remove the progress dialog if it's there
                        Audio594092 current = TrackInfoListener.this.activity.get();
                        if (current != null)
                        {
                            current.trackInfoTask = null;
                            current.trackInfoItem = null;
                            current.removeDialog(3);
                        }
                    }
                });
            }
        }

        public final void onHttpClientProgress(final int progress, final String url)
        {
        }

        /**
         * Clears the lookup state, hands the result to showTrackInfo, which posts to the UI
         * thread, and records whether this stream's lookup failed.
         */
        @Override
        public final void onLoaded(final LoadResult result)
        {
            final Audio594092 owner = activity.get();
            if (owner != null)
            {
                // Cleared before showTrackInfo so a save during the handoff does not record a
                // lookup that has already finished.
                owner.trackInfoTask = null;
                owner.trackInfoItem = null;
                owner.showTrackInfo(item, result);
                // An empty-stats result records the stream's uri as failed. The next lookup for the same
                // live stream then shows empty stats instead of trying again; any success clears
                // the mark.
                if (result != LoadResult.emptyStats())
                {
                    owner.lastBadHtml = null;
                }
                else
                {
                    owner.lastBadHtml = item.uri;
                }
            }
        }

        /**
         * The stream the lookup was started for; it supplies the title, description and uri for
         * the dialog and the failure mark.
         */
        private AudioItem item;
        WeakReference<Audio594092> activity;
    }

}
