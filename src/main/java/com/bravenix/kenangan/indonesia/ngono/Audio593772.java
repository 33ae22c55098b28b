/*
 * Shows an audio playlist in a RecyclerView under a bar of play, pause, previous, next, shuffle
 * and repeat controls, and mirrors the playback state of a bound AudioService. The list comes from
 * one of two sources: it is built straight from resource arrays, or it is requested from the
 * playlist manager service, which sends back load, expand, save and error broadcasts that
 * PlaylistManagerReceiver handles. Service broadcasts reach AudioServiceReceiver, and they only
 * change the UI while the service holds this activity's playlist. Shuffle and repeat modes are
 * stored in shared preferences and pushed to both this activity's playlist and the service's
 * playlist. onStart binds the service and registers every receiver, and onStop saves the playlist,
 * unbinds and unregisters, so the two must stay paired.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

/**
 * Acts as the click listener for the control buttons, and as the item-click and context-menu
 * listener for the playlist rows through the PlaylistAdapter callbacks.
 */
public class Audio593772 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background task that brings the cache service's per-URI records into line with the files on
     * disk and with what the audio service is playing. It returns a Boolean telling whether any
     * record changed, and onPostExecute uses that to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Back-reference read from the background thread. doInBackground dereferences it without a
         * null check, so it has to be assigned before execute is called.
         */
        Audio593772 activity;

        /**
         * Runs one of two loops over the playlist. When an audio service is present, it also
         * updates the playing, streaming or paused state of the current item. Otherwise it only
         * checks cached files. The result is the changed flag, autoboxed to Boolean.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service, nothing is touched and false is returned.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playingCurrent is true only when the service holds this same playlist.
                    // Otherwise currentItem is an empty item, and every later check on the current
                    // item also tests playingCurrent.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops early once the task is cancelled. onStop cancels it, so a long
                    // playlist does not keep working after the activity is stopped.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = AudioItem.areSame(audioItem, currentItem);
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned record stays pinned only while caching is on and its
                                // file still exists. In any other case it is unpinned and the list
                                // is marked for a redraw.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, a queued entry restarts its
                                // download. Items that cannot be downloaded and live streams are
                                // skipped.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record takes the service's live state. Playing
                            // gives STREAMING or PLAYING depending on isStreaming, and paused
                            // gives PAUSED. Any other state skips the update through continue.
                            if (playingCurrent && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. changed is set for a
                    // cached record only when setItemFlag or setItemStatus was called for it,
                    // because the continue statements skip records that are already consistent.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The Boolean from doInBackground is unboxed here. The adapter is refreshed only for a
            // run that was not cancelled and did change something.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        CacheSyncTask() {
            super();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

        public AudioCacheServiceReceiver() {
            super();
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver() {
            super();
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the activity's
     * playlist. NOT_LOADED starts an expansion from resources, and ERROR_EXPANDING hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // mustSync stays true when the service exists and has no playlist or this same
                // one. It is false when there is no service, or the service plays some other list.
                // Example: the service plays another screen's playlist, so the loaded list is not
                // forced onto it here.
                boolean mustSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    mustSync = false;
                }
                // Repeat and shuffle are read before the playlist is replaced, because
                // getShuffleMode() and getRepeatMode() fall back to the current playlist's modes
                // when no preference is available. The old playlist's modes are then copied onto the new one.
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();
                // The new list is handed over through the manager's static current playlist. When
                // that is null, the activity keeps its old list and nothing is refreshed.
                Playlist p = Audio593772_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;
                    // Gives the list to the service while keeping the service's current track,
                    // then rebuilds the adapter, redraws the mode icons and writes the list back
                    // through the manager.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (mustSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap the seek bar and buttons are redrawn, and the time display
                    // starts blinking again if this list is current and the service is paused.
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays. expandPlaylist also shows the refresh spinner that the EXPANDED or ERROR
                // branch later hides.
                expandPlaylist();
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, but without savePlaylist here, because
                // expandPlaylist asked the manager to save after expanding. The spinner is hidden
                // even when no playlist came back.
                boolean mustSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    mustSync = false;
                }
                Playlist.RepeatMode r = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();
                Playlist p = Audio593772_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = m;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (mustSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name. valueOf throws IllegalArgumentException for
                // any other text, and a missing extra is ignored. Only ERROR_EXPANDING needs a
                // reaction, which is hiding the spinner.
                String sv = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (sv != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(sv);
                    switch (s) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
            super();
        }

    }

    /**
     * Routes the audio service's state, position, title and error broadcasts to the UI. onReceive
     * drops every one of them unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        /**
         * Picks the title to show. An empty or missing text shows no_track. A real text is shown,
         * except when the service is stopped and the title already shows something other than
         * no_track; then it is blanked. Example: a stopped service resending "Song A" while "Song
         * A" is displayed gives an empty title.
         */
        void onNowPlayingTextChanged(Intent intent) {
            String nptRaw = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
            String disp = "";
            if (nptRaw != null && nptRaw.length() != 0) {
                disp = nptRaw;
                if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Stopped with a real title shown: clear it instead.
                            disp = "";
                        }
                    }
                }
            } else {
                disp = getString(R.string.no_track);
            }
            setTrackTitle(disp);
        }

        /**
         * The same position value sets the seek bar and, through TimeFormatter, the elapsed-time
         * label. A missing extra counts as 0.
         */
        void onPositionChanged(Intent intent) {
            if (seekBar != null) {
                int seekPos = intent.getIntExtra(
                            "com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION",
                            0);
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            }
        }

        /**
         * The state extra is an enum name. valueOf throws on an unknown name and on null, so the
         * service must always send it.
         */
        void onStateChanged(Intent intent) {
            String stext = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
            intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(stext);
            switch (st) {
            // Preparing: shows the new title, shows the pause button, stops blinking and rewinds
            // the bar and label to zero before playback starts.
            case Preparing:
                if (audioService != null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                updatePlayPauseButtons(true);
                resetTitleBlink();
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }
                setCurrentTime("0:00");
                break;
            // Stopped: rewinds the bar, shows the play button and stops blinking. A real title is
            // cleared, while a title already showing no_track is left as it is.
            case Stopped:
                resetSeekBar();
                updatePlayPauseButtons(false);
                resetTitleBlink();
                if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title when stopped, unless it already shows "no track".
                    setTrackTitle("");
                }
                break;
            // Playing: refreshPlaybackUi reloads duration, position and title, and restarts the
            // once-a-second progress updates.
            case Playing:
                refreshPlaybackUi();
                updatePlayPauseButtons(true);
                resetTitleBlink();
                break;
            // Paused: shows the play button and starts the blinking time label, which
            // resetTitleBlink stops again on the next state change.
            case Paused:
                updatePlayPauseButtons(false);
                startBlink();
                break;
            default:
                break;
            }
            // Every state change redraws the rows so the playing marker follows the service.
            // recyclerView is set in onCreate, before any receiver is registered.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String  action;

            action = intent.getAction();
            // Nothing is applied while the service plays another playlist, so that list's progress
            // cannot overwrite this screen.
            boolean wasPlaying = isPlayingCurrent();
            if (wasPlaying) {
                if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
                    onStateChanged(intent);
                } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                    onPositionChanged(intent);
                } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    onNowPlayingTextChanged(intent);
                } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are reflected through the state broadcasts.
                } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared helper that isParentReachable asks, with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Both colors start at this fixed value. applyToolbarColors replaces them when a swatch or
     * theme text color is available, and the control tints come from them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The list this screen shows and edits. When the service already holds an equal list,
     * onServiceConnected swaps this field for the service's own instance.
     */
    private Playlist playlist;
    View trackInfoView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so between onStop and onDestroy it
     * still refers to the unbound service.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    private CacheBinding adSession;
    /**
     * Assigned only when cacheConnection connects. Every use is guarded by a null check, and the
     * code falls back to starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * serviceBound becomes true once connected. bindRequested covers the gap between bindService
     * and the callback, so onStart does not bind twice. onStop clears both together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, is saved in the
     * instance state, and is compared with no_track to decide whether a title may be overwritten.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Flipped on every blinker tick. The current-time label is shown when the flag was true and
     * hidden when it was false.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it touch
     * views on that thread.
     */
    final private Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * Holds the display rotation recorded in onCreate. -1 means it has not been read.
     */
    private int lastRotation = -1;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These fields and the scroll offset below hold the content of the track-info dialog. They go
     * into the instance state so the dialog can be rebuilt after recreation without fetching
     * again.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is non-null only while the "getting info" dialog is
     * pending, and it is saved so the fetch restarts after recreation.
     */
    AudioItem   pendingInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask   infoTask;
    // Used for persisting the state of the Track Info dialog, in order to avoid re-querying
    // for the same problem URLs.
    volatile private String    lastBadHtml;

    /**
     * Records that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu then shows the spinner as soon as it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item. When false, onCreateOptionsMenu removes the item.
     */
    private boolean needRefresh;
    /**
     * True only on a fresh launch that did not come from the notification. The first track then
     * plays once the service and the list are both ready, and the flag is cleared after that
     * attempt.
     */
    private boolean initialPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and the index is
     * reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. Only then
     * are load, refresh, save and restart reloads used.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * The RC_CONTEXT values are reused as permission request codes and as pendingPermissionType,
     * so onRequestPermissionsResult can map a result back to ringtone, notification or alarm.
     */
    private static final int RC_CONTEXT_RINGTONE = 1;
    private static final int RC_CONTEXT_NOTIFICATION = 2;
    private static final int RC_CONTEXT_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int RC_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. Each added item's id holds the row position and its group holds the
     * action. onCreateContextMenu adds only the info, ringtone, notification, alarm and share
     * groups.
     */
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_WITH_PREPARE = 14;
    private static final int CONTEXT_MENU_PLAY_WITHOUT_PREPARE = 15;
    private static final int CONTEXT_MENU_CURRENT_PAUSE = 16;
    private static final int CONTEXT_MENU_CURRENT_STOP = 17;
    private static final int CONTEXT_MENU_CURRENT_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
    private boolean showingTrackInfo;

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_INFO_LAYOUT = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Holds the value of AppInfo.getNameResId, which is passed to AppInfo.getName for the share
     * fallback text. -1 means it has not been fetched yet.
     */
    private int defaultColor = -1;
    /**
     * Ringtone type and row waiting for a permission answer. -1 in either field means nothing is
     * pending, and every dialog or result path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background color from the toolbar swatch, also applied to the control bar.
     */
    private int toolbarColor;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the label's visibility, so one full visible-then-hidden cycle takes two
        // ticks.
        @Override
        public void run() {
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
     * A value of -1 means no swatch background, and the control bar keeps its layout color. The
     * text colors are recomputed in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBg, int swatchText) {
        if (swatchBg != -1) {
            toolbarColor = swatchBg;
            LinearLayout g = (LinearLayout) findViewById(R.id.music_controls);
            if (g != null) {
                g.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchText);
    }

    /**
     * A swatchText of -1 means the text color is read from the theme referenced by toolbar_theme,
     * and activeColor keeps its old value if that attribute is missing. inactiveColor is derived
     * from activeColor, and the shuffle and repeat icons start in that inactive tint until their
     * update methods recolor them.
     */
    private void applyToolbarColors(int swatchText) {
        if (swatchText == -1) {
            int defColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (defColor != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defColor));
            }
        } else {
            activeColor = swatchText;
        }
        inactiveColor = activeColor;
        int inActriveC = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (inActriveC != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inActriveC), activeColor);
        }
        ImageView v = (ImageView)
                findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)
                findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio593772_activity_title);
        // Inflates the control bar. With setInflatedId(NO_ID), the inflated root keeps the id
        // given in its own layout instead of taking the stub's id.
        ViewStub mediaControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);
            View inflatedView = mediaControls.inflate();
            if (inflatedView == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so they are looked up only when null. All four
        // other controls share this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.prev);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        btnNext = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        btnNext = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later handlers, so the layout must
        // provide R.id.recycler.
        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getNameResId(this);
        }
        boolean newTrackInfo = false;
        // Restores the dialog and title state saved in onSaveInstanceState, using the same keys. A
        // saved pending item means an info fetch was in progress, and newTrackInfo records that.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                newTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent newIntent = getIntent();
        boolean noAutoplay = false;
        if (newIntent != null) {
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            noAutoplay = newIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is allowed only on a fresh start that did not come from the notification. A
        // recreation or a notification tap must not restart playback.
        initialPlay = savedInstanceState == null && !noAutoplay;
        // When the manager is idle, an expandable list is loaded from its saved file, and a plain
        // list is built at once from the resource arrays.
        if (!Audio593772_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593772_track_types, R.array.Audio593772_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms. It drops to 0
                // while the info dialog is being restored or fetched.
                long maxAge = 0L;
                if (!showingTrackInfo && !newTrackInfo) {
                    maxAge = 24L * 60L * 60L * 1000L;
                }
                loadPlaylist(maxAge);
            } else {
                // The fixed list gets the same id, modes and owner name that expandPlaylist uses,
                // so it matches the expanded list when the two are compared.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio593772/playlist_17";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio593772_track_files,
                        R.array.Audio593772_track_titles, R.array.Audio593772_track_descriptions,
                        R.array.Audio593772_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy. Expandability is worked out again only on a fresh
            // start, because a recreation restored it from the bundle. An expansion in progress
            // shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio593772_track_types, R.array.Audio593772_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio593772_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Only expandable lists react on restart. An EXPANDED status starts a new expansion, and a
     * SAVED one is reloaded with the one-day maximum age. Any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus stat = Audio593772_PlaylistManager.getStatus(this);
            if (stat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (stat == PlaylistStatus.SAVED) {
                // Daily update
                long maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds the audio service once and registers the three local receivers. Each receiver is
     * registered only while its field is null, and onStop unregisters it and nulls the field, so
     * the calls stay balanced.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            // Only bind if we haven't already
            bindRequested = true;
            // The START intent asks the service to create itself; player type 0 is the only value
            // this activity sends.
            Intent msIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            msIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            bindService(msIntent, audioConnection, Context.BIND_AUTO_CREATE);

        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter fltr = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            fltr.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            fltr.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, fltr);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the controls from whatever state is known. The service may not be connected yet,
        // so onServiceConnected redraws again.
        refreshPlaybackUi();
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Turns a RingtoneManager type into a user label. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, and callers only pass those three.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        boolean mediaMounted = false;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            mediaMounted = true;
        }
        return mediaMounted;
    }

    /**
     * A device with no TelephonyManager counts as having telephony. Only a phone type of NONE, as
     * on a phone-less tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer there is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending type and row, then asks the user to open the system write-settings screen
     * for this package. onActivityResult resumes with RC_WRITE_SETTINGS. Declining or cancelling
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent  manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.bravenix.kenangan.indonesia.ngono");
                                manageWriteIntent.setData(uri);
                                startActivityForResult(manageWriteIntent, RC_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * statusText is updated even when the view cannot be found. The view reference is cached, and
     * onStop and playTrack clear it so it is looked up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is looked up once and cached, and the blinker and resetTitleBlink use the same
     * field.
     */
    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Builds share text from the item's fields. Example: title "Song", artist "A", no album, year
     * "1999", uri "s.mp3" gives "Song (A, 1999) s.mp3" inside listening_to. Without a title only
     * the uri is used, and for a null item an empty string is formatted in.
     */
    private String describeItem(AudioItem item) {
        String  s = "";
        if (item != null) {
            String nm = item.title;
            if (nm != null && nm.length() > 0) {
                s = nm;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        s += year;
                    }
                    s += ")";
                }
                // If we have a URI, include that, too.
                if (item.hasUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this activity's list.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and the
     * file exists at the service's cached path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so no index is remapped only when the service
        // already holds that very list object.
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the new list is handed over as it is, without any index
            // remapping.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is not identical to this activity's, it must still be
                // the same playlist; otherwise the method returns and the service keeps its own
                // list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index may miss its current item in the new list. The item is
                    // then looked up in the new list, first by item and then by URI; -1 means it
                    // was not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list takes on the service's playback state before the handover.
                newPlaylist.playerState = audioService.getState();
            }
            // setPlaylist is always followed by startIndex = 0 in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both mode icons from the effective modes, whose source order is set by
     * getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Rewinds the bar and the elapsed label to zero, looking up the bar first if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets the mode on both the activity's list and the service's list. The service list is
     * shuffled only when its order differs from this activity's, so a list whose order already
     * matches is not shuffled a second time. The icon, the stored preference and an optional toast
     * follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffle, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffle;
            if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffle;
            if (newShuffle == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist)
                    : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffle);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                String  shuffleMode = newShuffle.name();
                // Same key that loadShuffleMode reads. commit writes synchronously, so an
                // immediate getShuffleMode() call sees the new mode.
                e.putString("PLAYLIST_MODE", shuffleMode);
                e.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Empty or null messages are ignored. The single toast gets new text and is shown again.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when playback is running and it is this activity's playlist; the
     * play button shows in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)
                    this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always looks up the seek bar again, because onStop clears it. When this list is current, the
     * bar is enabled and loaded with duration, position and title, and progress updates are
     * scheduled while playing. Otherwise everything returns to zero and no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)
                this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when the label is unset or shows
                    // no_track, so an error text or a cleared title stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String  displayText = "0:00";
                    int seekPos = audioService.getPosition();
                    // A position or duration of -1 means the service does not know it, and the
                    // label shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        displayText = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(displayText);
                    displayText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        displayText = TimeFormatter.format(duration);
                    }
                    setTotalTime(displayText);
                    // Starts the once-a-second updater, which keeps posting itself for as long as
                    // the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar
                    .setOnSeekBarChangeListener(
                       new SeekBar.OnSeekBarChangeListener() {
                           @Override
                           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                               // Only user drags seek, and only when this list is current.
                               // Otherwise just the label follows the thumb.
                               if (fromUser && audioService != null) {
                                   if (isPlayingCurrent()) {
                                       audioService.seekTo(progress);
                                   }
                                   setCurrentTime(TimeFormatter.format(progress));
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
                // The buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                String  title = getString(R.string.no_track);
                setTrackTitle(title);
                resetTitleBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection, the cache service is pointed at the shared audio_cache.dat. The older
     * Audio593772_cache.dat is merged into it and deleted.
     */
    private ServiceConnection   cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            String  migrateName = "Audio593772_cache.dat";
            cacheService.mergeAndDelete(migrateName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adSession = null;
        }
    };

    /**
     * Does nothing until the time label has been looked up. Otherwise it stops blinking and leaves
     * the label visible.
     */
    private void resetTitleBlink()   {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connection the UI is redrawn and the two playlists are reconciled. An empty service
     * receives this list. An equal one replaces this activity's instance, so both share one
     * object. Then any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder   binder;
            binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null
                    && isPlayingCurrent()
                    && audioService.getState()
                    == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist    servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Taking over the service's instance keeps its current index and shuffle
                    // order, and the adapter is pointed at that same list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs when the service is stopped, or paused on a different list.
                // Example: paused on this very list gives no auto-play, so a paused track is not
                // restarted on return.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !match;
                // Each pending request is used once: autoPlayTrack goes back to -1 and initialPlay
                // to false whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialPlay = false;
                } else if (initialPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    initialPlay = false;
                }
            }
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Marks the row current, hands the list to the service and sends a play intent with the track
     * index. Nothing happens when the adapter has no item at that position or the service is not
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        AudioItem   ai = null;
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(position);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent  serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected redraws the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            // Saves the scroll position, then rebuilds the list through the manager, which shows
            // the refresh spinner.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent  serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // Only shows the no_current_track message.
            case R.id.goto_current_track: {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text comes first from the service's current track, then from the playlist's
            // current item, and finally from the app name. It is sent as plain text.
            case R.id.share: {
                String  url = "";
                if (audioService != null && audioService.hasTrack()) {
                    String  name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, name);
                    }
                    AudioItem   ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasUri()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem   ai = playlist.getCurrentItem();
                    url = describeItem(ai);
                }
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                break;
            }
            // The shuffle entries leave handled false after changing the mode, so the superclass
            // also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat entries count as handled only when there is a playlist. Without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Copies the service position into the bar and label once a second while playing. A position
     * of -1 shows 0:00, and the chain stops when the service stops playing.
     */
    private Runnable  progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int tm = audioService.getPosition();
                    String displayText;
                    if (tm != -1) {
                        seekBar.setProgress(tm);
                        displayText = TimeFormatter.format(tm);
                    } else {
                        seekBar.setProgress(tm);
                        displayText = "0:00";
                    }
                    setCurrentTime(displayText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, the player state and the current track in the activity's
        // private preferences.
        saveListPosition();
        retained = false;
    }

    /**
     * Keys match those read in onCreate, including "LastBad7Html". The dialog's scroll offset is
     * taken from its scroll view only while the info dialog is open; otherwise the last stored
     * offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View    v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: an expandable list is saved unless the manager is already saving, the cache
     * task is cancelled, the service is unbound and all three receivers are unregistered. The
     * cached views are dropped and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio593772_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch so its callback does not open a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int  id = v.getId();
            if (id == R.id.play) {
                // Play hands the list to the service and starts it at the list's current index, or
                // at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent  serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int initialTrack = 0;
                    if (playlist != null) {
                        initialTrack = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", initialTrack);
                    serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent  serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent  serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // If the track list is active, go to the previous or next item.
                if (isPlayingCurrent()) {
                    Intent  serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent  serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String  toastMsg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(newShuffle, toastMsg);
                } else {
                    Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(newShuffle, toastMsg);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
                // Example: ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast. Any
                // other value changes nothing.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                String  toastMsg;
                Playlist.RepeatMode newMode;
                switch (repeatMode) {
                    case OFF: {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMsg = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMsg = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        newMode = Playlist.RepeatMode.OFF;
                        toastMsg = getString(R.string.repeat_is_off);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                setRepeatMode(newMode, toastMsg);
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The shuffle and repeat preferences are read and written here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", 0);
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the current icon with
     * the active tint. Any other value falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffle) {
        ImageButton v = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        final int color;
        if (v != null) {
            switch (newShuffle) {
                case SEQUENTIAL: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active. The tint set at the end of the method is what remains on
     * the icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeat) {
        ImageView v = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (v != null) {
            final int color;
            switch (newRepeat) {
                case OFF: {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    Resources resources = this
                            .getResources();
                    Drawable d = resources
                            .getDrawable(resId);
                    v.setImageDrawable(d);
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    int resId = R.drawable.ic_repeat_one_black_24dp;
                    Resources resources = this
                            .getResources();
                    Drawable d = resources
                            .getDrawable(resId);
                    v.setImageDrawable(d);
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    Resources resources = this
                            .getResources();
                    Drawable d = resources
                            .getDrawable(resId);
                    v.setImageDrawable(d);
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    int resId = R.drawable.ic_repeat_black_24dp;
                    Resources resources = this
                            .getResources();
                    Drawable d = resources
                            .getDrawable(resId);
                    v.setImageDrawable(d);
                    color = inactiveColor;
                    break;
                }
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the activity's list, the icon and the REPEAT_MODE
     * preference, then shows the optional toast. commit writes synchronously, so getRepeatMode
     * sees the new value at once.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences   lp = getPrefs();
        if (lp != null) {
            SharedPreferences.Editor    e = lp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as an unbound row, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group is the action. The info entry appears
     * only when the row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(CONTEXT_MENU_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean  hasTelephony = hasTelephony();
            if (ringtoneEnabled && hasTelephony) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        int itemIndex;
        Intent  intent = null;
        String  message;
        // The item id is the track position and the group id is the action (see
        // onCreateContextMenu). An id of -1 goes to the superclass.
        if (id != -1) {
            itemIndex = id;
            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog. onPrepareDialog then starts the
                // actual fetch.
                case CONTEXT_MENU_INFO: {
                    if (playlist != null) {
                        AudioItem   ai = playlist.getItem(itemIndex);
                        if (ai != null) {
                            pendingInfoItem = ai;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                // The ringtone, notification and alarm entries pass through two gates: the
                // write-settings grant first, then the storage permission in
                // setAudioWithPermission.
                case CONTEXT_MENU_RINGTONE: {
                    if (!ringtoneEnabled) {
                    } else if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RC_CONTEXT_RINGTONE, itemIndex);
                    } else {
                        setAudioWithPermission(RC_CONTEXT_RINGTONE, itemIndex);
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (!notificationEnabled) {
                    } else if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RC_CONTEXT_NOTIFICATION, itemIndex);
                    } else {
                        setAudioWithPermission(RC_CONTEXT_NOTIFICATION, itemIndex);
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (!alarmEnabled) {
                    } else if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RC_CONTEXT_ALARM, itemIndex);
                    } else {
                        setAudioWithPermission(RC_CONTEXT_ALARM, itemIndex);
                    }
                    break;
                }
                // Sends a plain-text share of the row's description. A missing item or playlist
                // shows an error instead.
                case CONTEXT_MENU_SHARE: {
                    AudioItem   ai;
                    if (shareContextEnabled) {
                        if (playlist != null) {
                            ai = playlist.getItem(itemIndex);
                            if (ai != null) {
                                String url = describeItem(ai);
                                if (url.length() == 0) {
                                    url = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Both play entries start the row through playTrack.
                case CONTEXT_MENU_PLAY_WITHOUT_PREPARE: {
                    playTrack(itemIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_WITH_PREPARE: {
                    playTrack(itemIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Only downloadable, non-live items are fetched. A bound cache service is called
                // directly; otherwise the cache service is started with a DOWNLOAD intent without
                // auto-play.
                case CONTEXT_MENU_DOWNLOAD: {
                    Intent  serviceIntent = null;
                    if (playlist != null) {
                        AudioItem itemForDownload = playlist.getItem(itemIndex);
                        if (itemForDownload != null && itemForDownload.isDownloadable()
                                && !itemForDownload.type.isLiveStream()) {
                            if (cacheService == null) {
                                serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", itemForDownload.uri);
                                serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                            } else {
                                cacheService.downloadSimple(itemForDownload.uri);
                            }
                        }
                    }
                    if (serviceIntent != null) {
                        startService(serviceIntent);
                    }
                    break;
                }
                // Wraps a PLAY intent for this row in a PendingIntent that runs after the
                // download. A second PendingIntent carries a manager load intent, so the playlist
                // can be reloaded from its saved file.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemIndex);
                        if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                            // Each request code comes from IdGenerator.next, so two pending
                            // downloads do not share one PendingIntent; requests with equal
                            // intents and equal codes would match the same one.
                            int code = IdGenerator.next();
                            Playlist  p = playlist;
                            String    title = trackInfo.title;
                            Intent  playIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio593772_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                            }
                            Intent  response = Audio593772_PlaylistManager.createLoadIntent(this, "Audio593772_playlist.json");
                            PendingIntent   loadPendingIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), response, 0);
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(trackInfo.uri, false, true, pi);
                                } else {
                                    Intent serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", trackInfo.uri);
                                    serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pi);
                                    startService(serviceIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Pauses only when the row is the current item of the list the service is playing.
                case CONTEXT_MENU_CURRENT_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent  serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // For the current row the service seeks to 0 and the cached progress is reset. For
                // any other row only the cached progress is reset, and that needs a bound cache
                // service.
                case CONTEXT_MENU_CURRENT_RESTART: {
                    boolean  dataChanged = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                            }
                            dataChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                                dataChanged = true;
                            }
                        }
                        if (dataChanged) {
                            RecyclerView.Adapter    adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CURRENT_STOP: {
                    if (audioService != null && playlist != null) {
                        // Only if we're playing the current playlist do we want to stop.
                        boolean  stop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (stop) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent  serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Needs a bound cache service; there is no intent fallback for cancelling.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackInfo = playlist.getItem(itemIndex);
                        if (trackInfo != null) {
                            cacheService.cancelDownload(trackInfo.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                case CONTEXT_MENU_DELETE: {
                    Intent  serviceIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemIndex);
                        if (trackInfo != null) {
                            if (cacheService == null) {
                                serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", trackInfo.uri);
                            } else {
                                cacheService.deleteCache(trackInfo.uri);
                            }
                        }
                    }
                    if (serviceIntent != null) {
                        startService(serviceIntent);
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes. Repeat
     * defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem    item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater    inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Pins the share action to the toolbar with its icon, or removes it when sharing is turned
        // off.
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

        // The refresh item is kept only for lists that need refreshing. A spinner requested before
        // the menu existed is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Asks the manager to load the saved list file if it is no older than maxAge milliseconds. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent  loadIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.action.LOAD",
            null, this, Audio593772_PlaylistManager.class);
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593772_playlist.json");
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a list that carries this playlist's id, modes and owner, then asks it
     * to expand the resource arrays and save the result. The reply is a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent  loadIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio593772_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio593772/playlist_17";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio593772_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio593772_track_files);
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio593772_track_titles);
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio593772_track_descriptions);
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio593772_track_types);
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
            "Audio593772_playlist.json");
        loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshProgress();
    }

    /**
     * The list must be published through setCurrentPlaylist before the SAVE intent starts, because
     * the manager saves its static current playlist.
     */
    private void savePlaylist() {
        Intent  saveIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593772.PlaylistManager.action.SAVE",
            null, this, Audio593772_PlaylistManager.class);
        saveIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
            "Audio593772_playlist.json");
        Audio593772_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * When the menu item exists, the spinner starts and the deferred flag clears. Otherwise the
     * flag stays set for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears a deferred request, so a spinner that was never shown does not appear later.
     */
    private void hideRefreshProgress()  {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks the storage permission. When it is missing, a rationale dialog or a direct request
     * follows, with the type as the request code. When it is granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        boolean granted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio593772.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case RC_CONTEXT_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RC_CONTEXT_NOTIFICATION: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RC_CONTEXT_ALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses with a message when storage is not mounted, there is no playlist or item, or the
     * item is a live stream. A phone ringtone also needs telephony: on a phone-less tablet,
     * notification and alarm sounds work but a ringtone does not. Accepted requests go to
     * SetRingtoneService.
     */
    private void setRingtone(final int itemIndex, final int type) {
        boolean  externalStorage = isExternalStorageMounted();
        if (externalStorage) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(itemIndex)) {
                    ai = playlist.getItem(itemIndex);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        String typeLabel = getTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony()
                            || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent  i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", ai);
                        i.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so the scroll index is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
     * scroll position. A pending auto-play is tried when the service is present; without the
     * service, initialPlay and autoPlayTrack are left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio593772));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !match) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (initialPlay) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !match) {
                    playTrack(0);
                }
            } else {
                return;
            }
            initialPlay = false;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * loadShuffleMode supplies SEQUENTIAL as its default, so it returns null only when getPrefs
     * does. The playlist and service fallbacks apply in that case alone.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        // First see if we've saved it in preferences.
        shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        // First see if we've saved it in preferences.
        repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        String  s = null;
        SharedPreferences   lp = getPrefs();
        if (lp != null) {
            s = lp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String  s = null;
        SharedPreferences   lp = getPrefs();
        if (lp != null) {
            s = lp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        return mode;
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the running fetch and
     * removes the dialog so it is built fresh next time. The info dialog inflates a new content
     * view that onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog    d;
        switch (id) {
            case DIALOG_GETTING_INFO: {
                d = new ProgressDialog(this);
                ((ProgressDialog) d).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) d).setIndeterminate(true);
                ((ProgressDialog) d).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_INFO_LAYOUT: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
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
            }
            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }
        return d;
    }

    /**
     * The info dialog shows each section only when it has text, falling back to track_has_no_title
     * for the title. The progress dialog starts the fetch that matches the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case DIALOG_INFO_LAYOUT: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll happens after layout, restoring the offset
                                // saved across recreation.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_INFO: {
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // Live streams get server statistics through MetadataTask. A URI equal to
                    // lastBadHtml skips the query and shows empty statistics.
                    if (item.type.isLiveStream()) {
                        // Only query stream metadata for URLs that haven't failed before.
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;
                            MetadataTask.LoadCallback recv = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(LoadResult info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(recv);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.emptyStats());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoCallback recv = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Called on the main thread: the file's own artist, album and
                                // year are set here before the info dialog shows.
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_INFO_LAYOUT);
                            }
                        };
                        // Bundled assets are read through an asset file descriptor, and other
                        // items through FileMetadataTask with their URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(recv);
                            infoTask = assetTask;
                            try {
                                String  path = item.uri;
                                String  folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". An
                                // empty folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    // Both paths are relative to the main expansion folder.
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(recv);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed right away.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Called from the metadata callback, so all dialog work is posted to the main-thread handler.
     * Empty statistics show only the title. Otherwise the title is followed by the description,
     * and the statistics lines go into the shoutcast section.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String  description = "";
                    // emptyStats is compared by reference, so only that shared instance skips the
                    // statistics.
                    if (result != null && result != LoadResult.emptyStats()) {
                        description = result.getDescription();
                        String  lineBreak = System.getProperty("line.separator");
                        if (description.length() > 0) {
                            description = item.title
                                    + lineBreak + lineBreak
                                    + description;
                        } else {
                            description = item.title;
                        }
                        trackInfoTitle = description;
                        int cr = result.online;
                        // Example: online 1, 12 current and 9 unique listeners, peak 20, max 100,
                        // bitrate 128 give the online line, then the listeners, peak, max and
                        // bitrate lines, each formatted by its string resource.
                        description = getString(cr != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += lineBreak;

                        int    listeners = result.currentListeners;
                        int    uniqueListeners = result.uniqueListeners;
                        String  tmp = getString(R.string.metadata_current_listeners, listeners, uniqueListeners);
                        description += tmp + lineBreak;

                        tmp = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        description += tmp + lineBreak;

                        tmp = getString(R.string.metadata_max_listeners, result.maxListeners);
                        description += tmp + lineBreak;

                        tmp = getString(R.string.metadata_bitrate, result.bitrate);
                        description += tmp;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO_LAYOUT);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the one stored in lastBadHtml.
     */
    private boolean isNewHtml(final String uri) {
        boolean isNew = (uri != null && !uri.equals(lastBadHtml));
        return isNew;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593772_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentReachability.isParentReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: when the grant now exists and a request is pending,
        // the flow continues to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The request code is the RC type stored in setAudioWithPermission. A granted result sets that
     * sound for pendingTrackIndex. Both pending values are cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_CONTEXT_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_CONTEXT_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_CONTEXT_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
