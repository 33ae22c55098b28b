/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView with play, pause,
 * previous, next, seek, shuffle and repeat controls, and drives playback through AudioService. The
 * playlist is either built here from four resource arrays or obtained from
 * Audio593822_PlaylistManager, which loads, expands and saves it as JSON and reports back through
 * local broadcasts. onStart binds the audio service and registers three local receivers;
 * onServiceConnected then reconciles the activity's playlist with the service's and may auto-play.
 * onStop unbinds, unregisters and saves. Long-pressing a row offers track info, share, and setting
 * a track as ringtone, notification or alarm sound, which passes through a write-settings step,
 * then a storage-permission step, with pendingRequestType and pendingTrackIndex carrying the
 * choice between them.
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

import com.bravenix.kenangan.indonesia.ngono.AudioService.PlaybackState;
import com.bravenix.kenangan.indonesia.ngono.CacheItem.CacheState;
import com.bravenix.kenangan.indonesia.ngono.Playlist.AdvanceReason;
import com.bravenix.kenangan.indonesia.ngono.Playlist.PlaylistLoadMode;
import com.bravenix.kenangan.indonesia.ngono.Playlist.RepeatMode;
import com.bravenix.kenangan.indonesia.ngono.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and indicator buttons and as the adapter's
 * item-click and context-menu listener, so row taps reach onItemClick and long-presses reach
 * onCreateContextMenu in this class.
 */
public class Audio593822 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts (state change, position, now-playing text, error)
     * into UI updates. An instance is registered in onStart and unregistered in onStop, so these
     * handlers run only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds a playlist that isSameAs this
            // screen's, so playback started by another screen does not move these controls; this
            // also returns early while audioService is still null before binding completes.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum constant name and is converted with
                // PlaybackState.valueOf, which throws IllegalArgumentException for an unknown name
                // and NullPointerException when the extra is missing.
                String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(stateName)) {

                    // Paused shows the play button and stops the blink timer.
                    // updatePlayPauseButtons(false) shows play whatever the playlist check gives,
                    // because it ANDs its argument with that check.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    }

                    // updateSeekBar reloads the bar's max, position, total time and title from the
                    // service and, since the service is playing, starts the one-second polling in
                    // progressRunnable.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    }

                    // While preparing, no position exists yet, so the bar and time are reset to
                    // zero; the pause button is already shown and the title is taken from the
                    // service's now-playing text.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // The seekBar field is nulled in onStop, so it may be null here; the view
                        // is looked up again and stored back into the field before it is reset.
                        SeekBar seekBar = Audio593822.this.seekBar;
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                            Audio593822.this.seekBar = seekBar;
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // The title is blanked only when it isn't already the no-track string, so
                        // a stopped screen that shows that string keeps it instead of going empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Any state change makes the adapter rebind every row. recyclerView is set in
                // onCreate before onStart registers this receiver, so it is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the bar's max, which updateSeekBar takes
                    // from audioService.getDuration(); a missing extra gives 0, which shows as the
                    // start of the track.
                    int currentPosition = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }

            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped, unless the title already shows no-track: stopped
                // with statusText "Song A" gives "", while stopped with the no-track string shows
                // the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged; a non-null one replaces it
                // and is also stored in statusText through setTrackTitle.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-URI records in line with the files on
     * disk and, when the audio service is bound, with what the player is doing. doInBackground
     * returns whether any record changed, and onPostExecute then redraws the list on the main
     * thread.
     */
    final class AudioPrefetchTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Owning activity whose playlist and services doInBackground reads; no constructor sets
         * it, so it has to be assigned before execute or doInBackground throws on its first
         * access.
         */
        Audio593822 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The playlist reference is read once into a local, so a playlist swap on the main
            // thread during the run does not change which list is walked or its size.
            Playlist playlist = activity.playlist;
            // A playlist and a bound cache service are both required; without either the task
            // returns false and nothing is redrawn.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                Boolean needRefresh = false;

                if (activity.audioService != null) {
                    // iterate the playlist to sync the cache state with the player state
                    boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist isn't the service's, the comparison item is
                    // AudioItem.empty(); the isCurrentPlaylist checks further down keep every item
                    // from being treated as current in that case anyway.
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked once per item, so cancel(true) from onStop ends
                        // the walk at the next item instead of finishing the whole playlist.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, currentAudioItem);
                            if (activity.audioCacheService.isItemCached(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                // A pinned record is unpinned when caching is disabled or its file
                                // is missing; e.g. pinned with fileName "a.mp3" but no file at
                                // getCachedPath("a.mp3") gives setItemFlag(uri, false) and a
                                // refresh.
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(cacheUri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED record is reset to NONE when its file
                                    // can't be used, otherwise it is pinned; either outcome counts
                                    // as a change that triggers a redraw.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemStatus(cacheUri, CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(cacheUri, true);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheState currentState = cacheItem.state;
                                // A QUEUED record starts a download only with auto-download on and
                                // only for a downloadable item that is not a live stream; other
                                // QUEUED records stay queued.
                                if (autoDownloadEnabled && currentState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }

                                } else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING that isn't the service's
                                    // current item is set to STOPPED, so at most the current item
                                    // keeps a playing state in the cache records.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // make sure the current item is shown as playing (or paused)
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current item is forced to match the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged in any
                                // other state. This runs even when the item had no cache record,
                                // because it sits outside the isItemCached check.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheState.PLAYING);
                                    }
                                    needRefresh = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }

                } else {
                    // iterate the playlist to unmark files no longer downloaded
                    int itemCount = playlist.size();
                    // Without a bound audio service only the file-availability checks run;
                    // PLAYING, STREAMING and QUEUED records are left as they are.
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (activity.audioCacheService.isItemCached(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                if (cacheItem.pinned) {
                                    Boolean fileAvailable = cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemFlag(cacheUri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        Boolean fileAvailable = cacheEnabled
                                                && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if (!fileAvailable) {
                                            activity.audioCacheService.setItemStatus(cacheUri, CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(cacheUri, true);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // True when at least one record was changed in either branch, even if the walk
                // stopped early because of cancellation.
                return needRefresh;
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reached when the playlist or the cache service is missing, so nothing is redrawn.
            return false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needRefresh) {
            // Runs on the main thread; only a run that changed a record redraws the list, and a
            // missing recyclerView or adapter skips the redraw.
            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the field,
     * gets the preferred modes, is handed to the audio service and shown; a not-loaded result
     * falls back to expanding from resources; an expansion error collapses the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist yet
                // or holds one that isSameAs the playlist being replaced, meaning the new instance
                // should become the service's playlist too.
                Boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Read before replacement. The saved preferences win in getEffective*, so the
                // incoming playlist gets the user's stored shuffle and repeat choices rather than
                // the modes it was saved with.
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // get the new playlist from PlaylistManager
                Playlist loadedPlaylist = Audio593822_PlaylistManager.getLoadedPlaylist();
                // The playlist comes from the manager's static getLoadedPlaylist accessor, not
                // from an intent extra; a null result leaves the current playlist and view
                // untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track index and player state onto the new
                    // instance before it is displayed, so the highlighted row matches what the
                    // service is playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Hands the freshly loaded instance back to the manager with a SAVE request;
                    // savePlaylist passes it through setLoadedPlaylist, and the intent carries
                    // only the file name.
                    savePlaylist();

                    // Covers the case where syncServicePlaylist returned early because the new
                    // instance isn't the same playlist as the service's, while the service was
                    // following the one just replaced or had none.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes bar, title and buttons against the new instance; if the service is
                    // paused on this playlist the blinker is stopped as well.
                    updateSeekBar();
                    // check if playing or paused and update the playerState
                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        // playlist could be playing or paused
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }

            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource arrays
                // by an EXPAND request; its result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same pre-replacement check as for PLAYLIST_LOADED: true when the service has no
                // playlist or follows the one about to be replaced.
                Boolean isSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // get the expanded playlist from PlaylistManager
                Playlist loadedPlaylist = Audio593822_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is collapsed whether or not an expanded playlist was
                // available, so it never stays spinning after an expansion reply.
                hideRefreshItem();

            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING has an effect
                // here, collapsing the spinner that expandPlaylist started. Other statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio" and adding a suffix.
     */
    private final static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean sEnabled = true;

    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; it is null until
     * binding completes, so uses are guarded by a null check or by isPlayingCurrentPlaylist().
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reflects the cache connection; its onServiceDisconnected clears this together with
     * gettingTrackInfoCache.
     */
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private AudioPrefetchTask prefetchTask;

    /**
     * Shared by every instance of this activity; isParentReachable delegates to it with the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper menuHelper = new AndromoActivity.ActivityHelper();
    private View trackInfoView;
    // Saved state values for the Track Info dialog:
    int trackInfoScrollY;
    /**
     * Track-info dialog content. showTrackInfo or the file metadata callback fills these,
     * onPrepareDialog(2) displays them, and onSaveInstanceState/onCreate carry them across
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched behind dialog 3; non-null means a fetch is pending. It is
     * saved as a Parcelable, and a restored value makes onCreate request the saved playlist
     * without an age limit.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, a MetadataTask, AssetInfoTask or FileMetadataTask; cancelled by the
     * progress dialog's cancel listener and in onDestroy, and set to null when its callback runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs by isDifferentFromLastHtml; when it equals a live stream's URI,
     * dialog 3 skips the metadata query and shows empty stats. Saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * Vibrant color from onToolbarSwatchReady, applied as the controls' background; a white swatch
     * leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. Several handlers compare it with the no-track string to
     * decide whether to overwrite the title, and it is saved in the instance bundle and shown
     * again in onCreate.
     */
    private String statusText;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.
     */
    int sourceId = -1;
    /**
     * Whether Playlist.isExpandable reports the resource track list as expandable; it selects the
     * load-or-build path in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that didn't come from a notification; consumed by onServiceConnected
     * or refreshPlaylistView once playlist and service both exist, playing track 0 when the
     * service is stopped or paused on another playlist.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while it is in the menu, otherwise null; expanding its action view
     * shows that the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
     * it, and hideRefreshItem clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true when the playlist is expandable,
     * and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog(2) fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding gettingTrackInfoCache;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) carried across dialogs, the
     * settings screen and permission results; -1 here and in pendingTrackIndex means no request is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive shuffle and repeat messages replace its text
     * instead of creating a new toast each time.
     */
    private Toast toast = null;
    /**
     * Both colors start equal; applyToolbarTheme replaces them with the theme-derived active and
     * inactive colors, and the indicators are tinted from them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and onServiceDisconnected or the unbind in onStop;
     * playTrackAt binds only while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart from binding a second time while a bind is already in flight; onStop clears it
     * together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies to the current-time view; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread and used to post dialog changes from metadata
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is played
     * once when playlist and service are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share or now-playing line: "title (artist, album, year)" with only the parts that
     * are present, then the URI when hasUri(), all wrapped in the listening_to format. E.g. title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // With no artist, album or year the title is used alone, with no empty
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = itemTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += itemArtist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += itemAlbum;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += itemYear;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = itemTitle;
                }
                // The URI follows the title, separated by one space, only when the item reports
                // hasUri().
                if (audioItem.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the URI alone is used; with neither, the text stays empty.
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result is always passed through the listening_to format, even when the text built
        // above is empty, so callers receive the formatted resource string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Connection to AudioService. Connecting adopts the service's instance of the same playlist or
     * gives it ours, then runs any pending auto-play; onStart and playTrackAt bind it and onStop
     * unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.get(), which may yield null; the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Audio593822.this.updateSeekBar();
            // If the service is paused on this playlist, the blinker is stopped after
            // updateSeekBar.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            // If the playlist is different from the service's playlist, associate the correct
            // playlist with the service:
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSameAs ours replaces our instance, so both
                // sides share one object and its current index. An empty or missing one is
                // replaced by ours. A different non-empty playlist is left with the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // use the service's instance of the same playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // playlist instance changed, update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Start by associating the service with the active playlist:
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // && binds tighter than ||: auto-play is allowed when the service is stopped, or
                // paused on a different playlist. E.g. paused on this same playlist keeps the
                // pause instead of restarting playback.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isSame;
                // An explicit track from another activity takes precedence over the default first
                // track; both requests are consumed whether or not playback started.
                if (autoPlayTrack >= 0) {
                    // Get the track to play, passed by another Activity:
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track:
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed after the playlist instance may have changed, using the
            // modes from preferences when they are stored.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder yields the cache service; selectCache and mergeAndDelete then run on
            // every connection, including reconnects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Use the shared cache file and merge the activity's own cache file into it:
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio593822_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            gettingTrackInfoCache = null;
        }
    };

    /**
     * BlinkTimer runs this tick repeatedly. Each tick shows or hides the current-time view and
     * flips blinkVisible, so the time flashes while the timer runs; it is started for Playing,
     * Preparing and Stopped and stopped for Paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick that comes before the view has been looked up does nothing, and blinkVisible
            // is not flipped either.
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
     * Polls the service's position once a second while it plays. It reschedules itself only while
     * isPlaying() is true, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given that value as it
                    // stands and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting through the bar's own postDelayed ties the next tick to that view;
                    // a tick that finds seekBar null (e.g. after onStop) stops the chain.
                    if (audioService.isPlaying()) {
                        // continue to update the seekbar as long as it is still playing
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Storage-permission step for the ringtone actions, reached once write-settings is available.
     * The request type doubles as the permission request code, so onRequestPermissionsResult maps
     * codes 1 to 3 back to ringtone, notification and alarm. Every exit that does not ask the
     * system clears the pending fields to -1.
     */
    private void requestRingtonePermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // check for storage permission:
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The required permission has not been granted:
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why we need the permission and request it again:

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the pending fields instead of the parameters, so
                                // onRequestPermissionsResult sees the same code and index that
                                // were stored on entry.
                                ActivityCompat.requestPermissions(Audio593822.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                // user does not want to allow requested permission
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            // BUTTON_NEUTRAL has no statements and falls through into default,
                            // which drops the pending request like the negative button does.
                            case DialogInterface.BUTTON_NEUTRAL: {
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // ask the user to grant write external storage permission:
                ActivityCompat.requestPermissions(Audio593822.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // Permission is already available, save the track as a ringtone:
            switch (requestType) {

                // Request types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
                // any other value does nothing and only clears the pending fields below.
                case 1: {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after acting because the request was handled without a permission prompt, so
            // no later result handler needs these values.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio593822_playlist.json if the saved copy is no
     * older than maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, the latter leading to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent playlistManager = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.action.LOAD",
                null, this, Audio593822_PlaylistManager.class);
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593822_playlist.json");
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManager);
    }

    /**
     * Callback for live-stream metadata. It clears the pending-task state at once, then on the
     * main thread replaces progress dialog 3 with info dialog 2. Listener statistics are shown
     * only for a real result; null or the emptyStats() object gives just the title.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String infoTitle;
                    String infoShoutcast;
                    // The second test is a reference comparison, so it recognizes only the very
                    // object that LoadResult.emptyStats() returns.
                    if (result != null && result != LoadResult.emptyStats()) {
                        String newline = System.getProperty("line.separator");
                        // E.g. title "Radio" with description "News" gives "Radio", two line
                        // separators, then "News"; an empty description leaves the title alone.
                        infoTitle = result.getDescription().length() > 0
                                ? item.title + newline + newline + result.getDescription()
                                : item.title;
                        // A non-zero online field selects the online string; then current and
                        // unique listeners, peak, maximum and bitrate follow, one per line.
                        infoShoutcast = getString(result.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    trackInfoTitle = infoTitle;
                    trackInfoShoutcast = infoShoutcast;
                    // Streams have no artist, album or year here, so these are emptied and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) triggers onPrepareDialog(2), which copies the fields set above
                    // into the dialog's views.
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to our playlist and to the service's. If both are one shared instance, our
     * shuffle already changed its order, hasSameOrder is true and it is not shuffled a second
     * time; a separate service instance is shuffled on its own.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Without a bound service only our playlist changes; onServiceConnected later gives the
        // service our playlist or adopts its instance.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE; getEffectiveShuffleMode reads it back before the
                // playlist's own mode, so the choice persists across launches and playlist
                // reloads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
     * and gets the active tint; any other mode is tinted inactive and returns before the final
     * tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int toolbarColor = activeColor;
            switch (shuffleMode) {

                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toolbarColor = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while our playlist's field is set
     * directly; the mode is then shown and stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // Without a bound service only our playlist and the preference change; the service
            // picks the mode up from that playlist when it is handed over.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF draws the plain repeat icon with the inactive tint; ONE_TRACK draws the repeat-one icon;
     * ALL_TRACKS draws the plain icon. Both of the latter end with the active tint from the last
     * setColorFilter. The local toolbarColor shadows the field.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int toolbarColor = activeColor;
            switch (repeatMode) {

                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toolbarColor = inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Pause is shown only when requested and when the service holds this playlist; e.g. true while
     * another screen's playlist plays still shows play. When both views exist exactly one of them
     * is visible.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean showPause = showPauseButton && isPlayingCurrentPlaylist();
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
     * True for a non-null string that differs from lastBadHtml; dialog 3 calls it with a stream
     * URI to decide whether to run the metadata query.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created on first use and
     * its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step for the ringtone actions when canWriteSettings() is false. After confirmation it
     * opens the system write-settings screen for this package with request code 50;
     * onActivityResult(50) checks again and continues with requestRingtonePermission using the
     * stored pending values.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app whose
                        // write-settings page should open.
                        intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        // user does not want to allow requested permission
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_NEUTRAL: {
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * White means "use the toolbar theme's text color" when a toolbar_theme attribute resolves;
     * with no such theme activeColor keeps its previous value. Any other color is used as it is.
     * The inactive color starts equal and becomes the theme's inactive variant when the theme
     * resolves.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        // Starts equal to the active color so an app without a toolbar_theme attribute gets one
        // color for everything.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemeStyleId = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarThemeStyleId, activeColor);
        }

        // Transport buttons, title and times get the active color; the shuffle and repeat
        // indicators get the inactive one until updateShuffleIndicator or updateRepeatIndicator
        // tint them again.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, a
     * non-live item, and for TYPE_RINGTONE a telephony radio; each failure shows a long toast.
     * When all pass, SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtoneType(final int trackIndex, final int ringtoneType) {
        boolean externalStorageReadable = isExternalStorageMounted();
        if (externalStorageReadable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the phone ringtone is refused there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service's replies are the RINGTONE_SET and ERROR actions that
                            // SetRingtoneReceiver is registered for in onStart.
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            setRingtoneService.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneService.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneService.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneService);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up on first use and cached; startTimeBlink depends on this lookup having
     * happened.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the index as current in our playlist, then hands our playlist to the service and sends
     * the play action with that index. If the adapter can't resolve the index, or no service is
     * bound, only the current index changes.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        // The item is taken through the adapter, so a playTrackAt call made before the adapter
        // exists does not start playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemIndex);
                startService(startIntent);

                trackTitleView = null; // need to look up view to change text
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI; when bound, the seek bar is refreshed right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so later comparisons with the
     * no-track string and the saved instance state still see it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Publishes a PlaylistExpander playlist with the id, modes and owner through
     * setLoadedPlaylist, then asks the manager to expand from the four resource arrays and save
     * the result to the JSON file. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent playlistManager = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio593822_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio593822/playlist_25";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerName = getClass().getName();
        // Shuffle and repeat come from the effective modes, so preferences override whatever the
        // builder would otherwise use.
        Audio593822_PlaylistManager.setLoadedPlaylist(builder.build());

        // The arrays go as resource ids, not contents; the same four ids build the playlist
        // directly in onCreate when it isn't expandable.
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593822_track_files);
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593822_track_titles);
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593822_track_descriptions);
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593822_track_types);
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593822_playlist.json");
        playlistManager.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManager);

        // show progress in actionbar
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
     * saved scroll position. Auto-play is checked only when playlist and service both exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The row layout audio_list_row_audio593822 is fixed here; later calls keep the existing
        // adapter and only change its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio593822));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: play only when the service is stopped, or paused on
            // a different playlist; e.g. paused on this playlist keeps the pause.
            if (autoPlayTrack >= 0) {
                Boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame
                        ) {
                    // Get the track to play, passed by another Activity:
                    playTrackAt(autoPlayTrack);
                }
                // Only allow autoPlayTrack to play once (until another Activity passes a track index):
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                // Reached only when no explicit track was passed; track 0 is played under the same
                // stopped-or-paused-elsewhere rule.
                Boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame
                        ) {
                    // no track selected in the playlist, so play the first track:
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so the pending default play is consumed even
            // when the service state blocked it.
            autoPlayPending = false;
        }
    }

    /**
     * Checked before setting a ringtone; any state other than MEDIA_MOUNTED, including read-only,
     * counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the check reports it as
     * available.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone menu entry and refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager androidTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return androidTelephonyManager == null || androidTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position and player state
     * are kept separately through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Preferences win. Because loadShuffleMode returns SEQUENTIAL when nothing is stored, the
     * playlist and service fallbacks are used only if getPrefs returns null.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * ShuffleMode.valueOf throws IllegalArgumentException if the stored text isn't a ShuffleMode
     * constant name; a missing entry defaults to SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Missing entry defaults to OFF; a stored name that isn't a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * As with shuffle, the stored preference (defaulting to OFF) decides, and the playlist or
     * service mode is used only when getPrefs returns null.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Scrolls to the index saved by saveListState, or 0 when nothing was saved; it runs after
     * every adapter set or swap in refreshPlaylistView.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's player state name and current index.
     * It runs on every onPause and before a refresh expansion.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, e.g.
            // an empty list, which is stored as 0.
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whether it is playing, paused or
     * stopped; many UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Requires a bound cache service and a non-empty name; the path comes from getCachedPath and
     * the check is a plain File.exists().
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Before the menu exists the request is remembered in progressWhenReady for
     * onCreateOptionsMenu; otherwise the item's action view is expanded at once and the flag ends
     * up false.
     */
    private void showRefreshItem() {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not start a spinner for an
     * expansion that has already finished.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the bar up again on every call, because onStop nulls it. With our playlist in the
     * service it shows the service's duration, position, times and title and wires user seeking;
     * otherwise everything resets to 0:00 and no-track and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // hasTrack() false with our playlist in the service leaves the bar enabled at 0
                // and keeps the times and title as they are.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view hasn't been looked up, nothing has
                    // been shown, or it shows no-track; an error message set by the receiver
                    // therefore stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Update the track title TextView:
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1
                            ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second polling chain in progressRunnable, which continues
                    // while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh; it replaces the previous one,
                // since a SeekBar keeps a single change listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the receiver or the poller arrives
                        // with fromUser false. The time label follows the drag even when our
                        // playlist isn't the service's.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The disabled bar stops user seeking while another playlist, or none, is in the
                // service.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                // This method is called when currently-displayed playlist is not playing, so
                // update the adapter to enable the 'play' context menu item:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed through setLoadedPlaylist rather than the intent, whose only extra is
     * the file name; onStop skips the call while the manager reports it is already saving.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.action.SAVE", null,
                this, Audio593822_PlaylistManager.class);
        saveIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593822_playlist.json");
        Audio593822_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens while unbound. If the service has a playlist that is not the very
        // instance we hold and not the same playlist as the new one, the method returns and the
        // service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds our current instance, the index copy is skipped,
                // since its current index is already the service's.
                if (!existingPlaylist.isIdentical(playlist)) {
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // make sure the current track index is copied to the new playlist
                    int currentTrack = existingPlaylist.getCurrentIndex();
                    // The index is trusted only when the new playlist's item there is the item
                    // the service is actually playing. An index of -1, or one that now names
                    // another track, is looked up again in the new playlist.
                    if (currentTrack == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // current track not set or has changed, make sure it is correct in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Lookup falls back from item matching to URI matching: when indexOf
                        // returns -1, indexOfUri with the item's URI is tried.
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied even when the index copy was skipped, so
                // saveListState records what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs currentTimeView to have been looked up by setCurrentTime; before that the blinker is
     * not started. The view is made visible at once so a restart does not leave it hidden.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ///// Class Event Handlers /////
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other position
        // goes to playTrackAt, which checks it against the adapter.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track index and the group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The info entry needs a non-null item; the ringtone entry
     * also needs telephony. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null
                && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without telephony the ringtone entry is not offered, matching the refusal in
            // setAsRingtoneType.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///// Base Class Event Handlers /////
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593822_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return menuHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    ///// UI Event Handlers /////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. resultCode is not checked;
        // canWriteSettings() is queried again instead. With the permission and a pending request
        // the flow continues to the storage step; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1
                        && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands our playlist to the service and plays its current index, or 0 without a playlist.
     * pause and stop send those actions. prev and next go through the service only when it holds
     * our playlist; otherwise they move our playlist's cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

                // Gives the service our playlist even when it was playing another one, so pressing
                // play switches playback to this screen's list.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", (playlist != null
                                ? playlist.getCurrentIndex() : 0));
                        startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                }

                // Not in the service: the cursor moves without playing, so a later play starts
                // from the chosen track.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    } else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Toggles from the effective mode, so the value stored in preferences is what gets
                // flipped, even if the playlist's own field differs.
                case R.id.indicator_shuffle: {
                    ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new
                    // mode.
                    RepeatMode repeatMode = getEffectiveRepeatMode();
                    switch (repeatMode) {

                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id is the track index; the group picks the action. Groups 1 to 3 go through
     * write-settings, then storage permission, then setAsRingtoneType. Groups 11 to 19 act on the
     * cache and the player for that index. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean itemHandled = true;
        int viewId = menuItem.getItemId();
        if (viewId != -1) {
            switch (menuItem.getGroupId()) {

                // With write-settings already available, the storage step starts directly;
                // otherwise the settings screen comes first and onActivityResult resumes the
                // request.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, viewId);
                        } else {
                            requestWriteSettingsPermission(1, viewId);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, viewId);
                        } else {
                            requestWriteSettingsPermission(2, viewId);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, viewId);
                        } else {
                            requestWriteSettingsPermission(3, viewId);
                        }
                    }
                    break;
                }

                // Shares buildNowPlayingText for the item, falling back to the listening_to format
                // with AppInfo.getName for sourceId when the text is empty; a missing playlist or
                // item shows an error toast and nothing is sent.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(viewId);
                            if (item != null) {
                                String shareText = buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the
                // actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null) {
                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download-then-play: a PLAY intent for this index, wrapped in a PendingIntent,
                // goes to the cache as the download's autoplay intent. A second PendingIntent,
                // which reloads the saved playlist, travels inside it. Live streams and
                // non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null
                                && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Create a download request.
                            int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            String title = item.title;
                            // Addressed to AudioService directly rather than through audioService,
                            // so it can be built while the service isn't bound.
                            Intent startIntent = new Intent(
                                    "com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", viewId);
                            startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID",
                                        playlist.ownerName);
                            }
                            startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio593822_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                            }
                            // Each PendingIntent gets its own IdGenerator request code;
                            // PendingIntents with equal intents and request codes would otherwise
                            // resolve to the same one.
                            Intent plmIntent = Audio593822_PlaylistManager.createLoadIntent(
                                    this, "Audio593822_playlist.json");
                            PendingIntent plmPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), plmIntent, 0);
                            startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                                    plmPendingIntent);
                            // Flags 0 means an existing PendingIntent with the same request code
                            // and intent would be reused rather than updated.
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            this, requestCode, startIntent, 0);
                            // Request the audio.
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same download is sent as a DOWNLOAD intent with AUTOPLAY true
                                // and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent audioCacheIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    audioCacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
                                    audioCacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                    audioCacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(audioCacheIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download without autoplay, by direct call when the cache is bound or by a
                // DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null
                                && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(item.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
                                audioCacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the item does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the selected track through playTrackAt.
                case 14:
                case 15: {
                    // play the selected track
                    playTrackAt(viewId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only when the chosen row is the current item of the playlist the service
                // holds; any other row does nothing.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (isCurrentPlaylist
                                    && playlist.isCurrentIndex(viewId)
                                    ) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (isCurrentPlaylist
                                    && playlist.isCurrentIndex(viewId)
                                    ) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                Intent startIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                // For the current item of our playlist in the service it seeks to 0 and resets its
                // cached progress; for any other row only the cached progress is reset, which
                // needs the cache service. The list is redrawn when either happened.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            Boolean restartPlaylist = false;
                            if (isCurrentPlaylist
                                    && playlist.isCurrentIndex(viewId)
                                    ) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(viewId),
                                            0);
                                }
                                restartPlaylist = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(viewId),
                                        0);
                                restartPlaylist = true;
                            }
                            if (restartPlaylist) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Deletes the item's cached file by direct call, or with a DELETE intent when the
                // cache service is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(viewId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        // Handled groups return true even when a guard skipped the action, e.g. a disabled menu
        // flag.
        return itemHandled;
    }

    /**
     * Builds the controls and list, restores the dialog and title state, reads auto-play from the
     * intent, then either requests the saved playlist, builds it from resources, or waits for a
     * running manager operation. Ends by recording rotation and applying the default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593822_activity_title);

        // With NO_ID as the inflated id the inflated layout keeps its own id; a null inflation
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Not null-checked: later code (receivers, playTrackAt, updateSeekBar) dereferences
        // recyclerView directly, so the layout has to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getNameResId(this);
        }

        // restore the state from the saved instance:
        boolean load7Info = false;
        // Restores the dialog and title state. A non-null gettingTrackInfoItem means a fetch was
        // interrupted, and load7Info then requests the saved playlist with no age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                load7Info = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra selects a track to play once the service and playlist are ready;
        // -1 means none.
        boolean fromNotification = false;
        Intent viewIntent = getIntent();
        if (viewIntent != null) {
            autoPlayTrack = viewIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = viewIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch not from a notification plays track 0 by default; recreation or a
        // notification tap leaves autoPlayPending false.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        }

        // When the manager isn't already loading: an expandable playlist is requested from the
        // saved file, while a fixed one is built here from the four resource arrays and shown at
        // once. While it is loading, the playlist arrives later by broadcast.
        if (!Audio593822_PlaylistManager.isLoading(this)) {
            // Check if playlist is missing tracks to expand:
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio593822_track_types, R.array.Audio593822_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // try to read saved playlist if it is less than a day old:
                requestPlaylistLoad(showingTrackInfo || load7Info
                        ? 0 // don't care how old the saved playlist is
                        : 1000L * 60L * 60L * 24L); // saved playlist must be less than one day old
            } else {
                // Non-expandable playlists are never loaded from or saved to the JSON file; onStop
                // saves only expandable ones.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio593822/playlist_25";
                builder = builder.fromResources(this,
                        R.array.Audio593822_track_files,
                        R.array.Audio593822_track_titles,
                        R.array.Audio593822_track_descriptions,
                        R.array.Audio593822_track_types);
                builder.loadMode = PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them while
            // the manager is still loading.
            if (savedInstanceState == null) {
                // Check if playlist is missing tracks to expand:
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio593822_track_types, R.array.Audio593822_track_files);
                needRefreshAction = playlistExpandable;
            }

            // update refresh actionview to "in progress" if service is expanding the playlist:
            if (Audio593822_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // record the current device rotation:
        Display display = ((WindowManager) getSystemService
                (Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE makes applyToolbarTheme use the toolbar theme's text color;
        // onToolbarSwatchReady may later apply a vibrant color.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Dialog 2 is built once around trackInfoView and filled by onPrepareDialog on each showing.
     * Dialog 3 is an indeterminate progress dialog that onPrepareDialog uses to start the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not restored
            // after recreation.
            case 2: {
                AlertDialog.Builder builder;
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            // Cancelling stops the running task and removes the managed dialog, so the next
            // showDialog(3) builds a fresh one.
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a task there is nothing to cancel, and the fields stay as they
                        // were.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when shareMenuVisible is true, else
     * removed. The refresh item stays only when needRefreshAction is set, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showMenu;
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuVisible is true here, so the share item is always placed in the action bar with
        // its icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // remove or enable refresh menu item based on needRefreshAction flag:
        showMenu = needRefreshAction;
        // Keeping refreshMenuItem only while the item exists lets showRefreshItem tell whether it
        // can expand it now or has to wait.
        if (showMenu) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and the menu to finish building it; its
        // result is returned unchanged.
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch, drops the pending item and the service reference;
     * unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set res; unhandled ones, and the shuffle items that leave res false, are
     * also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // Only shows a toast; no scrolling to a current track happens here.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                res = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    res = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    res = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    res = true;
                }
                break;
            }

            // Saves the scroll position first, then rebuilds the playlist from resources; the
            // expanded playlist replaces the current one when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                res = true;
                break;
            }

            // res stays false for both shuffle items, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            // Prefers the service's now-playing text plus its item's URI; otherwise our playlist's
            // current item through buildNowPlayingText; with neither, the listening_to format with
            // AppInfo.getName for sourceId.
            case R.id.share: {
                String shareText = "";
                // Any track in the service counts here, even one from another screen's playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String mediaTitle = audioService.getNowPlayingText();
                    if (mediaTitle != null && mediaTitle.length() > 0
                            && !mediaTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, mediaTitle);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        if (serviceItem.hasUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += serviceItem.uri;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Reached only without a track in the service and with a current index set in
                    // our playlist.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                // E.g. the service's text equals the no-track string and its item has no URI:
                // shareText stays empty and the fallback text is used.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                res = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                res = true;
                break;
            }
        }
        if (!res) {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Saves the list position and player state on every pause and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Case 2 copies the trackInfo fields into the dialog. Each optional field shows its heading,
     * divider and text only when non-empty and hides all three otherwise. Case 3 starts the
     * metadata fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2: {
                // Skipped when showingTrackInfo is false, so the dialog keeps the views from its
                // last preparation.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headerView;
                    View lineView;
                    // Update the dialog title:
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Update the Artist field:
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // E.g. a stream shows no artist row because showTrackInfo set trackInfoArtist
                    // to "".
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update the Album field:
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update the Year field:
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update the Shoutcast field:
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update the Description field:
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; trackInfoScrollY is 0 for a fresh dialog or the value saved by
                            // onSaveInstanceState.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Runs each time the progress dialog is prepared. Live streams query metadata, files
            // read tags through an asset or file task, and with no item the dialog is just
            // removed.
            case 3: {
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    // Live streams skip the query when their URI equals lastBadHtml and show empty
                    // stats at once.
                    if (item.type.isLiveStream()) {
                        boolean queryCast = isDifferentFromLastHtml(item.uri);
                        if (queryCast) {
                            gettingTrackInfoItem = item;
                            MetadataTask.LoadCallback metadataLoadListener = new MetadataTask.LoadCallback() {
                                @Override
                                public final void onLoaded(LoadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            // The callback runs showTrackInfo, which posts the dialog swap to the
                            // handler.
                            trackInfoTask = new MetadataTask(metadataLoadListener);
                            ((MetadataTask) trackInfoTask).execute(item.uri);

                        } else {
                            // Empty stats make showTrackInfo show only the title, with no listener
                            // lines.
                            showTrackInfo(item, LoadResult.emptyStats());
                        }

                    } else {
                        // Files go through a callback that fills artist, album and year from the
                        // read tags, or empty strings when the result is null.
                        gettingTrackInfoItem = item;
                        final TrackInfoCallback fileMetadataLoaderLister = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo result) {
                                // Called on the main thread: the file's own artist, album and
                                // year are set here before the info dialog shows.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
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
                        // Assets are opened as file descriptors; a non-empty playlist folder is
                        // prefixed, e.g. folder "music" and uri "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(fileMetadataLoaderLister);
                            try {
                                String filepath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    filepath = folder + "/" + filepath;
                                }
                                AssetFileDescriptor descriptor = Audio593822.this.getAssets().openFd(filepath);
                                ((AssetInfoTask) trackInfoTask).execute(descriptor);

                            } catch (IOException ioe) {
                                // A missing asset still shows the dialog: the callback is posted
                                // with null, giving empty artist, album and year and the item's
                                // title and description.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            fileMetadataLoaderLister.onTrackInfo(null);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Non-asset items pass their URI directly to FileMetadataTask.
                            trackInfoTask = new FileMetadataTask(fileMetadataLoaderLister);
                            ((FileMetadataTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed on the next main-loop
                    // pass, after showDialog has finished showing it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entry matching the effective shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem checkedItem;
        MenuItem parentItem;
        SubMenu subMenu;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null) {
            subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getEffectiveShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                checkedItem = subMenu.findItem(
                        shuffleMode == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            subMenu = parentItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getEffectiveRepeatMode();
                int mode;
                // A repeat mode outside the three known ones checks the "off" entry.
                switch (repeatMode) {
                    case OFF: {
                        mode = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        mode = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        mode = R.id.repeat_mode_off;
                        break;
                    }
                }
                checkedItem = subMenu.findItem(mode);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types that requestRingtonePermission used as request codes; a
     * grant acts on pendingTrackIndex stored there, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, save the track as a ringtone:
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, save the track as a notification sound:
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, save the track as an alarm sound:
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes passed to the superclass, so a stale request
        // cannot resurface later.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED rebuilds by expanding
     * again, SAVED reloads the saved file if it is under one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, the same limit onCreate uses.
            PlaylistStatus status = Audio593822_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // recreate the expanded playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // load the saved playlist if it is less than one day old:
                requestPlaylistLoad(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog content, title and menu flags; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (gettingTrackInfoItem != null) {
            outBundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending,
     * registers the three local receivers, then refreshes the bar, which shows the no-track state
     * until onServiceConnected calls updateSeekBar again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service so we can start playing audio:
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a second onStart before the connection arrives doesn't
            // bind again.
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when the field is null; onStop unregisters it and nulls
        // the field, so every start registers it once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593822.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Without a bound service this shows the idle no-track state; the real state follows from
        // onServiceConnected.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the prefetch task, unbinds, unregisters the receivers
     * and drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager reports a save in progress, so two saves of the same file
        // don't overlap.
        if (playlistExpandable && !Audio593822_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) can interrupt doInBackground, which also checks isCancelled between items.
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // Clearing serviceBindRequested together with serviceBound lets the next onStart bind
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are nulled so the receiver and updateSeekBar look them up afresh after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    ///// UI Actions /////
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleAndIconColor) {
        // A white swatch leaves the controls' background unchanged; the title and icon color is
        // applied either way, and white there again means the toolbar theme's text color.
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;

            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(vibrantTitleAndIconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout; the views onCreate looks up (music_controls stub, recycler,
     * buttons) come from it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
