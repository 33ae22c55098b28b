/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, using an
 * AudioCacheService, once it has connected, for download and cache actions and otherwise sending
 * it intents. onCreate either builds the playlist straight from resource arrays or asks
 * Audio593768_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a synced service and a refreshed RecyclerView
 * adapter. onStart binds the player and registers three receivers, and onStop undoes both, so
 * player broadcasts only reach the screen between those calls. Play state, seek position,
 * now-playing text and errors from the service update the control bar only while the service holds
 * this screen's playlist. A per-track context menu leads to a track-info dialog filled by
 * background tasks, to sharing, to cache actions, and to setting the track as a ringtone after a
 * chain of settings and storage permission requests.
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

public class Audio593768 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Id given to every playlist this screen builds, both by the direct resource build in onCreate
     * and by the expander placeholder in launchPlaylistExpander.
     */
    private static final String PLAYLIST_NAME = "Audio593768/playlist_15";
    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND, and to createLoadIntent
     * for the pending reload attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio593768_playlist.json";
    /**
     * When the cache service connects, CACHE_FILENAME is selected first and OLD_CACHE_FILENAME is
     * then passed to mergeAndDelete, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio593768_cache.dat";

    /**
     * Extra keys shared with the services: TRACK_INDEX rides on every play intent, and PLAYER_TYPE
     * is always sent as 0 from this class.
     */
    private static final String EXTRA_TRACK_INDEX = "com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME";

    /**
     * Actions AudioServiceReceiver is registered for in onStart; STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR change the UI, while TRACK_CHANGED passes through without
     * effect.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR";

    /**
     * Outcome actions of SetRingtoneService that ringtoneReceiver listens for after setRingtoneOf
     * starts that service.
     */
    private static final String RINGTONE_SET = "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR";

    /**
     * Playlist manager results: LOADED and EXPANDED replace the playlist, NOT_LOADED starts an
     * expand from the resource arrays, and ERROR with status ERROR_EXPANDING hides the refresh
     * spinner.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.broadcast.ERROR";

    private static boolean enabled = true;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each once and onPrepareDialog fills
     * or starts it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * statusText mirrors the last text given to setTrackTitleText, even when the title view is
     * missing, and is saved across recreation; comparing it with the no_track string tells whether
     * a real title is showing.
     */
    private int toolbarColor;
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; the
     * trackInfo strings below are what that dialog shows, and all of them survive recreation
     * through the saved state.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it;
     * onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; it is saved as a Parcelable so onCreate can mark a fetch
     * as pending after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream metadata is fetched only when the stream URI differs from this value; it is
     * restored from the "LastBad7Html" key in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must go through the playlist manager; it picks the loading
     * path in onCreate, enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from a notification, and consumed once by
     * either onServiceConnected or refreshPlaylistAdapter, whichever sees both playlist and
     * service first.
     */
    private boolean autoPlayOnStart;

    /**
     * Remember a ringtone request across the settings screen and the permission dialog; -1 means
     * nothing pending, and every outcome path resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Ringtone types as used by RingtoneManager.
    private static final int RINGTONE_TYPE_RINGTONE = 1;

    private static final int RINGTONE_TYPE_NOTIFICATION = 2;

    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request codes for the storage permission; each doubles as the pending request type and maps
     * to a ringtone type: 1 to ringtone 1, 2 to notification 2, 3 to alarm 4.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is non-null only while the menu has a refresh entry; refreshInProgress
     * records a refresh started before the menu existed, so onCreateOptionsMenu can show the
     * spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Keeps the refresh entry in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every control
     * and receiver checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * This screen's list; it may be replaced by the service's own instance when isSameAs matches,
     * or by a list the manager loaded or expanded.
     */
    private Playlist playlist;

    private CacheBinding cacheBinding;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Filled in onCreate from AppInfo.getNameResId when still -1; AppInfo.getName turns it into
     * the fallback share text when no track text exists.
     */
    int stationId = -1;
    /**
     * serviceBound follows the connection callbacks, and serviceStartRequested blocks a second
     * bind while one is pending; onStop resets both so onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Switches for the context menu entries and the share action; all start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every tick of progressTicker to alternate the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; track-info callbacks use it to
     * touch dialogs.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it takes
     * priority over autoPlayOnStart and is reset to -1 once consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Tints for controls; both start at the same fixed value and applyToolbarTheme recomputes them
     * from the toolbar theme or swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Runs after a bind from onStart or playTrackAt: refreshes the control bar, then reconciles
     * the playlist held here with the one in the service and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the cast expects the bound
            // service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Paused playback of this list shows the blinking time, as it does after a Paused
                // broadcast.
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list, starting
                // at index 0 and without auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index from the intent wins over autoPlayOnStart, which
                // plays track 0. Both are cleared so refreshPlaylistAdapter does not start a track
                // a second time. While playlist is still null, refreshPlaylistAdapter handles
                // auto-play once the list arrives.
                // As in refreshPlaylistAdapter, ongoing playback of this list is not restarted.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist());
                // mayAutoPlay reads as stopped OR (paused AND a different list), because && binds
                // tighter than ||: a stopped service always qualifies, a paused one only when it
                // holds another list, so paused playback of this list is left alone.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (mayAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
            // Both modes come from the saved preferences first, so the indicators match what the
            // user chose last, whatever list the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, marks it bound and points it at the current cache file before
     * merging the old one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(OLD_CACHE_FILENAME);
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The binding record is dropped along with the flag.
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick hides or shows the label alternately; since blinkVisible starts false, the
            // first tick hides it and the second shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: the runnable reposts itself on the seek bar
     * only while isPlaying is true, so pausing or stopping ends the loop, and a null seekBar after
     * onStop stops it too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title followed by the non-empty artist, album and
     * year in brackets, then the URI. Example: title "Song", artist "A", no album, year "1999",
     * uri "u" gives "Song (A, 1999) u" inside the listening_to string. Without a title the URI
     * alone is used, and with neither the format argument is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (track.hasUri()) {
                    // The title is non-empty here, so a single space separates it from the URI.
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the pending request, then asks the user to allow system-settings writes; OK opens
     * the settings screen for this app with REQUEST_WRITE_SETTINGS, and onActivityResult resumes
     * from there. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's own package entry.
                        intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(prompt, buttonListener, cancelListener);
    }

    /**
     * Second step of the ringtone chain: when storage writing is not granted it either explains
     * first and then asks, or asks directly, using the request type as the request code so
     * onRequestPermissionsResult knows the ringtone type. When already granted it sets the
     * ringtone at once.
     */
    private void requestRingtonePermission(final int requestType, final int trackIndex) {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(
                                        Audio593768.this, permissions, permissionRequestType);
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(prompt, buttonListener, cancelListener);
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestType);
            }
        } else {
            // Already granted, so the request code maps straight to a ringtone type and the
            // pending fields are cleared right after.
            switch (requestType) {
                case REQUEST_RINGTONE_PERMISSIONS:
                    setRingtoneOf(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSIONS:
                    setRingtoneOf(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSIONS:
                    setRingtoneOf(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private static final String EVENT_NAME = "Audio";

    /**
     * Gives "audio_event": the lowercased "Audio" plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Looks the label up on first use and keeps it; a layout without the view makes this a no-op.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded before the view lookup, so it stays current even when the title view
     * cannot be found; titleView is reset elsewhere to force a new lookup.
     */
    private void setTrackTitleText(String titleString) {
        statusText = titleString;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when the service is playing this
     * screen's list, otherwise play, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle keeps the current drawable and takes the active tint; sequential and any other mode
     * reset the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off uses the repeat drawable in the inactive tint, one-track switches to the repeat-one
     * drawable, and all-tracks uses the repeat drawable; both repeating modes end with the active
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks up the seek bar again on every call, then either syncs it with the service's track
     * when the service holds this list or resets the whole control bar to its idle state.
     */
    private void updateSeekBarUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the duration, so progress values and seek targets share the service's
                    // position units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing real is showing, so a
                    // title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop only while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on each call; a user drag seeks the service only while it still
                // holds this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, zeroed times, play button, no_track title and no
                // blinking; the adapter is redrawn so rows drop any playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the blinking of the current time used for paused playback.
     */
    private void startTimeBlink() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Restores visibility after stopping, so the label is not left hidden mid-blink; it does
     * nothing until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A value of -1 means no explicit color: the active tint is read from the toolbar theme's text
     * color, and any other value is used as is. The inactive tint is derived from the active one
     * when a toolbar theme exists, then buttons and texts get the active tint and the two
     * indicators the inactive one.
     */
    private void applyToolbarTheme(int toolbarTheme) {
        if (toolbarTheme == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = toolbarTheme;
        }
        // Without a toolbar theme both tints stay equal.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the bound service holds a playlist that isSameAs treats as this
     * screen's. Most controls and broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone, and
     * that hides the ringtone entry and blocks ringtone changes.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from 23
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Maps the three ringtone types to their labels for toasts; any other value throws
     * IllegalArgumentException, and callers here pass only the three constants.
     */
    private String ringtypeName(int ringtoneType) {
        int nameStringId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                nameStringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                nameStringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                nameStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameStringId);
    }

    /**
     * Creates the adapter on first use with this activity as click and context-menu listener,
     * otherwise swaps in the current playlist; then restores the scroll and performs a pending
     * auto-play with the same rules as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The playlist may still be null here; the adapter receives it as it is.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio593768);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the adapter has its rows.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrackIndex >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same test as mayAutoPlay: stopped, or paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && (!samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    // Neither an index nor autoPlayOnStart is pending, so nothing plays and
                    // nothing is cleared.
                    return;
                }
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && (!samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Cleared on both paths, so a later call cannot start track 0 after an explicit index
            // was played.
            autoPlayOnStart = false;
        }
    }

    /**
     * Sets the mode on this list first and shuffles it; the service's list is then shuffled again
     * only when this list is null or hasSameOrder reports a different order. The mode is stored by
     * name with a synchronous commit, and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Updates the service, this list and the indicator, then stores the mode name; menu selections
     * pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * Keys inside the file returned by getPlaylistPreferences; the stored value is the enum
     * constant's name.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * A fixed preferences file opened with mode 0, Context.MODE_PRIVATE.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", 0);
    }

    /**
     * Because loadSavedShuffleMode defaults to SEQUENTIAL, it returns null only when no
     * preferences object exists, and only then are this list, the service and finally SEQUENTIAL
     * consulted.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved value, which defaults to OFF, and the fallbacks only
     * when no preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * True only for a non-null value unequal to lastBadHtml; with lastBadHtml null any stream URI
     * counts as new, and a null URI never does.
     */
    private boolean isNewBadHtml(String htmlCharset) {
        boolean isNew = false;
        if (htmlCharset != null) {
            if (!htmlCharset.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * True only with a connected cache service, a non-empty file name and an existing file at the
     * path the service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Sends LOAD to the playlist manager with the file name and the largest file age in
     * milliseconds to accept; the result comes back as LOADED or NOT_LOADED.
     */
    private void startPlaylistLoad(long maxFileAge) {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.action.LOAD", null,
                Audio593768.this, Audio593768_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list, the new list is handed over directly with no index work.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Matching runs only when the service list is not the very instance this screen
                // holds; a service list that isSameAs rejects returns early and leaves the service
                // untouched.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index is trusted only while the new list's item there is the one the
                    // service reports as current. Otherwise that item is searched in the new list,
                    // first as an item and then by URI. Example: index 3 holds X while Y is
                    // playing, so Y's position in the new list is used. A result of -1 leaves the
                    // new list's index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Handing over resets startIndex to 0, as every hand-over in this class does.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the control bar and the list from player broadcasts; every action is dropped while
     * the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                String playerState = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing shows the service's title and the pause button and zeroes the
                    // progress before any position arrives.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar to zero and shows play; a real title is blanked, but
                    // the no_track text is kept.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing runs the full updateSeekBarUi, which also restarts the once-a-second
                    // progress loop.
                    case Playing : {
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the time.
                    case Paused :
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Applied only once the seek bar has been looked up; the extra defaults to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // Empty text shows no_track. Otherwise, a stopped service with a real title
                // already showing gets a blank title: a stopped service and "Song" showing with
                // "Next" incoming yields "", while no_track showing yields "Next".
                if (text == null || text.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    trackTitle = text;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !(statusText.equals(
                                getString(R.string.no_track)))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitleText(trackTitle);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: loaded and expanded lists are installed and synced with the
     * service, a missing file starts an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced: false with no service or when the
                // service's list is not the same as this one, and true when the service has no
                // list at all.
                boolean isCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrent = false;
                }
                // Modes are read before the swap so the saved choices, not the file's, apply to
                // the loaded list.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio593768_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // Order matters: the service is synced before refreshPlaylistAdapter, whose
                    // auto-play checks compare this list with the service's.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager, which receives it as its
                    // current playlist.
                    savePlaylistToFile();
                    if (isCurrent) {
                        // isCurrent true implies a non-null service, since a null service sets it
                        // false above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved file, so the list is rebuilt from the resource arrays.
                launchPlaylistExpander();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same install as LOADED but without a save here, because the expand intent asked
                // the manager to save after expanding; the spinner is hidden even when no list
                // arrived.
                boolean isCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrent = false;
                }
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio593768_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Scrolls to the row index saved by saveListState in this activity's own preferences, or to
     * row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            int trackIndex = savedPrefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Stores the first completely visible row, or 0 when none is, plus the playlist's player state
     * name and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (savedPrefs != null) {
                SharedPreferences.Editor listStateEditor = savedPrefs.edit();
                if (listStateEditor != null) {
                    listStateEditor.putInt(LIST_INDEX_KEY, firstVisibleItem);
                    if (playlist != null) {
                        listStateEditor.putString("playerState", playlist.playerState.name());
                        listStateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listStateEditor.commit();
                }
            }
        }
    }

    /**
     * Sends EXPAND with the four resource-array ids and SAVE_AFTER_EXPANDING, after registering an
     * empty expander-built playlist carrying the saved modes as the manager's current one; the
     * spinner shows until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void launchPlaylistExpander() {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio593768_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio593768_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593768_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593768_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593768_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593768_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Sets this list, which may be null, as the manager's current playlist and sends SAVE with the
     * playlist file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593768.PlaylistManager.action.SAVE", null,
                Audio593768.this, Audio593768_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio593768_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593768_activity_title);
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Null stats, or the shared emptyStats instance compared by reference, give a dialog with the
     * title only. Otherwise the stream's song title follows two line breaks: "Radio" and "Song"
     * give Radio, a blank line, then Song. A status of 0 reads offline and any other value reads
     * online. Artist, album and year are cleared; a file lookup sets them after this fill.
     */
    private void fillTrackInfo(AudioItem track, LoadResult stats) {
        String shoutcastText;
        if (stats != null && stats != LoadResult.emptyStats()) {
            // The platform line separator builds both the title block and the stream statistics
            // lines.
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = stats.getDescription().length() > 0
                    ? track.title + newLine + newLine + stats.getDescription()
                    : track.title;
            shoutcastText = getString(stats.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Runs as the metadata callback; the dialog work is posted to the main-thread handler, and the
     * pending fields are cleared first so a recreation does not restart the fetch.
     */
    private void showTrackInfo(final AudioItem track, final LoadResult stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Plays a row: the index is set on this list, the row is read from the adapter, and only when
     * both a row and a service exist is the list handed over and a play intent with the index
     * sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedTrack = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedTrack = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The play intent is started and, when not yet bound, bound too, so onServiceConnected
            // refreshes the bar; when already bound the bar refreshes at once.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio593768.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarUi();
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids pick the action while each item id carries the track index;
     * onCreateContextMenu adds groups 6 and 1 to 4, and onContextItemSelected also handles 11 to
     * 19.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUPID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUPID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUPID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUPID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUPID = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUPID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUPID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUPID = 13;
    private static final int CONTEXT_MENU_PLAY_NOW_GROUPID = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT_GROUPID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUPID = 16;
    private static final int CONTEXT_MENU_STOP_GROUPID = 17;
    private static final int CONTEXT_MENU_RESET_POSITION_GROUPID = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_GROUPID = 19;

    /**
     * Builds the menu only for a valid row; the header shows the track title, or a generic title
     * when the row has no item, and track info appears only with an item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUPID, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, as isCellularPhone defines it.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUPID, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUPID, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUPID, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUPID, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, so -1 marks an item that did not come from this menu and
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only stores the track and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CONTEXT_MENU_TRACK_INFO_GROUPID :
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Ringtone, notification and alarm share one chain: write-settings access first, then
            // storage permission, then setRingtoneOf.
            case CONTEXT_MENU_RINGTONE_GROUPID :
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSIONS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_RINGTONE_PERMISSIONS, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUPID :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_NOTIFICATION_PERMISSIONS, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_GROUPID :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUPID :
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            // Falls back to a listening_to text built from the station name.
                            if (nowPlayingText.length() == 0) {
                                String stationName = AppInfo.getName(this, stationId);
                                nowPlayingText = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play wraps a play intent for AudioService, carrying the track index,
            // playlist id, manager prefix, title and a pending reload of the playlist file, in a
            // PendingIntent that the cache service is given to fire.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUPID : {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents apart,
                        // since PendingIntents with equal intents and request codes are treated as
                        // the same.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = track.title;
                        Intent playIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio593768_PlaylistManager.getPrefix());
                        if (itemTitle != null && (!itemTitle.isEmpty())) {
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Audio593768_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A connected cache service gets the call directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the URI, the
                            // autoplay flag and the same pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra(
                                        "com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download: live streams and non-downloadable tracks are skipped, and the cache
            // service is called directly or started with autoplay off.
            case CONTEXT_MENU_DOWNLOAD_GROUPID : {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadSimple(track.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a connected cache service; without one the item does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUPID : {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_NOW_GROUPID :
            case CONTEXT_MENU_PLAY_NEXT_GROUPID :
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the service's current track of this same
            // list.
            case CONTEXT_MENU_PAUSE_GROUPID : {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case CONTEXT_MENU_STOP_GROUPID : {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // For the service's current track the player seeks to 0 and the cached progress
            // resets; for any other row only the cached progress resets, which needs the cache
            // service.
            case CONTEXT_MENU_RESET_POSITION_GROUPID : {
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes directly through a connected cache service, otherwise by starting it with a
            // DELETE intent for the URI.
            case CONTEXT_MENU_DELETE_CACHE_GROUPID : {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list scroll position and player state before the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With a menu item the spinner is shown now and the pending flag cleared; without one the flag
     * stays set for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private Toast toast = null;

    /**
     * One Toast is created and reused, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Keys for onSaveInstanceState and onCreate; the track-info keys are plain literals used in
     * the same two places.
     */
    final private static String STATUS_TEXT_KEY = "StatusText";
    final private static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    final private static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    final private static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Wires the controls and list, restores dialog and refresh state, reads auto-play extras, then
     * installs the playlist or starts its load unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio593768_activity_title);

        // The control bar is inflated from its stub and hidden if inflation returns no view.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // All six controls route to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getNameResId(this);
        }

        // A fetch counts as pending when the info dialog was showing or a track was still waiting
        // for its info.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh creation that did not come from a notification; a
        // rotation or a notification tap leaves current playback alone.
        autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

        // With the manager idle, an expandable list is loaded from its file, otherwise built
        // synchronously from the four resource arrays; a busy manager delivers its result by
        // broadcast later.
        if (!Audio593768_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio593768_track_types, R.array.Audio593768_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A file up to 86400000 ms, 24 hours, old is accepted normally; with track info on
                // screen or pending the age passed is 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable lists are built right here with the saved modes and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_NAME;
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio593768_track_files,
                        R.array.Audio593768_track_titles,
                        R.array.Audio593768_track_descriptions,
                        R.array.Audio593768_track_types);
                loadedExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start, because saved state already restored
            // them; an expand in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio593768_track_types, R.array.Audio593768_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio593768_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Initial tint from the theme; onToolbarSwatchReady may apply other colors later.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isParentReachable(this, "material");
    }

    /**
     * Share is pinned as an action when enabled and removed otherwise; refresh stays only when
     * needed, and a refresh started before the menu existed shows its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry.
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeOption = shuffleModeMenu.findItem(checkedId);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK :
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeOption = repeatModeMenu.findItem(checkedId);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch(item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The scroll position is saved before the expand, since the list is replaced when
            // EXPANDED arrives.
            case R.id.refresh :
                saveListState();
                launchPlaylistExpander();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Repeat entries need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            // Prefers the service's now-playing text plus its item's URI: "Song" and "u" give the
            // listening_to text for "Song", a space, then "u". Without a service track it uses
            // this list's current row, and with nothing the station name.
            case R.id.share : {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    String stationName = AppInfo.getName(this, stationId);
                    nowPlayingText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consumed = true;
                break;
            }
            // Shuffle entries report not consumed, so the superclass also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control bar; play hands this list to the service, while prev and next drive the
     * service only when it plays this list and otherwise move this list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Plays this list's current index, or 0 when there is no list.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            Audio593768.this, audioService.getClass());
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Audio593768.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio593768.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (vid == R.id.prev) {
                // Not playing this list: only the cursor moves and the rows redraw, nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio593768.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio593768.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio593768.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vid == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle with a confirming toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vid == R.id.indicator_repeat) {
                // Cycles off, one track, all tracks, then off again, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Return from the settings screen: with access now granted the remembered request continues to
     * the storage-permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Uses the remembered track index; an empty result or a denial sets nothing, and the pending
     * fields are cleared for every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSIONS : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSIONS : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(permissionTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Final step: checks mounted storage, a playlist, a valid row, a non-live track and, for the
     * ringtone type only, a phone, then starts SetRingtoneService with the item, the playlist
     * folder and the type; each failed check shows its own toast.
     */
    private void setRingtoneOf(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    boolean isLiveStream = track.type.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                ringtypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean allowRingtoneChange = true;
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on any device.
                        if (!isCellularPhone()) {
                            if (ringtoneType == RINGTONE_TYPE_RINGTONE) {
                                allowRingtoneChange = false;
                            }
                        }
                        if (allowRingtoneChange) {
                            Intent setRingtoneIntent = new Intent(
                                    Audio593768.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", track);
                            setRingtoneIntent.putExtra(
                                    "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds each dialog once until removeDialog drops it; the info view is kept in a field so
     * later preparations and saves can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO : {
                trackInfoView = LayoutInflater.from(Audio593768.this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            // Cancelling the progress dialog cancels a running task and removes the dialog, so the
            // next show builds it fresh.
            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(Audio593768.this);
                dialog = progressDialog;
                String progressMessage = getString(
                        R.string.getting_track_info);
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: the info dialog is filled from the stored fields, and the progress
     * dialog starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = (trackInfoTitle == null || trackInfoTitle.length() == 0
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text hide together when its value is empty
                    // and show with the text otherwise; album, year, stream statistics and
                    // description follow the same pattern.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, since scrolling before layout has nothing to scroll.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the info fetch: live streams take the metadata path, assets an AssetInfoTask,
            // and other tracks a FileMetadataTask, all ending in the info dialog.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // A stream whose URI isNewBadHtml accepts is fetched in the background; otherwise
                // the dialog opens at once with empty stats, showing the title only.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(trackItem, result);
                            }
                        };
                        MetadataTask shoutcastTask = new MetadataTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, LoadResult.emptyStats());
                    }
                    // Streams end here; the file path below does not run for them.
                    return;
                }
                pendingTrackItem = trackItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        // Called on the main thread: the file's own artist, album and year are
                        // set after the fields are filled, before the info dialog shows.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        fillTrackInfo(trackItem, LoadResult.emptyStats());
                        if (result != null) {
                            trackInfoArtist = result.artist;
                            trackInfoAlbum = result.album;
                            trackInfoYear = result.year;
                        }
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Assets are opened with openFd, prefixed by the playlist folder when one is set:
                // folder "music" and URI "a.mp3" open "music/a.mp3". An IOException clears the
                // pending fetch, toasts an error and closes the progress dialog.
                if (trackItem.isAsset()) {
                    AssetInfoTask fileTask = new AssetInfoTask(listener);
                    trackInfoTask = fileTask;
                    try {
                        String trackUri = trackItem.uri;
                        // A missing playlist takes the same error path as a missing asset.
                        if (playlist == null) {
                            throw new IOException("No playlist");
                        }
                        String folder = playlist.folder;
                        String assetName = folder != null && !"".equals(folder)
                                ? folder + "/" + trackUri : trackUri;
                        fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio593768.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks pass their URI to FileMetadataTask.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{trackItem.uri});
                }
            } else {
                // No pending track: an error toast and the progress dialog closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio593768.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the pending track, the stream URI marker, the dialog flag and fields, the refresh
     * flags and the status text; the scroll offset is read from the live view while the info
     * dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * A background of -1 leaves the control bar's color alone; the text color goes to
     * applyToolbarTheme, where -1 again means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Loads the content ad again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Reads the player type, binds the player once unless a bind is pending, registers each
     * receiver if not already registered, then refreshes the control bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(Audio593768.this);
        // serviceStartRequested blocks a second bind before the first connection arrives.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBarUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and resets both bind flags so onStart binds again, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio593768_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // audioService itself stays set until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * For expandable lists: refresh ads, then re-expand when the manager's status is EXPANDED, or
     * reload a file up to 86400000 ms old when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio593768_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpander();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    /**
     * Cancels a running info fetch and drops the pending track and the service before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * doInBackground and onPostExecute read the playlist, both services and the recycler
         * through this reference.
         */
        Audio593768 activity;

        /**
         * Walks every row of the playlist until cancelled, correcting pinned and downloaded flags
         * against the files on disk and, with a player, setting the current track's cache state
         * from playback; returns whether any row changed.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean updateUi = false;
            // Needs both a playlist and a cache service; otherwise nothing changes and false is
            // returned.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(
                            this.activity.audioService.getPlaylist());
                    // Outside this screen's list no row counts as current, because
                    // AudioItem.empty() is compared instead.
                    AudioItem currentTrack = samePlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean isCurrentTrack = AudioItem.areSame(trackItem, currentTrack);
                            if (this.activity.audioCacheService.isItemCached(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService
                                        .getCacheItem(trackUri);
                                // A pinned item is unpinned when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(trackUri, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                // The state read here is the cacheItem's value from before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only with auto-download on and only for
                                // downloadable, non-live tracks; a playing or streaming state on
                                // any row other than the current one becomes STOPPED.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadSimple(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemStatus(trackUri,
                                            CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change otherwise.
                            if (samePlaylist && isCurrentTrack) {
                                AudioCacheService service = this.activity.audioCacheService;
                                CacheItem.CacheState playingState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(trackUri, playingState);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pinned and downloaded corrections run.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (this.activity.audioCacheService.isItemCached(trackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService
                                        .getCacheItem(trackUri);
                                if (cacheItem.pinned) {
                                    // A pinned item with its file present is skipped without
                                    // marking a change.
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updateUi = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the
         * recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
