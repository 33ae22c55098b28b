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
import android.graphics.Color;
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

public class Audio593584 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static helper shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch and painted behind the music controls bar; a
     * white swatch leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared against the no_track string to decide whether a title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected; it is null before the first
     * connection and after onDestroy, and most playback paths check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service taken from cacheConnection's binder; when it is null, download and delete
     * requests are sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache entries with the playlist; onStop cancels it and
     * clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved when the info dialog is showing and
     * restored after layout in onPrepareDialog; reset to 0 when new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text the info dialog shows; the callbacks fill them before
     * calling showDialog(2), because onPrepareDialog reads them when the dialog is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable so that after recreation onPrepareDialog for the progress dialog still has an
     * item to fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI for which isNewHtml returns false, so onPrepareDialog skips the network
     * fetch and reports empty stats; saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should show content; cleared by the dialog's OK and cancel
     * handlers, and onPrepareDialog leaves the dialog untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * String resource id for the app name, -1 until onCreate fills it; used as the fallback text
     * when there is nothing else to share.
     */
    int stationId = -1;
    /**
     * Whether the playlist goes through the playlist manager; it gates the reload in onRestart,
     * the save in onStop and the refresh menu item, and it survives recreation through instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are available;
     * it is cleared after that attempt so playback starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone request waiting on a permission step: type 1 is ringtone, 2 notification and 3
     * alarm, and permissionTrackIndex holds the track; -1 in either means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refresh item of the options menu whose action view acts as a spinner; null when the menu is
     * not built yet or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh was started before the menu item existed, so onCreateOptionsMenu can
     * start the spinner when the item appears.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The activity's own playlist; it can be replaced by the service's copy in onServiceConnected
     * or by a loaded or expanded one from the playlist manager.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding playlistLoader;
    /**
     * View references looked up lazily; titleView and seekBar are cleared in onStop so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the visible one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for inactive shuffle and repeat indicators; applyToolbarColor
     * replaces both during onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while serviceStartRequested is set as soon as
     * a bind is issued, so onStart does not bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink: the next BlinkTimer tick shows the time label when true and hides
     * it when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post toasts and dialog changes from the info-loading paths.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 if the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; consumed on
     * whichever comes last of service connection and playlist update.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback that receives the AudioService instance and reconciles its playlist with
     * the activity's before any autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder is cast to ServiceBinder and its weak-style reference unwrapped, so
            // audioService can still be null here; the code below checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first so that the seek bar, title and buttons reflect what the
            // service is already doing before any autoplay.
            refreshPlaybackUi();

            // If the service is paused on this playlist, the time label resumes blinking as it
            // would after a Paused broadcast.
            if (audioService != null && isCurrentPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null) {

                // The service's playlist decides which object both sides use: a non-empty one
                // matching ours is adopted, while a null or empty one is replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // the service already has this playlist; adopt its copy
                    if (playlist.isSameAs(servicePlaylist)) {

                        // Adopting the service's copy keeps the current index and playback state
                        // in the list the same as what the service is playing, and the adapter is
                        // pointed at it as well.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {

                    // The service had no playlist or an empty one, so it is given the activity's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay must not disturb the user's playback: it runs if the service is
                // stopped, or if it is paused on a different playlist. Example: service paused on
                // this same playlist gives isSame true and canAutoPlay false, so nothing restarts.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                // A specific autoplay track takes priority over the plain first-track autoplay;
                // both flags are cleared afterwards so updatePlaylistView does not repeat the
                // attempt.
                if (autoPlayTrack >= 0) {

                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after the playlist choice, because getShuffleMode and
            // getRepeatMode may fall back to the playlist or service modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // serviceStartRequested stays set here; onStop resets both flags after unbinding.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service; on connection it selects the shared cache file and
     * passes the activity-specific cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // After this assignment the context menu download, cancel, reset and delete actions
            // call the cache service directly instead of sending intents.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio593584_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // Losing the cache service also drops playlistLoader.
            playlistLoader = null;
        }
    };

    // toggles the current time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // The label is toggled only once the current time view has been looked up; before that
            // the tick does nothing and the phase is not flipped.
            if (currentTimeView != null) {

                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second to move the seek bar and current time label, and
     * stops rescheduling itself as soon as the service no longer reports playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    // A position of -1 means the service has no position yet; the label then reads
                    // 0:00.
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {

                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {

                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling is posted on the seek bar view, so the 1000 ms cycle continues
                    // only while playback runs; refreshPlaybackUi and the Playing broadcast start
                    // it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Scrolls the list back to the row stored by saveListState; uses the activity's private
     * preferences, a different file from getPrefs.
     */
    private void restoreListIndex() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists, in the activity's private preferences.
     */
    private void saveListState() {

        if (layoutManager != null) {

            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list, and is stored as row 0 so restoreListIndex gets a valid position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode with the stored preference first, then the activity playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // loadShuffleMode supplies SEQUENTIAL as the default key value, so the fallback chain
        // below is reached only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {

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
     * Same resolution order as getShuffleMode, ending with OFF; loadRepeatMode's default of OFF
     * means the fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {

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
     * Reads PLAYLIST_MODE; valueOf throws IllegalArgumentException if the stored string is not a
     * ShuffleMode constant name, and setShuffleMode writes it with mode.name() so the two match.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String shuffleStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        else
            return null;
    }

    /**
     * Reads REPEAT_MODE with the same valueOf parsing and OFF default; setRepeatMode writes the
     * value with mode.name().
     */
    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String repeatStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(repeatStr);
        } else
            return null;
    }

    /**
     * Asks the playlist manager service to save the current playlist to
     * "Audio593584_playlist.json".
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.action.SAVE", null, this, Audio593584_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593584_playlist.json");

        // The playlist object is handed over through a static setter before the service is
        // started, because the intent carries only the file name.
        Audio593584_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True when the service is set and its playlist matches the activity's by isSameAs; this gates
     * service broadcasts, seeking, previous/next routing and the pause button.
     */
    private boolean isCurrentPlaying() {

        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds share text from an item: title with album, artist and year in brackets, then the URI,
     * wrapped in the listening_to string. Example: title "Song", artist "A", year "1999", no album
     * gives "Song (A, 1999)" followed by a space and the URI when item.hasUri() is true.
     */
    private String describeItem(AudioItem item) {

        // Stays empty for a null item, or for an item with neither title nor URI, and the empty
        // string is still passed to listening_to.
        String desc = "";

        if (item != null) {

            // Does item have a readable name?
            String name = item.title;
            if (name != null && name.length() > 0) {

                // yes
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Album comes first, then artist, then year, each joined by ", ", and only the
                // present ones are written.
                if (haveAlbum || haveArtist || haveYear) {

                    desc = name + " (";

                    if (haveAlbum) {

                        desc += album;

                        if (haveArtist)
                            desc += ", " + artist;
                        if (haveYear)
                            desc += ", " + year;
                    } else if (haveArtist) {

                        desc += artist;

                        if (haveYear)
                            desc += ", " + year;
                    } else if (haveYear) {

                        desc += year;
                    }

                    desc += ")";
                } else
                    desc = name;

                // The URI follows the bracketed part after a single space.
                if (item.hasUri()) {

                    if (desc.length() > 0)
                        desc += " ";

                    desc += item.uri;
                }
            } else {

                // no readable name; use URL or resource path instead
                if (item.uri != null && item.uri.length() > 0)
                    desc = item.uri;
            }
        }

        // The listening_to format string wraps whatever was built.
        desc = getString(R.string.listening_to, desc);

        return desc;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted; type 1, 2 or 3 doubles as the permission request code so onRequestPermissionsResult
     * can map the answer back.
     */
    private void setWithStoragePermission(int type, int index) {

        // Type and index are stored before any dialog because the rationale dialog and the
        // permission result both arrive later, after this method has returned.
        permissionRequestType = type;
        permissionTrackIndex = index;

        // On denial, the rationale dialog comes first when the platform says one should be shown;
        // otherwise the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // dismisses the explanation, try the request again.

                String msg = getString(R.string.file_save_permission_request);
                // One listener serves both buttons: OK requests the permission with the stored
                // type as request code, and any other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio593584.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;

                            default:

                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog by back or outside touch also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };

                // The dialog is shown asynchronously; the request continues from its button
                // handler.
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No explanation needed -- just ask for the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // Returns without clearing the pending request, because onRequestPermissionsResult
            // still needs the stored track index.
            return;
        }

        // Permission is granted

        switch (type) {

            // Permission already granted: the sound is set immediately. Example: type 2 sets the
            // track at index as TYPE_NOTIFICATION.
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The request is complete, so the pending type and index are reset.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Completes a ringtone request after the storage permission dialog: request codes 1, 2 and 3
     * set ringtone, notification or alarm with the stored track index, and other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {

            // An empty grantResults array means the request was cancelled, and it is treated as a
            // denial like PERMISSION_DENIED.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, granted or not.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Sends the user to the system write-settings screen before a ringtone can be set; after they
     * return, onActivityResult continues with the storage permission step for the stored type and
     * index.
     */
    private void setWithSettingsPermission(final int type, final int index) {

        // Stored before the dialog because the user's answer and the return from settings both
        // arrive after this method ends.
        permissionRequestType = type;
        permissionTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // Opens the system screen where the user lets this package modify system
                        // settings.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));

                        // Request code 50 is what onActivityResult matches to resume the ringtone
                        // request.
                        startActivityForResult(intent, 50);
                        break;

                    // The Cancel button lands here and abandons the request.
                    default:

                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Resumes a ringtone request after the write-settings screen: if writing is now allowed, the
     * storage permission step runs with the remembered type and index; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // returning from the system's write settings screen
        if (requestCode == 50) {

            if (canWriteSettings()) {

                // Both values must still be set; a dialog cancelled earlier leaves them at -1 and
                // nothing is resumed.
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                    setWithStoragePermission(permissionRequestType, permissionTrackIndex);
            } else {

                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }

        // Other request codes, and code 50 as well, still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a short toast through the shared Toast, ignoring null or empty messages.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // Created once with empty text and then reused via setText, so repeated calls replace
            // the message on screen instead of stacking toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share the same click listener, which tells them apart by the which argument;
     * dismissal goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        Dialog confirmAlert = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        confirmAlert.show();
    }

    /**
     * Tints the playback controls: white means no colour is known yet, so the toolbar theme's text
     * colour is used when that theme resolves, otherwise activeColor is left as it was.
     */
    private void applyToolbarColor(int bgColor) {

        // Called from onCreate with white and later with the swatch's title colour, so the first
        // pass only sets theme-based defaults.
        if (bgColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                bgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = bgColor;
            }
        } else
            activeColor = bgColor;

        // Without a toolbar theme the inactive tint equals the active one, so inactive indicators
        // look the same as active controls.
        inactiveColor = activeColor;

        // With a toolbar theme, ThemeUtils derives the inactive tint from the active colour.
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Play, pause, previous, next and the time and title labels get the active colour; each
        // view is optional in the layout.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {

            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {

            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {

            txtView.setTextColor(activeColor);
        }

        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {

            txtView.setTextColor(activeColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {

            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {

            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator recolour them by mode afterwards.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {

            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {

            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {

            txtView.setTextColor(activeColor);
        }
    }

    /**
     * Receives the toolbar palette: a non-white background is painted behind the music controls,
     * and the title colour always goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {

        // A white background is treated as no colour, so toolbarColor and the controls background
        // keep their previous values.
        if (bgColor != Color.WHITE) {

            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view; if the item does not
     * exist yet, the request is remembered in refreshInProgress.
     */
    private void startRefresh() {

        if (refreshMenuItem != null) {

            // The flag is cleared here because the spinner is now running on the real item.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {

            // item not available; save flag for later
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh spinner if the item exists and clears the remembered request in both
     * cases.
     */
    private void stopRefresh() {

        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Rebuilds the playback UI from the service: with this playlist in the service it shows
     * duration, position, title and buttons; otherwise it resets everything to the idle state.
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up again on each call because onStop clears it; a layout without
        // a seek bar leaves the UI untouched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The controls reflect the service only when it is playing this playlist; a service busy
        // with another playlist shows as idle here.
        if (audioService != null && isCurrentPlaying()) {

            seekBar.setEnabled(true);

            // The seek bar maximum is the service duration, in the same units as getPosition, so a
            // dragged progress value can be passed straight to seekTo.
            if (audioService.hasTrack()) {

                // set seek bar maximum
                seekBar.setMax(audioService.getDuration());

                // set track title, if not already set
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {

                    // The title is replaced only when no title view was cached, no status was set,
                    // or the no_track text is showing, so an error message or text already on
                    // screen is kept.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // set progress
                String timeStr;
                // A position of -1 means no position yet, so the bar goes to 0 and the label reads
                // 0:00.
                int curPos = audioService.getPosition();
                if (curPos != -1) {

                    seekBar.setProgress(curPos);
                    timeStr = TimeFormatter.format(curPos);
                } else {

                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }

                setCurrentTime(timeStr);

                // set total time
                int duration = audioService.getDuration();
                // A duration of -1 leaves the total label at 0:00.
                timeStr = "0:00";
                if (duration != -1)
                    timeStr = TimeFormatter.format(duration);

                setTotalTime(timeStr);

                // Starts the one-second progress polling; progressUpdater keeps itself going while
                // the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {

                // no track is loaded
                seekBar.setProgress(0);
            }

            // The listener reacts only to user drags (fromTouch): it seeks when this playlist is
            // in the service and updates the time label either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                            if (fromTouch && audioService != null) {

                                if (isCurrentPlaying())
                                    audioService.seekTo(progress);

                                String timeStr = TimeFormatter.format(progress);
                                setCurrentTime(timeStr);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );

            updatePlayButtons(audioService.isPlaying());
        } else {

            // Idle state: disabled bar at 0, play button shown, 0:00 labels, no_track title and no
            // blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so that any playing marker from the service state disappears.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and swapping
     * its playlist later, then restores scroll and runs any pending autoplay.
     */
    private void updatePlaylistView() {

        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap the playlist, so the RecyclerView
        // keeps its adapter and layout manager.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio593584));
        } else {

            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restoring scroll after setting the data lets the saved row exist before scrollToPosition
        // runs.
        restoreListIndex();

        // if service has just started, start playing current track

        if (playlist == null || audioService == null)
            return;

        // The same autoplay rule appears in onServiceConnected, so whichever of service connection
        // and playlist update happens second starts playback, and clearing the flags keeps it from
        // happening twice.
        if (autoPlayTrack >= 0) {

            // autoplay a specific track

            boolean isSame = playlist.isSameAs(audioService.getPlaylist());

            // Plays only when the service is stopped or paused on another playlist; a track
            // already playing or paused on this playlist is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {

            boolean isSame = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                playTrack(0); // first track

            autoPlayPending = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected in it, and copies the service's playback state onto it.
     */
    private void swapPlaylist(Playlist newPlaylist) {

        // Nothing happens without a service or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;

        // With no service playlist the new one is handed over as is; the index and state handling
        // below runs only when one exists.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {

            Playlist.ensureInitialized();

            // When the service's playlist is the activity's old playlist as checked by
            // isIdentical, no index repair is done; otherwise the new playlist must match the
            // service's by isSameAs or the method returns without handing it over.
            if (!servicePlaylist.isIdentical(playlist)) {

                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // keep the track the service is currently on selected in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept if the item at that index in the new playlist is the
                // item the service is playing; otherwise the item is searched for.
                if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {

                        // Searched first as an item, then by URI. Example: service on index 3, new
                        // list has a track inserted at the top, so index 3 holds a different item,
                        // indexOf finds the playing one at 4 and the new playlist's current index
                        // becomes 4.
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        index = -1;
                }

                // An index of -1 or out of range leaves the new playlist's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The new playlist reports the service's state, so a paused or playing track stays
            // marked after the swap.
            newPlaylist.playerState = audioService.getState();
        }

        // startIndex is reset to 0 as in the other places that hand a playlist to the service.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio593584_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    /**
     * Produces "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared helper with the "material" argument.
        return sHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Cancels any running track info task so its callback does not act on a finished activity, and
     * drops the service and pending-item references.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // The service is unbound in onStop; here only the reference is dropped.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves list scroll position and player state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        retainingConfig = false;
    }

    /**
     * For an expandable playlist, asks the playlist manager for its status on restart and either
     * re-expands it or reloads the saved file.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            // Ads are refreshed only on this expandable-playlist path.
            AdManager.refresh();

            // EXPANDED leads to a new expansion from resources, and SAVED leads to a load that
            // accepts a file up to 86,400,000 ms (24 hours) old; other statuses do nothing.
            PlaylistStatus status = Audio593584_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Records that an instance is being retained, then returns the superclass's object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service if no bind is pending, registers the three local broadcast
     * receivers, and shows the UI in its idle or current state until the connection arrives.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The player type preference is reread on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false: the first stops binding while bound, the second stops a second
        // bind while the first connection is still pending.
        if (!serviceBound && !serviceStartRequested) {

            serviceStartRequested = true;

            // The START action intent carries player type 0, and binding with BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

            // The connection lands in audioConnection.onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; the null checks pair with the
        // unregister-and-clear steps in onStop.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // The ringtone service's success and error actions go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Load, not-loaded, saved, expanded and error actions from the playlist manager go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // update UI here; otherwise, wait until service is connected
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync task, unbinds the service, unregisters
     * the receivers and clears cached views and the refresh spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Save playlist, unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio593584_PlaylistManager.isSavingOrExpanding(this)) {

            // let PlaylistManager know what playlist we have, and ask it to save it.
            savePlaylist();
        }

        // Cancelling lets the task's loop stop at its next isCancelled check and suppresses its UI
        // update.
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // After unbinding, both flags are reset so the next onStart binds again.
        if (serviceBound) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // The receivers are unregistered and nulled so onStart re-creates and registers them.
        if (audioReceiver != null) {

            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are cleared so refreshPlaybackUi and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;
        // The spinner is stopped because the expanded and error broadcasts cannot arrive while the
        // playlist receiver is unregistered.
        stopRefresh();
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then either builds
     * the fixed playlist or asks the playlist manager to load the expandable one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593584_activity_title);

        // The music controls are a ViewStub inflated from the music_controls layout; if inflation
        // returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated root with its own layout id.
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are cached and all routed to onClick, which dispatches on view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = ((ImageButton) findViewById(R.id.prev));
        if (btn != null)
            btn.setOnClickListener(this);

        btn = ((ImageButton) findViewById(R.id.next));
        if (btn != null)
            btn.setOnClickListener(this);

        btn = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (btn != null)
            btn.setOnClickListener(this);

        btn = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (btn != null)
            btn.setOnClickListener(this);

        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager;
        // restoreListIndex and saveListState rely on this layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once, while it is still -1.
        if (stationId == -1)
            stationId = AppInfo.getNameResId(this);

        // Becomes true when the info dialog was showing or an info fetch was pending before
        // recreation.
        boolean savedShowing = false;

        if (savedInstanceState != null) {

            // Track info state comes back under the keys written by onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as showing, so the playlist load below uses a maximum age of
            // 0.
            if (pendingTrackItem != null)
                savedShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The previous title is shown again at once instead of waiting for the service.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh flags and expandability are restored so the menu and spinner match the
            // previous instance.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent can name a track to autoplay.
        Intent intent = getIntent();
        if (intent != null) {

            // -1 when the extra is absent, so no specific track is autoplayed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here; the shown code sets it to nothing else before use.
        autoPlayPending = false;

        // is the Playlist Manager currently trying to do something to the playlist?
        boolean playlistBusy = Audio593584_PlaylistManager.isLoadingOrExpanding(this);
        // When the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist.
        if (!playlistBusy) {

            // no

            playlistExpandable = Playlist.isExpandable
                    (this,
                            R.array.Audio593584_track_types,
                            R.array.Audio593584_track_files
                    );

            // An expandable playlist keeps the refresh action and is loaded from the saved file;
            // while info was showing the maximum age is 0 instead of 86,400,000 ms (24 hours).
            if (playlistExpandable) {

                // tell Playlist Manager to load the playlist
                needRefreshAction = true;
                startLoadPlaylist(savedShowing ? 0L : 86400000L);
            } else {

                // fixed playlist; build it now

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so both ways of building the playlist produce
                // matching ids.
                expander.id = "Audio593584/playlist_10";
                // The fixed playlist is built from the files, titles, descriptions and types
                // resource arrays.
                Playlist.PlaylistExpander withResources = expander.fromResources(
                        this,
                        R.array.Audio593584_track_files,
                        R.array.Audio593584_track_titles,
                        R.array.Audio593584_track_descriptions,
                        R.array.Audio593584_track_types
                );
                withResources.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Stored shuffle and repeat modes are applied before the playlist is built.
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerName = getClass().getName();
                // The built playlist goes straight to the list; the service receives it in
                // onServiceConnected.
                playlist = withResources.build();

                // give updated playlist to UI
                updatePlaylistView();
            }
        } else {

            // Only on a fresh start: a recreated activity already restored playlistExpandable and
            // needRefreshAction from the bundle.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable
                        (this,
                                R.array.Audio593584_track_types,
                                R.array.Audio593584_track_files
                        );
                needRefreshAction = playlistExpandable;
            }

            // If the manager is mid-expansion, the spinner starts now; the PLAYLIST_EXPANDED
            // broadcast stops it.
            boolean playlistExpanding = Audio593584_PlaylistManager.isExpanding(this);
            if (playlistExpanding)
                startRefresh();
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout.
        AdManager.loadAd
                (this,
                        (LinearLayout) findViewById(R.id.contentAdLayout)
                );

        // Records the current rotation when a display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            displayRotation = display.getRotation();
        }

        // White stands for no swatch yet, so theme defaults are applied until onToolbarSwatchReady
        // runs.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Saves track info, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {

        super.onSaveInstanceState(out);

        // The pending item is written only when a fetch is under way, and onCreate treats its
        // presence as the info dialog showing.
        if (pendingTrackItem != null)
            out.putParcelable("GettingTrackInfo", pendingTrackItem);

        // The key spelling "LastBad7Html" must match the one used in onCreate.
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll position is captured only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a spinner requested before the menu existed is still started after recreation.
        out.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle in) {

        super.onRestoreInstanceState(in);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control buttons: play, pause and stop go to the service as intents; previous
     * and next go to the service only when it plays this playlist; shuffle and repeat cycle their
     * modes.
     */
    @Override
    public void onClick(View view) {

        // A null view is ignored.
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // Play always hands the activity's playlist to the service first, so the service
                // plays what the list shows.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Play is sent as a started-service intent, which keeps the service running
                // independently of the binding.
                Intent playIntent = new Intent
                        (audioService.getPlayAction(),
                                null, this, audioService.getClass());
                // Starts from the playlist's current index, or 0 without a playlist.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            // Pause and stop use the actions the service reports and do nothing until the service
            // is connected.
            if (audioService != null) {

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {

            // While the service plays this playlist, the service moves to the previous track and
            // broadcasts the change.
            if (isCurrentPlaying()) {

                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {

                // Otherwise only the local selection moves back and the rows are redrawn; no
                // playback starts.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {

                // Without a playlist the user is told there is none.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            // Next follows the same routing as previous, with MANUAL as the advance reason on the
            // local path.
            if (isCurrentPlaying()) {

                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {

                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {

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

    /**
     * Plays the tapped row's track.
     */
    @Override
    public void onItemClick(int index) {

        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);

        String eventName = getEventName();
        String eventParam = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a track: the group id names the action and the item id
     * carries the track index, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        // An invalid index or missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // Group 6 is track info and is added when the item exists; without an item the header
        // falls back to a generic title.
        AudioItem item = playlist.getItem(index);
        if (item != null) {

            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Group 1 (ringtone) needs the setting enabled and a phone radio; groups 2, 3 and 4 are
        // notification, alarm and share.
        if (ringtoneEnabled && hasPhone())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Runs the action picked from the track menu: the group id selects the action and the item id
     * is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Item id -1 marks items that did not come from this menu, so they go to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 come from onCreateContextMenu; groups 11 to 19 handle download,
        // playback and cache actions.
        int groupId = item.getGroupId();

        switch (groupId) {

            // Ringtone, notification and alarm share one flow: WRITE_SETTINGS is checked first,
            // and if it is missing the settings screen comes before the storage permission step.
            case 1:

                if (ringtoneEnabled) {

                    // Check whether we have WRITE_SETTINGS permission
                    boolean canWriteSettings = canWriteSettings();

                    // Type 1 maps to TYPE_RINGTONE in setWithStoragePermission and
                    // onRequestPermissionsResult.
                    if (canWriteSettings)
                        setWithStoragePermission(1, itemId);
                    else
                        setWithSettingsPermission(1, itemId);
                }

                break;
            case 2:

                if (notificationEnabled) {

                    boolean canWriteSettings = canWriteSettings();

                    if (canWriteSettings)
                        setWithStoragePermission(2, itemId);
                    else
                        setWithSettingsPermission(2, itemId);
                }

                break;
            case 3:

                if (alarmEnabled) {

                    boolean canWriteSettings = canWriteSettings();

                    if (canWriteSettings)
                        setWithStoragePermission(3, itemId);
                    else
                        setWithSettingsPermission(3, itemId);
                }

                break;
            // Share sends the track's description as plain text through the system chooser.
            case 4: {

                if (shareEnabled) {

                    int textId;
                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem currentItem = playlist.getItem(itemId);

                        if (currentItem != null) {

                            // describeItem passes its text through listening_to; an empty result
                            // is replaced by listening_to with the app name.
                            String msg = describeItem(currentItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getName(this, stationId));

                            // ACTION_SEND with text/plain lets the user pick the app to share to.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            textId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        textId = R.string.error_no_playlist;
                        Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
            }

            break;
            // Track info stores the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6: {

                if (playlist != null) {

                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {

                        pendingTrackItem = currentItem;

                        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
                        showDialog(3);
                    }
                }

                break;
            }

            // Downloads the track and attaches a PendingIntent that plays it once the download
            // finishes.
            case 11: {
                // download with autoplay once the download succeeds

                if (playlist == null)
                    break;

                AudioItem currentItem = playlist.getItem(itemId);
                // Live streams and items that are not downloadable are skipped without a message.
                if (currentItem != null && currentItem.isDownloadable()) {

                    if (!currentItem.type.isLiveStream()) {

                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for another track, because PendingIntents with equal intents and
                        // request codes are shared.
                        int autoplayRequestId = IdGenerator.next();

                        String title = currentItem.title;

                        // The play intent names the track index, player type, playlist id, manager
                        // prefix and title so the service can play the track later without this
                        // activity.
                        Intent playIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                        // playlist cannot be null here because of the check at the top of this
                        // case.
                        if (playlist != null)
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio593584_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);

                        // A PendingIntent for loading the saved playlist file lets the service
                        // load the playlist itself when it fires the autoplay.
                        Intent loadIntent = Audio593584_PlaylistManager.createLoadIntent(this, "Audio593584_playlist.json");
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags 0 create a new PendingIntent or reuse one with the same request
                        // code and intent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestId, playIntent, 0);
                        if (autoplayIntent != null) {

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the URI, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {

                                cacheService.download(currentItem.uri, false, true, autoplayIntent);
                            } else {

                                Intent downloadIntent = new Intent
                                        ("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String eventParam = getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // Plain download without autoplay, skipped for live streams and non-downloadable
            // items.
            case 12: {
                // download now

                if (playlist == null)
                    break;

                AudioItem currentItem = playlist.getItem(itemId);
                if (currentItem != null && currentItem.isDownloadable()) {

                    if (!currentItem.type.isLiveStream()) {

                        // The DOWNLOAD intent path is used when the cache service is not bound.
                        if (cacheService == null) {

                            Intent downloadIntent = new Intent
                                    ("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            cacheService.downloadSimple(currentItem.uri);
                    }
                }

                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                // cancel download

                if (playlist == null)
                    break;
                if (cacheService == null)
                    break;

                AudioItem currentItem = playlist.getItem(itemId);
                if (currentItem != null) {

                    cacheService.cancelDownload(currentItem.uri);
                }

                break;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15: {
                // play

                playTrack(itemId);

                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
                break;
            }

            // Pause acts only when the service plays this playlist and the selected row is its
            // current track.
            case 16: {
                // pause

                if (audioService == null || playlist == null)
                    break;
                // A different playlist in the service means the selected row is not what is
                // playing, so nothing is sent.
                if (!playlist.isSameAs(audioService.getPlaylist()))
                    break;
                if (!playlist.isCurrentIndex(itemId))
                    break;

                // startIndex and auto-resume are reset before pausing, as in playTrack.
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent pauseIntent = new Intent
                        (audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;
            }

            // Stop uses the same three conditions as pause.
            case 17: {
                // stop

                if (audioService == null || playlist == null)
                    break;
                if (!playlist.isSameAs(audioService.getPlaylist()))
                    break;
                if (!playlist.isCurrentIndex(itemId))
                    break;

                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent stopIntent = new Intent
                        (audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;
            }

            // Resets saved playback progress for a track: the playing track is also seeked to 0,
            // and other tracks only have their cached progress set to 0 when the cache service is
            // bound.
            case 18: {
                // reset playback progress

                if (audioService == null || playlist == null)
                    break;

                // The rows are redrawn only when some progress was actually reset.
                boolean needsUpdate = false;

                if (playlist.isSameAs(audioService.getPlaylist())) {

                    // For the current track the seek happens even without a cache service, so the
                    // row is still redrawn.
                    if (playlist.isCurrentIndex(itemId)) {

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // Seeking to 0 rewinds the live playback; updateProgress resets the stored
                        // value used by the rows.
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(itemId), 0);

                        needsUpdate = true;
                    } else {

                        // A non-current track on the same playlist needs the cache service to
                        // reset its progress.
                        if (cacheService != null) {

                            cacheService.updateProgress(playlist.getUri(itemId), 0);
                            needsUpdate = true;
                        }
                    }
                } else if (cacheService != null) {

                    // When the service is on another playlist, only the cached progress is reset.
                    cacheService.updateProgress(playlist.getUri(itemId), 0);
                    needsUpdate = true;
                }

                if (needsUpdate) {

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }
            // Deleting a cached file goes through the bound cache service or, if unbound, a DELETE
            // intent with the URI.
            case 19: {

                // Delete from cache

                if (playlist == null)
                    break;

                AudioItem item1 = playlist.getItem(itemId);
                if (item1 != null) {

                    if (cacheService == null) {

                        Intent deleteIntent = new Intent
                                ("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item1.uri);
                        startService(deleteIntent);
                    } else
                        cacheService.deleteCache(item1.uri);
                }

                break;
            }
            // Unknown groups go to the superclass, which decides whether the item was handled.
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed, even when its checks made it do
        // nothing.
        return true;
    }

    /**
     * Maps a RingtoneManager type to the user-facing name used in error messages.
     */
    private String getTypeName(int type) {

        int nameId;

        switch (type) {

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            // Any other type throws IllegalArgumentException; callers in this class pass only the
            // alarm, notification and ringtone types.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream and,
     * for ringtones, a phone radio, then asks SetRingtoneService to do the work.
     */
    private void setRingtone(int index, int type) {

        // Without mounted storage the message names the sound type via getTypeName.
        if (isStorageMounted()) {

            if (playlist != null) {

                // An out-of-range index gives null and the "could not get selected item" message.
                AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (selectedItem != null) {

                    // Live streams cannot become sounds, and the toast names the sound type.
                    if (selectedItem.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasPhone = hasPhone();
                    // A ringtone needs a phone radio; notification and alarm sounds pass this
                    // check on any device.
                    if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the ringtone type;
                    // it reports back through the broadcasts handled by SetRingtoneReceiver.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it, and
     * starts the refresh spinner until the expanded or error broadcast arrives.
     */
    private void expandPlaylist() {

        // The application context is used for this intent.
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593584_PlaylistManager.class);

        // The shell playlist carries the id, modes and owner without calling fromResources; the
        // resource array ids travel in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio593584/playlist_10";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // Passed through the static setter before startService so the manager has it when the
        // EXPAND action runs.
        Audio593584_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource array ids and the file name tell the manager where the tracks come
        // from and where to save them.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593584_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593584_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593584_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593584_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593584_playlist.json");

        // With this flag set, PLAYLIST_EXPANDED handling here does not call savePlaylist itself.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefresh();
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void startLoadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.action.LOAD", null, this, Audio593584_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593584_playlist.json");
        // Maximum age of the saved file in milliseconds: onCreate passes 86,400,000 (24 hours) or
        // 0, and onRestart passes 86,400,000.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Selects a track and asks the service to play it, binding to the service first if that has
     * not happened yet.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            // The index is set on the playlist before the adapter lookup, so both refer to the
            // same position.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter at the same index; with no adapter or no item there,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null ?
                (AudioItem) adapter.getItem(index) : null);
        // Playback also needs a connected service; before connection, only the selection changes.
        if (currentItem != null) {

            if (audioService != null) {

                // The service receives the activity's playlist with auto-resume off, so it plays
                // the chosen track instead of resuming an earlier position.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                // Started-service play intent with the track index; this one sets no player type
                // extra.
                Intent playIntent = new Intent
                        (audioService.getPlayAction(),
                                null, Audio593584.this, audioService.getClass());
                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);

                startService(playIntent);

                // reset title
                titleView = null;

                // titleView was cleared above, so refreshPlaybackUi's title check passes and the
                // new now-playing text replaces the old title; if not bound, the play intent is
                // also used to bind.
                if (!serviceBound) {

                    serviceStartRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                    refreshPlaybackUi();
            }
        }
    }

    /**
     * Reports whether the device has a phone radio; used to hide and reject the ringtone option.
     */
    private boolean hasPhone() {

        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service available the device is treated as having a phone.
        if (telManager == null)
            return true;

        // PHONE_TYPE_NONE, as on devices without a cellular radio, gives false.
        int type = telManager.getPhoneType();
        return (type != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Write-settings access is checked at run time from API level 23; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {

            return android.provider.Settings.System.canWrite(this);
        } else
            return true;
    }

    /**
     * Setting a sound requires external storage in the mounted, writable state.
     */
    private static boolean isStorageMounted() {

        String extStorageState = Environment.getExternalStorageState();

        // Read-only and absent storage both fail this comparison.
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Looks the total time label up on first use and sets it when present.
     */
    private void setTotalTime(String timeStr) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    /**
     * Same lazy lookup for the current time label, which the blink timer also toggles.
     */
    private void setCurrentTime(String timeStr) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    /**
     * Starts the pause blink of the current time label.
     */
    private void startBlinking() {

        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the blink and forces the label visible, so it is not left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {

        if (blinker != null) {

            // Before the label is looked up, the timer is not stopped; it does nothing to the
            // label until then anyway.
            if (currentTimeView != null) {

                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause when the caller reports a track and this playlist
     * is in the service, play otherwise.
     */
    private void updatePlayButtons(boolean track) {

        // Example: a Playing broadcast passes true, but with the service on another playlist
        // isCurrentPlaying is false, so play stays visible.
        boolean visible = (track && isCurrentPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {

            if (visible) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {

            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the title in statusText even when the view is missing, because saved state and the
     * no_track checks read that field.
     */
    private void setTrackTitle(String title) {

        // statusText is updated before the view, so later checks see the new text even if the
        // title view is missing.
        statusText = title;

        if (titleView == null) {

            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Redraws the shuffle button: SHUFFLE gets the active tint and other modes reset the icon with
     * the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null)
            return;

        // SEQUENTIAL and the default case do the same thing.
        switch (mode) {

            case SEQUENTIAL:

                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE keeps the current drawable and changes only the tint.
            case SHUFFLE:

                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:

                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Redraws the repeat button: ONE_TRACK swaps to the repeat-one icon, ALL_TRACKS uses the plain
     * icon, and both get the active tint; OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null)
            return;

        switch (mode) {

            case OFF:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // ONE_TRACK is the only mode drawn with the repeat-one icon.
            case ONE_TRACK:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This second setColorFilter replaces the filter set on the line above, so
                // ALL_TRACKS ends with activeColor in SRC_IN mode.
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:

                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to the activity and service playlists, redraws the indicator, stores
     * the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // save the updated shuffle mode
        if (playlist != null) {

            // Choosing SHUFFLE reshuffles the activity playlist each time it is applied.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // update the mode in the service
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        // The service's playlist gets the mode too, so the next track it picks follows it.
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;

            // The service copy is shuffled only when there is no activity playlist or hasSameOrder
            // reports an order different from the activity's.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // update indicator in the UI
        updateShuffleIndicator(mode);

        // save the mode in case we change playlist
        SharedPreferences prefs = getPrefs();

        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads before anything else,
        // so it outlives playlist changes.
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        // Menu callers pass null, so choosing from the menu shows no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies a repeat mode to the service and the activity playlist, redraws the indicator,
     * stores it under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {

            // The service receives the mode through its own setter instead of a playlist field.
            audioService.setRepeatMode(mode);
        }

        // Save the updated repeat mode
        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        // update indicator in the UI
        updateRepeatIndicator(mode);

        // save the mode in case we change playlist
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Inflates the options menu, pins share to the action bar when enabled, and keeps the refresh
     * item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it's present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is always shown as an action with the share icon.
        if (shareMenuEnabled) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept and remembered; a refresh requested earlier starts its spinner
        // now.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefresh();
        } else {

            // Without a refresh action the item is removed and the reference cleared, so
            // startRefresh only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                // Any mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeMenuItem = subMenu.findItem(modeId);

                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at "off" so an unexpected mode still checks an entry.
                int modeId = R.id.repeat_mode_off;

                switch (mode) {

                    case OFF:

                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        modeId = R.id.repeat_mode_all;
                        break;

                }

                MenuItem modeMenuItem = subMenu.findItem(modeId);

                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu items; items that report false here are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for items fully handled here; false sends the item on to the superclass at
        // the end.
        boolean retVal = true;

        switch (item.getItemId()) {

            // Share text comes from the service's now-playing text and URI when it has a track,
            // otherwise from the current list item, and finally from the app name.
            case R.id.share: {

                String notifyMsg = "";

                // The now-playing text is used unless it is empty or equals no_track.
                if (audioService != null && audioService.hasTrack()) {

                    String cur = audioService.getNowPlayingText();

                    // Wrapped in listening_to; the URI is added after a space when the current
                    // item has one.
                    if (cur != null && cur.length() > 0 && !cur.equals(getString(R.string.no_track)))
                        notifyMsg = getString(R.string.listening_to, cur);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {

                        if (currentItem.hasUri()) {

                            if (notifyMsg.length() > 0)
                                notifyMsg += " ";

                            notifyMsg += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Without a service track, the current list item is described the same way as
                    // the context menu share.
                    AudioItem item1 = playlist.getCurrentItem();
                    notifyMsg = describeItem(item1);
                }

                // Falls back to listening_to with the app name.
                if (notifyMsg.length() == 0)
                    notifyMsg = getString(R.string.listening_to, AppInfo.getName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, notifyMsg);
                startActivity(intent);

                break;
            }
            // Reports that there is no current track.
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;
            }
            case R.id.stop:

                if (audioService != null) {

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            // Shuffle and repeat choices set retVal false after being applied, so the superclass
            // also sees them.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // false here passes the item on to super.onOptionsItemSelected.
                retVal = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;

            // Repeat choices need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_off:

                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    retVal = false;

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    retVal = false;

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    retVal = false;

                break;

            // Refresh saves the scroll position first, then rebuilds the playlist from resources
            // through the playlist manager.
            case R.id.refresh:

                // Saving first lets restoreListIndex return to the same row when the expanded
                // playlist arrives.
                saveListState();
                expandPlaylist();

                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
                break;

            default:

                retVal = false;
                break;
        }

        // Items this method did not fully handle go to the superclass.
        if (!retVal)
            retVal = super.onOptionsItemSelected(item);

        return retVal;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Loads the content ad again when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadAd
                (this,
                        (LinearLayout) findViewById(R.id.contentAdLayout)
                );
    }

    /**
     * Creates the two managed dialogs: id 2 is the track info dialog around an inflated layout,
     * and id 3 is the progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {

        Dialog dialog = null;

        switch (dialogID) {

            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress dialog; its content does not change, and onPrepareDialog
            // starts the actual loading.
            case 3: {

                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running info task and removes the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // With no task running, cancelling does nothing beyond the dialog's own
                        // dismissal.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one through onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });
            }

            break;

            default:

                dialog = super.onCreateDialog(dialogID);
                break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields before it shows, or starts loading info when
     * the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Artist, album, year, stream stats and description sections each show their heading,
        // separator line and text only when the text is non-empty.
        if (id == 2) {

            // The dialog is left as it was when info is not meant to be showing.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // A missing or empty title shows the track_has_no_title string.
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {

                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            // The heading, line and text for one section are toggled together.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Example: an artist of "" hides all three artist views, while "A" shows them with the
            // text "A".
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
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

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
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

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

            // The trackInfoShoutcast section shows the stream statistics built in
            // onTrackInfoLoaded; file lookups set it to "" so it stays hidden.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (heading != null)
                    heading.setVisibility(View.VISIBLE);

                if (line != null)
                    line.setVisibility(View.VISIBLE);

                if (textView != null) {

                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // restore the saved scroll position once the view has been laid out
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll position is restored in a posted runnable because scrollTo needs
                    // the text laid out first.
                    if (scroll != null) {

                        // Uses the trackInfoScrollY value current when the runnable runs.
                        scroll.post(new Runnable() {

                            @Override
                            public void run() {

                                scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {

            // The progress dialog's preparation starts the fetch that matches the item type:
            // stream statistics for live streams, embedded tags for asset or other files.
            final AudioItem item = pendingTrackItem;
            if (item != null) {

                // Live streams fetch statistics from the stream URI, unless isNewHtml rejects it.
                if (item.type.isLiveStream()) {
                    // live stream

                    if (isNewHtml(item.uri)) { // only fetch if not a known bad html file

                        // The item is kept pending while the MetadataTask runs.
                        pendingTrackItem = item;

                        // The loaded result and the item go to onTrackInfoLoaded, which posts the
                        // dialog switch to the main thread.
                        MetadataTask.LoadCallback metadataTaskHost = new MetadataTask.LoadCallback() {

                            public void onLoaded(LoadResult result) {

                                onTrackInfoLoaded(item, result);
                            }
                        };

                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        MetadataTask metadataTask = new MetadataTask(metadataTaskHost);
                        trackInfoTask = metadataTask;

                        // The stream URI is the task's only parameter.
                        metadataTask.execute(new String[]{item.uri});
                    } else {

                        // we know this is a bad html file; don't bother downloading it again.

                        onTrackInfoLoaded(item, LoadResult.emptyStats());
                    }
                } else {
                    // local or remote file

                    pendingTrackItem = item;

                    // Asset and file lookups share this callback, which swaps the progress dialog
                    // for the info dialog.
                    TrackInfoCallback infoTaskHost = new TrackInfoCallback() {

                        public void onTrackInfo(TrackInfo result) {

                            // Called on the main thread: the file's own artist, album and year
                            // are set here before the info dialog shows.
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

                    // Items in the app's assets are opened through the AssetManager; others go to
                    // FileMetadataTask by URI.
                    if (item.isAsset()) {
                        // local file from assets

                        AssetInfoTask assetTask = new AssetInfoTask(infoTaskHost);
                        trackInfoTask = assetTask;

                        // A file descriptor is opened synchronously here and handed to the task.
                        try {
                            // Use the Context's AssetManager
                            String url = item.uri;
                            // The playlist folder, if any, prefixes the asset path. Example:
                            // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                            // empty folder leaves "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            // openFd throws IOException for a missing asset, handled below.
                            AssetFileDescriptor assetFd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {

                            e.printStackTrace();
                            // On failure the pending state is cleared and the missing path is
                            // reported in a toast.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {

                                // The toast is posted through the handler instead of being shown
                                // directly.
                                handler.post(new Runnable() {

                                    public void run() {

                                        Toast.makeText(Audio593584.this, getString(R.string.local_file_not_found, item.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            // No task was started, so the method returns here.
                            return;
                        }
                    } else {

                        // local file
                        FileMetadataTask fileTask = new FileMetadataTask(infoTaskHost);
                        // Non-asset items are read by FileMetadataTask using the item's URI.
                        trackInfoTask = fileTask;

                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // no track selected

                if (handler != null) {

                    handler.post(new Runnable() {

                        public void run() {

                            String msg = getString(R.string.metadata_no_info);
                            Toast.makeText(Audio593584.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml, which makes onPrepareDialog skip
     * the fetch.
     */
    private boolean isNewHtml(String html) {

        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Turns stream statistics into the info dialog text and swaps the progress dialog for the info
     * dialog.
     */
    private void onTrackInfoLoaded(final AudioItem item, final LoadResult result) {

        // Pending state is cleared at once, before the UI work is posted.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The UI changes are posted to the main-thread handler, so they run on the main thread
        // whichever thread delivered the result.
        if (handler != null) {

            handler.post(new Runnable() {

                public void run() {

                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    String description;

                    // The result is compared by reference with LoadResult.emptyStats(), the value
                    // passed when the fetch is skipped; that case and null show only the title.
                    if (result != null && result != LoadResult.emptyStats()) {

                        String eol = System.getProperty("line.separator");

                        // A non-empty stream description follows the track title after a blank
                        // line, built from two line separators.
                        trackInfoTitle = result.getDescription().length() > 0
                                ? item.title + eol + eol + result.getDescription()
                                : item.title;

                        // The stats text lists online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        description = getString
                                (result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each line comes from a format string filled with the matching result
                        // fields.
                        description += eol +
                                getString
                                        (R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners);
                        description += eol +
                                getString
                                        (R.string.metadata_peak_listeners,
                                                result.peakListeners);
                        description += eol +
                                getString
                                        (R.string.metadata_max_listeners,
                                                result.maxListeners);
                        description += eol +
                                getString
                                        (R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {

                        trackInfoTitle = item.title;
                        description = "";
                    }

                    // Only the stats section and the description are filled here.
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so their sections stay hidden; a file's
                    // lookup sets them in its own callback.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The item's description and a scroll position of 0 are set before
                    // showDialog(2) runs onPrepareDialog.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receiver registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlists delivered by the playlist manager: loaded or expanded playlists become the
     * activity's, a missing saved file triggers an expansion, and expansion errors stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A playlist loaded from the saved file replaces the current one and is passed on to
            // the service.
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is reassigned, so it checks whether the service had no
                // playlist or was on the old one; without a service it is false.
                boolean isSameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through a static getter, not through
                // the intent.
                Playlist loadedPlaylist = Audio593584_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // swapPlaylist keeps the service's current track selected in the new playlist
                    // before the list is redrawn.
                    swapPlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved back through the manager.
                    savePlaylist();

                    // If the service was on the old playlist or had none, it now plays from the
                    // new object.
                    if (isSameAsService) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed, and blinking resumes if the service is paused on
                    // this playlist.
                    refreshPlaybackUi();

                    // update playback state
                    if (audioService != null && isCurrentPlaying () &&
                            audioService.getState () == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file: the playlist is rebuilt from resources and the spinner
                // starts.
                expandPlaylist();
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same replacement as for a loaded playlist, without savePlaylist since the expand
                // request asked the manager to save after expanding.
                boolean isSameAsService = (audioService != null &&
                        (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio593584_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    swapPlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The service moves to the new object when it was on the old playlist or had
                    // none.
                    if (isSameAsService) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the 'refresh' indicator
                stopRefresh();
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593584.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status arrives as the name of a PlaylistStatus constant, and valueOf throws
                // if it is not one.
                String statusStr = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusStr != null) {

                    // Only ERROR_EXPANDING gets a response here: the spinner stops; other statuses
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {

                        case ERROR_EXPANDING:

                            // Stop the 'refresh' indicator
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls: state changes update buttons, blink and
     * rows; position updates move the seek bar; text changes and errors go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is dropped while the service plays a different playlist, so another
            // playlist's progress never shows here.
            String action = intent.getAction();

            // if current broadcast is not about the current stream, ignore it
            if (!isCurrentPlaying())
                return;

            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                int playerType = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be the name of a
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {

                    // Preparing shows the new track's text, switches to the pause button and
                    // resets progress to 0:00 while loading.
                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows pause once isCurrentPlaying also holds, which the
                        // check above already ensured.
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing runs a full refresh, which sets the duration and restarts the
                    // one-second progress polling.
                    case Playing:

                        refreshPlaybackUi();
                        updatePlayButtons (true);
                        stopBlinking ();

                        break;

                    // Paused shows the play button and starts blinking the time label.
                    case Paused:

                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    // Stopped resets progress and buttons; the seek bar may need looking up again
                    // because onStop clears it.
                    case Stopped:

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the bar and label; a missing extra reads as 0.
                if (seekBar != null) {

                    int curPos = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(curPos);

                    setCurrentTime(TimeFormatter.format(curPos));
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows no_track; new text arriving while the service is stopped blanks
                // the title unless no_track is already showing.
                String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {

                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState () == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {

                // Error messages from the service replace the track title; a null message changes
                // nothing.
                String message = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (message != null) {

                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cached entries for the playlist's tracks with the cache
     * settings, the files on disk and the service's playback state, returning whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Audio593584 owner;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (owner.playlist == null) {

				return false;
			} else if (owner.cacheService == null) {

				return false;
			}

			boolean changed = false;
			// Auto-keep decides whether downloaded files stay pinned, and auto-download decides
			// whether queued items are fetched now.
			boolean autoKeep = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			// With a service, playback states are also corrected; without one, only pinning and
			// download states are.
			if (owner.audioService != null) {
				// audio service is available

				boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

				AudioItem currentTrackItem = null;

				// When the service is on another playlist, items are compared with an empty item
				// instead of a track from that playlist.
				if (samePlaylist)
					currentTrackItem = owner.audioService.getCurrentItem();
				else
					currentTrackItem = AudioItem.empty();

				AudioItem item;
				String url;
				boolean sameItem;
				// The size is read once, and the loop stops early after cancellation.
				int count = owner.playlist.size();

				for (int n = 0; n < count && !isCancelled(); ++n) {

					item = owner.playlist.getItem(n);
					if (item == null)
						continue;

					url = item.uri;

					// Marks the track the service is currently on, which gets its status set at
					// the end of the loop body.
					sameItem = AudioItem.areSame(item, currentTrackItem);

					// Only tracks known to the cache service are reconciled.
					if (owner.cacheService.isItemCached(url)) {

						CacheItem cache = owner.cacheService.getCacheItem(url);

						// A pinned entry is unpinned when auto-keep is off or its cached file is
						// missing.
						if (cache.pinned) {

							// Short-circuit order means the file is not checked when auto-keep is
							// off.
							if (!autoKeep || // check auto-keep before checking file
									(owner.cacheService == null ||
										cache.fileName == null ||
										cache.fileName.length() <= 0 ||
										!new File(owner.cacheService.getCachedPath(cache.fileName)).exists())) {

								owner.cacheService.setItemFlag(url, false);

								// Any unpinning counts as a change, so the rows are redrawn.
								changed = true;
							}
						} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
							// had been downloaded

							if (autoKeep && // check auto-keep before checking file
									owner.cacheService != null &&
									cache.fileName != null &&
									cache.fileName.length() > 0 &&
									new File(owner.cacheService.getCachedPath(cache.fileName)).exists()) {

								// A downloaded entry is pinned if auto-keep is on and its file
								// exists; otherwise its state drops to NONE, and both count as
								// changes.
								owner.cacheService.setItemFlag(url, true);
							} else {
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}

							changed = true;
						}

						// The state read here comes from the CacheItem object fetched before the
						// updates above.
						CacheItem.CacheState currentTrackState = cache.state;

						// Queued entries start downloading when auto-download is enabled, but only
						// for downloadable items that are not live streams.
						if (autoDownload &&
								currentTrackState == CacheItem.CacheState.QUEUED) {

							if (item.isDownloadable()) {

								if (!item.type.isLiveStream()) {
									owner.cacheService.downloadSimple(item.uri);
								}
							}
						}
						// if we previously quit in a streaming or playing state, stop
						else if ((currentTrackState == CacheItem.CacheState.PLAYING ||
								currentTrackState == CacheItem.CacheState.STREAMING) &&
								(!samePlaylist || !sameItem)) {

							// this track is not the one being played, so mark it stopped
							owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

							// Entries left PLAYING or STREAMING from an earlier session are marked
							// STOPPED unless they are the service's current track on this
							// playlist.
							changed = true;
						}
					}

					// The current track's status is set from the service: STREAMING or PLAYING
					// while it plays, PAUSED while paused, and nothing when stopped.
					if (samePlaylist && sameItem) {
						// update status for the currently playing track

						if (owner.audioService.isPlaying()) {

							// isStreaming decides between the STREAMING and PLAYING states.
							if (owner.audioService.isStreaming())
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							else
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							changed = true;
						} else if (owner.audioService.isPaused()) {

							owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// audio service is null

				AudioItem item;
				String url;
				// Without a service, only the pinning and downloaded-state rules run; playback
				// states are left as they are.
				int count = owner.playlist.size();

				// Same cancellable loop as above.
				for (int n = 0; n < count && !isCancelled(); ++n) {

					item = owner.playlist.getItem(n);
					if (item == null)
						continue;

					url = item.uri;

					if (owner.cacheService.isItemCached(url)) {

						CacheItem cache = owner.cacheService.getCacheItem(url);

						// Same unpin rule as the service branch: auto-keep off or a missing file
						// removes the pin.
						if (cache.pinned) {

							if (!autoKeep || // check auto-keep before checking file
									(owner.cacheService == null ||
										cache.fileName == null ||
										cache.fileName.length() <= 0 ||
										!new File(owner.cacheService.getCachedPath(cache.fileName)).exists())) {

								owner.cacheService.setItemFlag(url, false);

								changed = true;
							}
						} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
							// had been downloaded

							if (autoKeep && // check auto-keep before checking file
									owner.cacheService != null &&
									cache.fileName != null &&
									cache.fileName.length() > 0 &&
									new File(owner.cacheService.getCachedPath(cache.fileName)).exists()) {

								owner.cacheService.setItemFlag(url, true);
							} else {
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return changed;
		}

		/**
		 * Redraws the list on the main thread when the pass reports a change and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			// A cancelled task leaves the list alone, since onStop may have cleared the UI.
			if (!isCancelled()) {

				// The result is the Boolean from doInBackground, true when any cache entry was
				// updated.
				if (((Boolean) result).booleanValue()) {

					if (owner.recyclerView != null) {

						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Nothing to undo on cancellation; the partial updates already made stay in the cache
		 * service.
		 */
		@Override
		protected final void onCancelled() {
		}
    }

}
