/*
 * An Android screen that lists a playlist of audio tracks under a bar of playback controls.
 * Playback is delegated to AudioService: commands go out as start intents, and the current state
 * is read through a bound connection and through local broadcasts. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by
 * Audio593541_PlaylistManager, whose result arrives as a broadcast handled by
 * PlaylistManagerReceiver. onStart binds the player service and registers three receivers, and
 * onStop unbinds, unregisters them and saves pending playlist changes; the connection callback
 * reconciles the local playlist with the service's and runs any pending auto-play. Shuffle and
 * repeat modes are stored in shared preferences, and those stored values take precedence over the
 * playlist's own modes.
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
 * The adapter's item-click and context-menu callbacks are implemented here, so a row tap starts
 * playback through playTrackAt and a long press builds the per-track menu in onCreateContextMenu.
 */
public class Audio593541 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  private static final String PLAYLIST_FILENAME = "Audio593541_playlist.json";
  /**
   * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
   * carries the playlist position, so every group value must stay distinct for the switch to pick
   * the right action.
   */
  private static final int SET_RINGTONE_CONTEXT_MENU_GROUP = 1;
  private static final int SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
  private static final int SET_ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
  private static final int SHARE_AUDIO_CONTEXT_MENU_GROUP = 4;
  private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
  private static final int DOWNLOAD_COMPLETION_CONTEXT_MENU_GROUP = 11;
  private static final int QUEUE_DOWNLOAD_CONTEXT_MENU_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
  private static final int PLAY_TRACK_CONTEXT_MENU_GROUP = 14;
  private static final int PLAY_NOW_CONTEXT_MENU_GROUP = 15;
  private static final int PLAY_PAUSE_CONTEXT_MENU_GROUP = 16;
  private static final int PLAY_STOP_CONTEXT_MENU_GROUP = 17;
  private static final int PLAY_RESET_POSITION_CONTEXT_MENU_GROUP = 18;
  private static final int PLAY_DELETE_DOWNLOAD_CONTEXT_MENU_GROUP = 19;
  /**
   * Named preferences file that holds the shuffle and repeat modes through getPrefs. The scroll
   * position, player state and current index go instead to the activity's default preferences from
   * getPreferences, so the two sets of keys live in different files.
   */
  private static final String PREFERENCES_FILE = "com.bravenix.kenangan.indonesia.ngono.AudioActivity";
  private static final String LIST_INDEX_KEY = "listIndex";
  private static final String CURRENT_TRACK_INDEX = "currentTrack";
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String EMPTY_TEXT = "";
  private static final String EMPTY_TIME = "0:00";
  /**
   * Maximum playlist age passed with the manager's LOAD action. onCreate passes 0 instead when a
   * track-info dialog is showing or pending, and onRestart passes this value again when the
   * manager reports the playlist as saved.
   */
  private static final long PLAYLIST_WAIT_MILLISECONDS = 24L * 60 * 60 * 1000; // 24 hours
  /**
   * Ids for the managed dialogs opened with showDialog, built in onCreateDialog and filled in
   * onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * These request codes double as the tone kind stored in permissionRequestType.
   * setToneWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the TONE_TYPE values 1,
   * 2 and 4.
   */
  private static final int SET_RINGTONE_PERMISSIONS_REQUEST = 1;
  private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
  private static final int SET_ALARM_PERMISSIONS_REQUEST = 3;
  /**
   * Tone kinds sent to SetRingtoneService and named by getToneTypeName. Any other value makes
   * getToneTypeName throw IllegalArgumentException, so only these three may reach setAsTone.
   */
  private static final int TONE_TYPE_RINGTONE = 1;
  private static final int TONE_TYPE_NOTIFICATION_SOUND = 2;
  private static final int TONE_TYPE_ALARM = 4;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult to resume the
   * pending tone request.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
  private static boolean enabled = true;
  private static AndromoActivity.ActivityHelper themeChecker =
      new AndromoActivity.ActivityHelper();
  private int swatchColor;
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
   * connection is made, which is why nearly every use below checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Whether the cache service connection is live. cacheService is used directly when non-null;
   * otherwise the download and delete actions fall back to startService intents carrying the same
   * data.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background cache reconcile task, cancelled and dropped in onStop so that it does not outlive
   * the visible activity.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  // Track Info
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. A non-null value means the progress dialog is waiting for a
   * lookup, and it is saved as a parcelable so onCreate can tell that track info was in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Running info lookup. It is cancelled when the progress dialog is cancelled or in onDestroy,
   * and cleared when its result is shown.
   */
  TrackInfoTask infoTask;
  /**
   * Compared by isNewUrl: a live-stream item whose uri equals this value skips the metadata query
   * and shows empty stats. It is restored in onCreate from the same key that onSaveInstanceState
   * writes.
   */
  volatile String lastBadUrl;
  /**
   * True when the track resource arrays describe a playlist that must be loaded or expanded by the
   * playlist manager rather than built directly.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next point where both the playlist and the service are available plays track 0,
   * subject to the stopped or paused rule in refreshPlaylistView.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // Refreshing
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu replays it by calling showRefreshAction once the item is found.
   */
  private boolean refreshInProgress;
  /**
   * Whether the refresh item stays in the options menu. It is set only for expandable playlists
   * and saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be visible. It is saved in the bundle, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheBinding infoTaskDialog;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id of the app name, used as the fallback share text when no track description
   * is available.
   */
  int shareSourceId = -1;
  // Requesting permissions
  private int permissionRequestType = -1;
  private int permissionTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One reused toast, so a quick series of messages replaces the visible text instead of queueing
   * toasts.
   */
  private Toast toast = null;
  /**
   * Colors in ARGB form; the 0xDF alpha keeps the controls slightly translucent until
   * applyThemeColors derives real values from the toolbar theme.
   */
  private int controlColor = 0xDFFFFFFF; // white with alpha
  private int indicatorColor = 0xDFFFFFFF; // white with alpha
  /**
   * The two flags together keep onStart from binding again while a bind is already in flight;
   * serviceBinding is set before bindService and cleared again on unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag gates both the menu entry in onCreateContextMenu and the matching handler in
   * onContextItemSelected.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  /**
   * When true, the share item is pinned as an action icon; when false, onCreateOptionsMenu removes
   * it.
   */
  private boolean shareInActionBar = true;
  // Paused state
  private boolean titleBlinkVisible = false;
  /**
   * Posts work onto the main thread; the lookup callbacks and onPrepareDialog use it to dismiss
   * and show dialogs after the current call has returned.
   */
  private final Handler handler = new Handler();
  // Detect changes in rotation
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
   * once, either in onServiceConnected or in refreshPlaylistView, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to AudioService. Its callback reconciles the playlists and triggers any pending
   * auto-play, because neither can happen until the service reference is available.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
          // The service is reached through a reference held in the binder; the steps below still
          // check audioService for null before using it.
          audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          serviceBound = true;

          // Ask the service to update the UI
          refreshPlaybackUi();

          // Blink title to get user's attention
          if (audioService != null && isPlayingPlaylist()) {
            // A service already paused on this playlist starts the blink timer, so the time
            // readout flashes as a reminder.
            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }

          // Reconcile the playlists: an empty service playlist receives the local one, and a
          // service playlist that isSameAs the local one replaces the local instance, so both
          // sides share one index and state and the adapter is pointed at it.
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
              // Adopting the service's object here means that later cursor moves made by the
              // service are seen directly by the list.
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoResume(false);

              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }

            // && binds tighter than ||, so canAutoPlay reads stopped || (paused && !samePlaylist).
            // A stopped service always accepts the requested track; a paused service accepts it
            // only while it holds another playlist, which leaves a paused session on this playlist
            // untouched.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean canAutoPlay =
                audioService.isStopped() || audioService.isPaused() && !samePlaylist;
            // Are we to auto-play a specific track?
            if (autoPlayTrack >= 0) {
              // An explicit AutoPlayTrack from the intent wins over autoPlayPending. Both are
              // cleared whether or not playback started, so the request runs at most once.
              if (canAutoPlay) {
                playTrackAt(autoPlayTrack);
              }
              autoPlayTrack = -1;
              autoPlayPending = false;
            } else {
              // Auto play the playlist?
              if (autoPlayPending) {
                // Without a specific track, a pending auto-play starts from index 0.
                if (canAutoPlay) {
                  playTrackAt(0);
                }
                autoPlayPending = false;
              }
            }
          }

          // Update UI
          updateShuffleIndicator(getShuffleMode());
          // The indicators are drawn only after the service is known, because getShuffleMode and
          // getRepeatMode fall back to the service's modes when there is neither a stored
          // preference nor a playlist.
          updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
          // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
          serviceBound = false;
        }
      };
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
          // On connection the cache service selects its shared data file and then folds entries
          // from this screen's older per-screen cache file into it.
          cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          cacheBound = true;

          // Select the cache file
          cacheService.selectCache("audio_cache.dat");

          // If we find an older cache file, then merge its entries into the current one and delete it
          cacheService.mergeAndDelete("Audio593541_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
          cacheBound = false;
          infoTaskDialog = null;
        }
      };
  // Title blinker
  private BlinkTimer blinkTimer =
      new BlinkTimer(
          new Runnable() {
            @Override
            public final void run() {
              if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
              }
            }
          });
  /**
   * Moves the seek bar and time readout to the service's position. It re-posts itself every 1000
   * ms only while the service is playing, so pausing or stopping ends the loop without any
   * explicit cancel.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int seekPosition = audioService.getPosition();

              // A position of -1 means the service has no position; the readout then shows 0:00.
              if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
              } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime(EMPTY_TIME);
              }

              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
              }
            }
          }
        }
      };

  /**
   * Builds the "listening to" text for one item: title, then "(album, artist, year)" with only the
   * non-empty parts joined by ", ", then a space and the uri when there is one. For example, a
   * title "Song" with artist "A", year "1999" and no album gives "Song (A, 1999)" followed by the
   * uri. With no title the bare uri is used. The result always goes through R.string.listening_to,
   * even when the description is empty.
   */
  private String describeTrack(AudioItem item) {
    String description = EMPTY_TEXT;

    if (item != null) {
      String textToShare = item.title;

      if (textToShare == null || (textToShare.length() == 0)) {
        String urlString = item.uri;

        if (urlString != null && (urlString.length() > 0)) {
          description = item.uri;
        }
      } else {
        boolean haveAlbum = ((item.album != null) && (item.album.length() > 0));
        boolean haveArtist = ((item.artist != null) && (item.artist.length() > 0));
        boolean haveYear = ((item.year != null) && (item.year.length() > 0));

        // The parentheses are added only when at least one of album, artist or year is present, so
        // a title alone gets no empty "()".
        if (haveAlbum || haveArtist || haveYear) {
          textToShare += " (";

          if (haveAlbum) {
            textToShare += item.album;

            if (haveArtist) {
              textToShare += ", " + item.artist;
            }

            if (haveYear) {
              textToShare += ", " + item.year;
            }
          } else {
            if (haveArtist) {
              textToShare += item.artist;

              if (haveYear) {
                textToShare += ", " + item.year;
              }
            } else {
              if (haveYear) {
                textToShare += item.year;
              }
            }
          }

          textToShare += ")";
        }

        // The uri is appended even after a title, separated by one space.
        if (item.hasUri()) {
          if (textToShare.length() > 0) {
            textToShare += " ";
          }

          textToShare += item.uri;
        }
        description = textToShare;
      }
    }
    return getString(R.string.listening_to, description);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio593541_activity_title);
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

  /**
   * Whether the parent is reachable is delegated to the shared helper, checked against the
   * "material" theme.
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the return from the write-settings screen is handled here; the permission is re-checked
    // with canWriteSettings rather than trusting resultCode.
    switch (requestCode) {
      case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
        {
          if (canWriteSettings()) {
            /*
             * Permission granted!
             */
            if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
              setToneWithPermission(permissionRequestType, permissionTrackIndex);
            }
          } else {
            /*
             * Permission denied
             */
            permissionRequestType = -1;
            permissionTrackIndex = -1;
          }
          break;
        }
    }

    // The superclass always sees the result as well, including other request codes.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      // Dispatch by view id among the control bar buttons and the two mode indicators.
      int viewId = v.getId();

      // Music controls
      if (viewId == R.id.play) {
        // Play hands the local playlist to the service and resets its start index before sending
        // the play action with the playlist's current index (0 without a playlist), so the service
        // plays the track the list cursor points at.
        if (audioService != null) {
          // Attempt to play the media stream.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          playIntent.putExtra(
              "com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          logEvent();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          // Attempt to pause the media stream.
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          // Pause and stop are sent as service actions; the UI changes only when the service
          // broadcasts its new state.
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          // Attempt to stop the media stream.
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // While the service plays this playlist, it moves to the previous track itself. Otherwise
        // only the local cursor moves and the list is redrawn, so the next Play starts from there.
        if (isPlayingPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();

            // Notify the adapter so that it redraws the UI
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        // Same split as previous: the service advances when it is playing this playlist, otherwise
        // the local cursor advances with the MANUAL reason.
        if (isPlayingPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            // Notify the adapter so that it redraws the UI
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the toast text
        // confirms the new state.
        Playlist.ShuffleMode mode = getShuffleMode();

        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving and
        // announcing each step through setRepeatMode.
        Playlist.RepeatMode mode = getRepeatMode();

        switch (mode) {
          case OFF:
            {
              mode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(mode, getString(R.string.repeating_current_song));
              break;
            }

          case ONE_TRACK:
            {
              mode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(mode, getString(R.string.repeating_all_songs));
              break;
            }

          case ALL_TRACKS:
            {
              mode = Playlist.RepeatMode.OFF;
              setRepeatMode(mode, getString(R.string.repeat_is_off));
              break;
            }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Playlist item selection
    int playlistIndex = item.getItemId();

    // The item id carries the playlist position given to menu.add in onCreateContextMenu. -1
    // and unknown groups go to the superclass.
    if (playlistIndex != -1) {
      // The group id selects the action, and playlistIndex names the track it applies to.
      int menuGroupId = item.getGroupId();

      switch (menuGroupId) {
        // Track info only records the item and opens the progress dialog; onPrepareDialog for that
        // dialog starts the actual lookup.
        case TRACK_INFO_CONTEXT_MENU_GROUP:
          {
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(playlistIndex);

              if (trackItem != null) {
                trackInfoItem = trackItem;

                showDialog(GETTING_TRACK_INFO_DIALOG);
              }
            }
            break;
          }

        // With write-settings access the flow goes straight to the storage permission step;
        // otherwise a confirm dialog leads to the system settings screen, and onActivityResult
        // resumes the request.
        case SET_RINGTONE_CONTEXT_MENU_GROUP:
          {
            if (canSetRingtone) {
              if (canWriteSettings()) {
                setToneWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST, playlistIndex);
              } else {
                requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST, playlistIndex);
              }
            }
            break;
          }

        case SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
          {
            if (canSetNotification) {
              if (canWriteSettings()) {
                setToneWithPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, playlistIndex);
              } else {
                requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST, playlistIndex);
              }
            }
            break;
          }

        case SET_ALARM_SOUND_CONTEXT_MENU_GROUP:
          {
            if (canSetAlarm) {
              if (canWriteSettings()) {
                setToneWithPermission(SET_ALARM_PERMISSIONS_REQUEST, playlistIndex);
              } else {
                requestWriteSettingsPermission(SET_ALARM_PERMISSIONS_REQUEST, playlistIndex);
              }
            }
            break;
          }

        // Sharing uses describeTrack for the selected item. If that text comes back empty, the app
        // name is shared instead, and the chooser intent is sent only once an item was found.
        case SHARE_AUDIO_CONTEXT_MENU_GROUP:
          {
            if (canShare) {
              Intent share = null;

              if (playlist != null) {
                AudioItem currentItem = playlist.getItem(playlistIndex);

                if (currentItem != null) {
                  String textToShare = describeTrack(currentItem);

                  if (textToShare.length() == 0) {
                    textToShare =
                        getString(R.string.listening_to, AppInfo.getName(this, shareSourceId));
                  }

                  share = new Intent(Intent.ACTION_SEND);
                  share.setType("text/plain");
                  share.putExtra(Intent.EXTRA_TEXT, textToShare);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                      .show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if (share != null) {
                startActivity(share);
              }
            }

            break;
          }

        case DOWNLOAD_COMPLETION_CONTEXT_MENU_GROUP:
          {
            if (playlist != null) {
              AudioItem trackItem = playlist.getItem(playlistIndex);

              // Download-then-play applies only to downloadable, non-live items. The play intent
              // is wrapped in a PendingIntent that the cache service fires after the download
              // finishes.
              if (trackItem != null
                  && trackItem.isDownloadable()
                  && !trackItem.type.isLiveStream()) {
                // The play intent names the track index, the playlist id and the manager's action
                // prefix, and it carries a nested PendingIntent that reloads the saved playlist
                // file, so the service can rebuild the playlist even if this activity is gone.
                final int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String track = trackItem.title;
                Intent playIntent =
                    new Intent(
                        "com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);

                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlistIndex);
                playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null) {
                  playIntent.putExtra(
                      "com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                playIntent.putExtra(
                    "com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio593541_PlaylistManager.getActionPrefix());

                if (track != null && !track.isEmpty()) {
                  playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", track);
                }

                Intent loadIntent = Audio593541_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                playIntent.putExtra(
                    "com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (playPendingIntent != null) {
                  // Start the download with autoplay
                  if (cacheService != null) {
                    // With the cache service bound, the download is started directly. Otherwise
                    // the same uri, autoplay flag and pending intent are sent through a DOWNLOAD
                    // action intent.
                    cacheService.download(trackItem.uri, false, true, playPendingIntent);
                  } else {
                    Intent intent =
                        new Intent(
                            "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", trackItem.uri);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                    intent.putExtra(
                        "com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(intent);
                  }

                  logEvent();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(
                          this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                      .show();
                }
              }
            }
            break;
          }

        case QUEUE_DOWNLOAD_CONTEXT_MENU_GROUP:
          {
            if (playlist != null) {
              AudioItem queueItem = playlist.getItem(playlistIndex);

              // Queueing downloads the file without autoplay, through the same bound-or-intent
              // split as above.
              if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.downloadSimple(queueItem.uri);
                } else {
                  Intent intent =
                      new Intent(
                          "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", queueItem.uri);
                  intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
            break;
          }

        case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
          {
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null) {
              if (cacheService != null) {
                AudioItem cancelItem = playlist.getItem(playlistIndex);

                if (cancelItem != null) {
                  cacheService.cancelDownload(cancelItem.uri);
                }
              }
            }

            break;
          }

        // Both play groups start the chosen track immediately through playTrackAt.
        case PLAY_TRACK_CONTEXT_MENU_GROUP:
        case PLAY_NOW_CONTEXT_MENU_GROUP:
          {
            // Play the track right away
            playTrackAt(playlistIndex);
            logEvent();
            getActivityTitleForAnalytics();
            break;
          }

        case PLAY_PAUSE_CONTEXT_MENU_GROUP:
          {
            // Pause applies only when the service holds this playlist and the index is valid; the
            // start index and auto-resume are reset first.
            if (audioService != null && playlist != null) {
              boolean playingPlaylist =
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(playlistIndex);

              if (playingPlaylist) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
              }
            }

            break;
          }

        case PLAY_STOP_CONTEXT_MENU_GROUP:
          {
            if (audioService != null && playlist != null) {
              boolean playingPlaylist =
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(playlistIndex);

              if (playingPlaylist) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
              }
            }

            break;
          }

        case PLAY_RESET_POSITION_CONTEXT_MENU_GROUP:
          {
            // Resetting the position seeks the service to 0 only when it holds this playlist. In
            // both branches the cached progress for the track's uri is reset to 0 when the cache
            // service is bound, and the list is redrawn to show it.
            if (audioService != null && playlist != null) {
              boolean refreshUi = false;
              boolean playingPlaylist =
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(playlistIndex);

              if (playingPlaylist) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);

                if (cacheService != null) {
                  String uri = playlist.getUri(playlistIndex);

                  cacheService.updateProgress(uri, 0);
                }

                refreshUi = true;
              } else {
                if (cacheService != null) {
                  String uri = playlist.getUri(playlistIndex);

                  cacheService.updateProgress(uri, 0);

                  refreshUi = true;
                }
              }

              if (refreshUi) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }

            break;
          }

        case PLAY_DELETE_DOWNLOAD_CONTEXT_MENU_GROUP:
          {
            // Deleting the cached copy goes through the bound service when available, else through
            // a DELETE action intent carrying the uri.
            if (playlist != null) {
              AudioItem deleteItem = playlist.getItem(playlistIndex);

              if (deleteItem != null) {
                if (cacheService != null) {
                  cacheService.deleteCache(deleteItem.uri);
                } else {
                  // Need to delete the file
                  Intent intent =
                      new Intent(
                          "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", deleteItem.uri);
                  startService(intent);
                }
              }
            }

            break;
          }

        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }

    // Every recognised group reports the item as handled.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Setup order matters: the controls stub must be inflated before the buttons are looked up,
    // and the recycler must have its layout manager before any playlist is attached.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio593541_activity_title);

    // Inflate and setup the playback controls
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    // With View.NO_ID the inflated layout keeps its own id; the stub is hidden if inflation
    // returned nothing.
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);

      View controlsView = controlsStub.inflate();

      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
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

    // Playlist
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // recyclerView is used without a null check here and in later code, so the layout must provide
    // R.id.recycler.
    recyclerView.setHasFixedSize(true);

    // Let's use a linear layout manager
    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    // Resolved once, unless the field was already set.
    if (shareSourceId == -1) {
      shareSourceId = AppInfo.getNameResId(this);
    }

    // Get the saved state (if any)
    boolean trackInfo;

    // After recreation, trackInfo is true if the info dialog was showing or a lookup was pending,
    // which later makes the playlist load use an age of 0.
    if (savedInstanceState != null) {
      trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (trackInfoItem != null) {
        trackInfo = true;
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

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfo = false;
    }

    // Check for intent data
    Intent intent = getIntent();

    // The auto-play index is taken from the launching intent; -1 means none.
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is requested asynchronously and arrives by
    // broadcast, while a fixed one is built right away from the four resource arrays and attached.
    if (!Audio593541_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this, R.array.Audio593541_track_types, R.array.Audio593541_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        requestPlaylistLoad((!showingTrackInfo && !trackInfo) ? PLAYLIST_WAIT_MILLISECONDS : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // This id must match the one in expandPlaylist, so that playlists built either way compare
        // as the same.
        builder.id = "Audio593541/playlist_4";
        builder =
            builder.fromResources(
                this,
                R.array.Audio593541_track_files,
                R.array.Audio593541_track_titles,
                R.array.Audio593541_track_descriptions,
                R.array.Audio593541_track_types);
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        playlist = builder.build();

        refreshPlaylistView();
      }
    } else {
      // When the manager is already busy, the playlist will arrive by broadcast. Expandability is
      // recomputed only on a fresh start, since after recreation it was restored from the bundle,
      // and the spinner is shown if an expansion is running.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(
                this, R.array.Audio593541_track_types, R.array.Audio593541_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio593541_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Set the volume control so that music is controlled with device volume controls
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The hardware volume keys control the music stream; then the ad is loaded, the rotation
    // recorded, and the colors set, where -1 means derive them from the toolbar theme.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Detect orientation changes
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Set the default colors for tinted iconography
    applyThemeColors(-1);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: onCreateDialog builds each id once and the platform reuses it until
    // removeDialog, while onPrepareDialog runs before every show to fill in current data.
    Dialog dialog;

    switch (id) {
      case TRACK_INFO_DIALOG:
        {
          // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
          // read its scroll offset.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          dialog =
              new AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                          // OK and cancel both clear the showing flag, so the dialog is not
                          // rebuilt after recreation.
                          showingTrackInfo = false;
                        }
                      })
                  .setOnCancelListener(
                      new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                          showingTrackInfo = false;
                        }
                      })
                  .create();
          break;
        }

      case GETTING_TRACK_INFO_DIALOG:
        {
          // Indeterminate progress while track info loads. Cancelling it stops the lookup and
          // removes the dialog, so the next request builds a fresh one.
          ProgressDialog progressDialog = new ProgressDialog(this);

          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
              new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                  if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    trackInfoItem = null;

                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
                }
              });
          break;
        }

      default:
        {
          dialog = super.onCreateDialog(id);
          break;
        }
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Make the share action look like an action icon
    if (shareInActionBar) {
      // The share item is pinned as an always-visible action with its own icon.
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

    // The refresh item is kept only for expandable playlists, and a spinner requested before the
    // menu existed is replayed now that the item is known.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshInProgress) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Load the ad
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Stop the info task
    if (infoTask != null) {
      // The lookup is cancelled so its callback does not touch dialogs of a destroyed activity;
      // the service reference is dropped too.
      infoTask.cancel(true);
      infoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onItemClick(int position) {
    // Play playlist starting at this track
    if (position < 0) {
      // Negative adapter positions are ignored.
      return;
    }

    playTrackAt(position);
    logEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry uses the row position as its item id, which onContextItemSelected reads back.
    // Invalid positions get no menu at all.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices reported to have a phone service.
      if (canSetRingtone && hasPhoneService()) {
        menu.add(SET_RINGTONE_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (canSetNotification) {
        menu.add(
            SET_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP,
            position,
            0,
            R.string.audio_context_menu_notification_sound);
      }

      if (canSetAlarm) {
        menu.add(SET_ALARM_SOUND_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (canShare) {
        menu.add(SHARE_AUDIO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        {
          // This item only shows a toast.
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
          break;
        }

      case R.id.refresh:
        {
          // The scroll position is saved before expanding, so the rebuilt list can restore it
          // through refreshPlaylistView.
          saveScrollState();
          expandPlaylist();
          logEvent();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        }

      case R.id.repeat_mode_all:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
          } else {
            handled = false;
          }
          break;
        }

      case R.id.repeat_mode_off:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
          } else {
            handled = false;
          }
          break;
        }

      case R.id.repeat_mode_single:
        {
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
          } else {
            handled = false;
          }
          break;
        }

      case R.id.share:
        {
          String textToShare = EMPTY_TEXT;

          // When the service has a track, the share text is its now-playing text (unless it is the
          // no-track placeholder) followed by the item's uri; otherwise the local current item is
          // described.
          if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();

            if (nowPlaying != null
                && nowPlaying.length() > 0
                && !nowPlaying.equals(getString(R.string.no_track))) {
              textToShare = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null && currentItem.hasUri()) {
              if (textToShare.length() > 0) {
                textToShare += " ";
              }

              textToShare += currentItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            textToShare = describeTrack(playlist.getCurrentItem());
          }

          // The app name is the last fallback, so the share intent always carries some text.
          if (textToShare.length() == 0) {
            textToShare =
                getString(R.string.listening_to, AppInfo.getName(this, shareSourceId));
          }

          Intent share = new Intent(Intent.ACTION_SEND);
          share.setType("text/plain");
          share.putExtra(Intent.EXTRA_TEXT, textToShare);
          startActivity(share);
          handled = true;
          break;
        }

      // handled stays false for both shuffle items, so the superclass also receives them after the
      // mode has changed.
      case R.id.shuffle_mode_off:
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          handled = false;
          break;
        }

      case R.id.shuffle_mode_on:
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          handled = false;
          break;
        }

      case R.id.stop:
        {
          if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          // Stop is reported as handled even when no service is bound.
          handled = true;
          break;
        }

      default:
        {
          handled = false;
          break;
        }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll state is saved on every pause, so a later refreshPlaylistView can restore the
    // list position.
    saveScrollState();
    retainingInstance = false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // If we are showing track info
    if (id == TRACK_INFO_DIALOG) {
      // The info dialog is filled only while showingTrackInfo is set and its view exists; an empty
      // title shows a "no title" string.
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (tv != null) {
          String trackInfoTitle = this.trackInfoTitle;

          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            tv.setText(trackInfoTitle);
          } else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }

        // Artist
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);

        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

        // Each optional section (artist, album, year, shoutcast, description) shows its heading,
        // divider and text together when its field is non-empty and hides all three otherwise, so
        // an empty lookup result removes the whole section.
        String artistInfo = this.trackInfoArtist;

        if (artistInfo != null && (artistInfo.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(artistInfo);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Album
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);

        tv = (TextView) trackInfoView.findViewById(R.id.album_text);

        String albumInfo = this.trackInfoAlbum;

        if (albumInfo != null && (albumInfo.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(albumInfo);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Year
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);

        tv = (TextView) trackInfoView.findViewById(R.id.year_text);

        String yearInfo = this.trackInfoYear;

        if (yearInfo != null && (yearInfo.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(yearInfo);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Shoutcast
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        String shoutcastInfo = this.trackInfoShoutcast;

        if (shoutcastInfo != null && (shoutcastInfo.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(shoutcastInfo);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        // Description
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);

        String descriptionInfo = this.trackInfoDescription;

        if (descriptionInfo != null && (descriptionInfo.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if (tv != null) {
            tv.setText(descriptionInfo);
            tv.setVisibility(View.VISIBLE);

            // The restored scroll offset is applied through post, so it runs after the new text
            // has been laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              scrollView.post(
                  new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (line != null) {
            line.setVisibility(View.GONE);
          }

          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
      }
    } else {
      // Preparing the progress dialog starts the lookup that matches the item: a live-stream
      // metadata query, an asset read, or a file read. Each path ends in showTrackInfo or the
      // local callback, which dismiss this dialog and open the info dialog.
      if (id == GETTING_TRACK_INFO_DIALOG) {
        if (trackInfoItem != null) {
          final AudioItem item = trackInfoItem;

          if (item.type.isLiveStream()) {
            // Only query the stream if it is not the last bad url
            if (isNewUrl(item.uri)) {
              // A live stream is queried unless its uri is the remembered bad URL, in which case
              // empty stats are shown at once.
              trackInfoItem = item;

              MetadataTask.LoadCallback loadListener =
                  new MetadataTask.LoadCallback() {
                    @Override
                    public void onLoaded(LoadResult metadata) {
                      showTrackInfo(item, metadata);
                    }
                  };
              MetadataTask streamTask = new MetadataTask(loadListener);

              infoTask = streamTask;

              // Start task
              streamTask.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, LoadResult.emptyStats());
            }
          } else {
            // We have a local file
            trackInfoItem = item;

            // The callback for both file lookups. It copies the artist, album and year read from
            // the file, which showTrackInfo would blank, and clears the shoutcast section.
            TrackInfoCallback loadListener =
                new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo trackInfo) {
                    // Dismiss the dialog; called on the main thread, so the file's own artist,
                    // album and year are set here before the info dialog shows.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    infoTask = null;
                    trackInfoItem = null;
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = Audio593541.EMPTY_TEXT;
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : Audio593541.EMPTY_TEXT;
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : Audio593541.EMPTY_TEXT;
                    trackInfoYear = trackInfo != null ? trackInfo.year : Audio593541.EMPTY_TEXT;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                  }
                };

            // Asset paths are resolved under the playlist folder when there is one; for example,
            // folder "music" and uri "a.mp3" open "music/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask metadataTask = new AssetInfoTask(loadListener);

              infoTask = metadataTask;

              try {
                String path = item.uri;
                String playlistFolder = playlist != null ? playlist.folder : null;
                String fullName =
                    (playlistFolder != null && !"".equals(playlistFolder))
                        ? playlistFolder + "/" + path
                        : path;

                /*
                 * Read the meta data on a separate thread
                 */
                metadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullName)});
              } catch (IOException e) {
                // If the asset cannot be opened, the task state is cleared and a fallback is
                // posted, so the progress dialog is removed after this prepare call returns and
                // the basic item info is shown.
                e.printStackTrace();

                infoTask = null;
                trackInfoItem = null;

                // Notify user of failure
                if (handler != null) {
                  handler.post(
                      new Runnable() {
                        @Override
                        public final void run() {
                          // Dismiss the dialog
                          removeDialog(GETTING_TRACK_INFO_DIALOG);

                          showTrackInfo(item, LoadResult.emptyStats());
                        }
                      });
                }
              }
            } else {
              // Any item that is neither live nor an asset is read as a file by its uri.
              FileMetadataTask fileMetadataTask = new FileMetadataTask(loadListener);

              infoTask = fileMetadataTask;

              // Start task
              fileMetadataTask.execute(new String[] {item.uri});
            }
          }
        } else {
          // Dismiss the dialog
          if (handler != null) {
            // Without an item there is nothing to load, so the dialog is removed on the next
            // main-thread turn.
            handler.post(
                new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                  }
                });
          }
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu opens, the radio items in the shuffle and repeat submenus are checked to
    // match the current modes.
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null) {
      SubMenu subMenu = item.getSubMenu();

      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();

        item =
            subMenu.findItem(
                (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null) {
      SubMenu subMenu = item.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();

        // OFF and any unlisted mode check the "off" item.
        int itemId = R.id.repeat_mode_off;

        switch (mode) {
          case ONE_TRACK:
            {
              itemId = R.id.repeat_mode_single;
              break;
            }

          case ALL_TRACKS:
            {
              itemId = R.id.repeat_mode_all;
              break;
            }

          default:
            {
              break;
            }
        }

        item = subMenu.findItem(itemId);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    // The request code is the tone kind chosen in setToneWithPermission; the permission counts as
    // granted only when results exist and the first is PERMISSION_GRANTED.
    switch (requestCode) {
      case SET_RINGTONE_PERMISSIONS_REQUEST:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setAsTone(permissionTrackIndex, TONE_TYPE_RINGTONE);
          }
          break;
        }

      case SET_NOTIFICATION_PERMISSIONS_REQUEST:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setAsTone(permissionTrackIndex, TONE_TYPE_NOTIFICATION_SOUND);
          }
          break;
        }

      case SET_ALARM_PERMISSIONS_REQUEST:
        {
          if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setAsTone(permissionTrackIndex, TONE_TYPE_ALARM);
          }
          break;
        }

      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
        }
    }

    // Both pending fields are cleared after any result, granted or not.
    permissionRequestType = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // If we have a pending playlist change
    if (playlistExpandable) {
      // For expandable playlists the manager status decides the next step: EXPANDED re-expands,
      // and SAVED reloads with the normal age limit.
      AdManager.refresh();

      PlaylistStatus status = Audio593541_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(PLAYLIST_WAIT_MILLISECONDS);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Note that we are retaining
    retainingInstance = true;

    // The flag is set before deferring to the superclass.
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      // Every key written here is read back in onCreate; the scroll offset is captured from the
      // live view only while the info dialog is showing.
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Update player based on user preference
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service and get the current state
    if (!serviceBound && !serviceBinding) {
      // Binding starts the service with the START action; the flag keeps a second onStart from
      // binding again before onServiceConnected runs.
      serviceBinding = true;

      Intent startIntent =
          new Intent(
              "com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Create broadcast receiver if it doesn't already exist
    if (audioServiceReceiver == null) {
      // Initialize the filter
      IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");

      // The receiver covers state, text, position, track and error broadcasts from the player
      // service, each requiring the default category.
      filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
      filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
      filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Instantiate a new receiver
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      // Initialize the filter
      IntentFilter filter =
          new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");

      // The ringtone receiver covers both the success and error broadcasts from
      // SetRingtoneService.
      filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Instantiate a new receiver
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      // Initialize the filter
      IntentFilter filter =
          new IntentFilter(
              "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_LOADED");

      // The playlist receiver covers the manager's loaded, not-loaded, saved, expanded and error
      // broadcasts.
      filter.addAction(
          "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Instantiate a new receiver
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // The controls are drawn now; until the service connects, they show the idle state.
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Whether we exit or not, save any pending changes to the playlist
    if (playlistExpandable && !Audio593541_PlaylistManager.isSavingOrExpanding(this)) {
      // Pending playlist changes are saved unless the manager is already saving or expanding.
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind from the service
    if (serviceBound) {
      // Unbinding happens only after a completed connection; the receivers are unregistered and
      // nulled so the next onStart creates and registers fresh ones.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unregister broadcast receivers
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached title view makes the next refreshPlaybackUi set the title again from the
    // service.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    // Set the swatch color on the music controls
    if (swatchColor != -1) {
      // A swatch of -1 leaves the control background unchanged; the title color is applied in
      // either case.
      this.swatchColor = swatchColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }

    // Apply the control color
    applyThemeColors(titleColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void applyThemeColors(int accentColor) {
    // With -1, the control color comes from the toolbar theme's text color when that theme exists,
    // else the previous controlColor remains. Indicators then get the theme's inactive variant of
    // that color, so inactive modes look dimmer.
    if (accentColor == -1) {
      // Lookup control color from toolbar theme
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        controlColor = accentColor;
      }
    } else {
      controlColor = accentColor;
    }

    indicatorColor = controlColor;

    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      indicatorColor =
          ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);

    if (playButton != null) {
      playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackView = (TextView) findViewById(R.id.track_title);

    if (trackView != null) {
      trackView.setTextColor(controlColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);

    if (currentTime != null) {
      currentTime.setTextColor(controlColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffle != null) {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeat != null) {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);

    if (totalTime != null) {
      totalTime.setTextColor(controlColor);
    }
  }

  private boolean cacheFileExists(String filePath) {
    // True only when the cache service is bound and a file exists at the cached path for a
    // non-empty name.
    return cacheService != null
        && filePath != null
        && filePath.length() > 0
        && new File(cacheService.getCachedPath(filePath)).exists();
  }

  private void expandPlaylist() {
    // Create the intent with options set
    Intent expandIntent =
        new Intent(
            "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio593541_PlaylistManager.class);
    // The manager receives an empty playlist with this screen's id and current modes, plus the ids
    // of the four resource arrays to expand. SAVE_AFTER_EXPANDING asks it to persist the result,
    // which comes back as a PLAYLIST_EXPANDED broadcast.
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.id = "Audio593541/playlist_4";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    Audio593541_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio593541_track_files);
    expandIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio593541_track_titles);
    expandIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio593541_track_descriptions);
    expandIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio593541_track_types);
    expandIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    // Display a "Loading"
    showRefreshAction();
  }

  private void hideRefreshAction() {
    // Collapses the spinner if the menu item exists and clears any pending replay.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshInProgress = false;
  }

  private boolean hasPhoneService() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
    // none.
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Lookup order: the stored preference, then the playlist's mode, then the service's, then OFF.
    // loadRepeatPref returns null only when the preferences cannot be opened.
    Playlist.RepeatMode mode = loadRepeatPref();

    // Use the playlist setting if there is none in the preferences
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode, ending in SEQUENTIAL.
    Playlist.ShuffleMode mode = loadShufflePref();

    // Use playlist setting if there is none in the preferences
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean isNewUrl(String url) {
    // A null url is never new, so a null uri never triggers a metadata query.
    return ((url != null) && !url.equals(lastBadUrl));
  }

  private boolean isPlayingPlaylist() {
    // The service counts as playing this list only when its playlist isSameAs the local one.
    return (audioService != null)
        && (playlist != null)
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before Android M, writing system settings needs no runtime grant, so the answer is always
    // true there.
    boolean canChangeRingtone = true;

    // Can we change ringtones?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canChangeRingtone = Settings.System.canWrite(this);
    }

    return canChangeRingtone;
  }

  private Playlist.RepeatMode loadRepeatPref() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // The stored string must be the name of a RepeatMode constant, because valueOf throws for
      // anything else; a missing key reads as OFF.
      mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
    }

    return mode;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      // As above, a stored shuffle value must be a ShuffleMode name, and a missing key reads as
      // SEQUENTIAL.
      mode =
          Playlist.ShuffleMode.valueOf(
              prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return mode;
  }

  private void playTrackAt(int trackIndex) {
    // The local cursor moves even when nothing plays. Playback starts only if the adapter has an
    // item at that index and the service reference exists.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackIndex);

        startService(playIntent);
        // Clearing the cached title view forces the next refresh to write the new track's title.
        trackTitleView = null;

        // If the service is not bound yet, it is bound with the same play intent, and
        // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
  }

  private void requestPlaylistLoad(long maxAgeMilliseconds) {
    // Create the intent with options set
    Intent loadIntent =
        new Intent(
            "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.action.LOAD",
            null,
            this,
            Audio593541_PlaylistManager.class);

    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
    // missing or too old, and PlaylistManagerReceiver turns the latter into an expansion.
    loadIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

    startService(loadIntent);
  }

  private void refreshPlaybackUi() {
    // The seek bar is looked up again on every call because onStop clears it; without it nothing
    // is updated.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      // Set the duration and playback position for a loaded track
      boolean serviceIsPlayingPlaylist = (audioService != null) && isPlayingPlaylist();

      // When the service plays this playlist, the bar is enabled and set to the track's duration
      // and position; otherwise everything is reset to the idle state.
      if (serviceIsPlayingPlaylist) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when no title view is cached, no status is set, or the
          // status is the no-track placeholder, so an error message already shown is kept.
          if ((trackTitleView == null)
              || (statusText == null)
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String currentTime;
          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTime = EMPTY_TIME;
          }

          setCurrentTime(currentTime);

          String duration;

          // A duration of -1 shows 0:00 as the total time.
          position = audioService.getDuration();

          if (position != -1) {
            duration = TimeFormatter.format(position);
          } else {
            duration = EMPTY_TIME;
          }

          setTotalTime(duration);

          // The progress loop is started only while playing; each refresh posts one more runnable.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The listener is installed again on each refresh. A user drag seeks the service only
        // while it plays this playlist, but the time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                  if (isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                  }

                  setCurrentTime(TimeFormatter.format(progress));
                }
              }

              @Override
              public final void onStartTrackingTouch(SeekBar seekBar) {}

              @Override
              public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // The idle state disables the bar, shows Play, clears both times, sets the no-track title,
        // stops the blink and redraws the rows.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime(EMPTY_TIME);
        setTotalTime(EMPTY_TIME);
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        // Notify the adapter so that it redraws the UI
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void requestWriteSettingsPermission(int toneType, int trackIndex) {
    // The pending request is stored before the dialog. OK opens the system write-settings screen
    // for this package and onActivityResult continues from there; Cancel, other buttons or
    // dismissal clear it.
    permissionRequestType = toneType;
    permissionTrackIndex = trackIndex;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                {
                  // Open screen to request user permission to change their ringtone
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                  intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                  startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                  break;
                }

              case DialogInterface.BUTTON_NEGATIVE:
                {
                  // Treat as a cancel
                  permissionRequestType = -1;
                  permissionTrackIndex = -1;
                  break;
                }

              default:
                {
                  // Treat as a cancel
                  permissionRequestType = -1;
                  permissionTrackIndex = -1;
                  break;
                }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Treat as a cancel
            permissionRequestType = -1;
            permissionTrackIndex = -1;
          }
        });
  }

  private void savePlaylist() {
    // Create the intent with options set
    Intent saveIntent =
        new Intent(
            "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.action.SAVE",
            null,
            this,
            Audio593541_PlaylistManager.class);

    // The manager receives the playlist through a static setter before the SAVE intent, so
    // setCurrentPlaylist must precede startService.
    saveIntent.putExtra(
        "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio593541_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void setAsTone(int trackIndex, int type) {
    // Does the content provider exist?
    if (isExternalStorageMounted()) {
      // Checks run in order: external storage, a playlist, a valid index, not a live stream, and a
      // phone for ringtones. Each failure shows its own toast and stops.
      if (playlist != null) {
        // First, get the selected item
        AudioItem selectedItem = null;

        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem != null) {
          // Can't set tone of a live stream
          if (selectedItem.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getToneTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();

            return;
          }

          if (!hasPhoneService() && (type == TONE_TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
          }

          // Start all of the tone setting in a background service
          Intent service = new Intent(this, SetRingtoneService.class);

          // The tone is set in SetRingtoneService, which receives the item, the playlist folder
          // for locating asset files, and the tone kind.
          service.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", selectedItem);
          service.putExtra(
              "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          service.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
          startService(service);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  private void setCurrentTime(String time) {
    // The view is looked up once and cached; later calls reuse it.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
    // Set service mode
    if (audioService != null) {
      // The mode goes to the service, the local playlist, the indicator and the preference in that
      // order. A null or empty toastText shows no toast, which the menu paths use.
      audioService.setRepeatMode(mode);
    }

    // Set the playlist's mode
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    // Save the new state to the repeat preference
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        // commit writes synchronously, so the new mode is stored before the method returns.
        editor.commit();
      }
    }

    // Notify user
    if (toastText != null) {
      if (toastText.length() > 0) {
        showToast(toastText);
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    // Switching to SHUFFLE reshuffles the local list. Switching to SEQUENTIAL only changes the
    // mode field here.
    if (playlist != null) {
      playlist.shuffleMode = mode;

      // Changing into shuffle from sequential?
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      // Changing into shuffle from sequential?
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled separately only when it is not in the same order as the
        // local one per hasSameOrder, or when there is no local list.
        if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // Save the new state to the shuffle preference
    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        // Stored as the enum name, which loadShufflePref parses back with valueOf.
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    // Notify user
    if (toastText != null) {
      if (toastText.length() > 0) {
        showToast(toastText);
      }
    }
  }

  private void setToneWithPermission(int ringtoneType, int trackIndex) {
    permissionRequestType = ringtoneType;
    // Without storage permission, the request either goes through a rationale dialog or straight
    // to the system prompt, with the tone kind as request code, and ends in
    // onRequestPermissionsResult. With permission, the tone is set at once and the pending fields
    // are cleared.
    permissionTrackIndex = trackIndex;

    // Check to see if we have permission to write to external storage
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // Do we need an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        /*
         * Show a dialog presenting a request (upon acceptance of which
         * Android will ask the user with its own dialog for the permission).
         */
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    {
                      // Ask the user for permission
                      ActivityCompat.requestPermissions(
                          Audio593541.this,
                          new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                          permissionRequestType);
                      break;
                    }

                  case DialogInterface.BUTTON_NEGATIVE:
                    {
                      // Treat as a cancel
                      permissionRequestType = -1;
                      permissionTrackIndex = -1;
                      break;
                    }

                  default:
                    {
                      // Treat as a cancel
                      permissionRequestType = -1;
                      permissionTrackIndex = -1;
                      break;
                    }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Treat as a cancel
                permissionRequestType = -1;
                permissionTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
            this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
      }
    } else {
      // Permission has already been granted
      switch (ringtoneType) {
        case SET_RINGTONE_PERMISSIONS_REQUEST:
          {
            setAsTone(trackIndex, TONE_TYPE_RINGTONE);
            break;
          }

        case SET_NOTIFICATION_PERMISSIONS_REQUEST:
          {
            setAsTone(trackIndex, TONE_TYPE_NOTIFICATION_SOUND);
            break;
          }

        case SET_ALARM_PERMISSIONS_REQUEST:
          {
            setAsTone(trackIndex, TONE_TYPE_ALARM);
            break;
          }

        default:
          {
            break;
          }
      }

      permissionRequestType = -1;
      permissionTrackIndex = -1;
    }
  }

  private void setTotalTime(String time) {
    // Looked up lazily and cached, like the current-time view.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    // statusText mirrors the visible title; it is saved across recreation and compared against the
    // no-track placeholder elsewhere.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one click listener, which tells them apart by the which argument; back or
    // outside taps go to the cancel listener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void showRefreshAction() {
    // With the menu item available the spinner shows now; otherwise the request is remembered in
    // refreshInProgress for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);

      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  private void showToast(String text) {
    if (text != null) {
      if (text.length() > 0) {
        // The toast is created once with empty text and then only has its text replaced.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
          toast.setText(text);
          toast.show();
        }
      }
    }
  }

  private void showTrackInfo(final AudioItem item, final LoadResult metadata) {
    // Task state is cleared at once. The dialog work is posted to the main thread because this may
    // be called from a lookup callback.
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              String icyNotice;

              removeDialog(GETTING_TRACK_INFO_DIALOG);

              // The empty-stats object is compared by identity: either it or null shows just the
              // item title with no stream section.
              if ((metadata == null) || (metadata == LoadResult.emptyStats())) {
                trackInfoTitle = item.title;
                icyNotice = Audio593541.EMPTY_TEXT;
              } else {
                // With stats, the title gains the stream description after a blank line, and the
                // notice lists online state, current and unique listeners, peak, maximum and
                // bitrate, one per line.
                String lineSeparator = System.getProperty("line.separator");
                String description = metadata.getDescription();

                trackInfoTitle =
                    (description.length() > 0)
                        ? item.title + lineSeparator + lineSeparator + description
                        : item.title;

                icyNotice =
                    getString(
                            metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                        + lineSeparator
                        + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)
                        + lineSeparator
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                        + lineSeparator
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                        + lineSeparator
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
              }

              trackInfoShoutcast = icyNotice;
              // Artist, album and year are blanked, so onPrepareDialog hides those sections; a
              // file's lookup sets them in its own callback.
              trackInfoArtist = Audio593541.EMPTY_TEXT;
              trackInfoAlbum = Audio593541.EMPTY_TEXT;
              trackInfoYear = Audio593541.EMPTY_TEXT;
              // The description always comes from the item itself, and the scroll offset starts at
              // the top.
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;

              showDialog(TRACK_INFO_DIALOG);
              isNewUrl(item.uri);
            }
          });
    }
  }

  private void stopTitleBlink() {
    // Stops only when the time view exists, and leaves it visible rather than in whatever blink
    // phase it reached.
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        // Stop blinking and make the time visible
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands a freshly loaded list to the service while keeping the service's current index on the
    // item actually playing.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureInitialized();

        // Ensure that the currently playing track index is kept up to date
        if (!servicePlaylist.isIdentical(playlist)) {
          // Both callers assign the field before calling, so playlist and newPlaylist are the same
          // object here. Index repair runs only when isIdentical is false, and a service list that
          // is not isSameAs the new one is left alone entirely.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's own index is trusted only while, in the new list, it still points at
          // the item actually playing.
          int shuffledIndex = servicePlaylist.getCurrentIndex();

          // The service's own index is kept if the new list has the playing item there. Otherwise
          // the item is searched for, first as an item and then by uri. For example, service index
          // 3 playing X with X at 5 in the new list gives 5.
          if ((shuffledIndex == -1)
              || !AudioItem.areSame(
                  newPlaylist.getItem(shuffledIndex), audioService.getCurrentItem())) {
            AudioItem nowPlayingItem = audioService.getCurrentItem();

            if (nowPlayingItem != null) {
              shuffledIndex = newPlaylist.indexOf(nowPlayingItem);

              if (shuffledIndex == -1) {
                shuffledIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
              }
            } else {
              shuffledIndex = -1;
            }
          }

          // An index of -1 or one out of range leaves the new list's cursor unchanged.
          if (newPlaylist.isValidIndex(shuffledIndex)) {
            newPlaylist.setCurrentIndex(shuffledIndex);
          }
        }

        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of Play and Pause is visible; Pause shows only while playing this playlist.
    boolean show = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @SuppressWarnings("deprecation")
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // OFF draws the plain icon in the inactive color, ONE_TRACK uses the repeat-one icon, and
    // ALL_TRACKS uses the plain icon; both active modes end tinted with controlColor at the
    // bottom.
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatView != null) {
      int color;

      switch (mode) {
        case OFF:
          {
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = indicatorColor;
            break;
          }

        case ONE_TRACK:
          {
            // Turn the indicator to the highlight color
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = controlColor;
            break;
          }

        case ALL_TRACKS:
          {
            // Turn the indicator to the highlight color
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = controlColor;
            break;
          }

        default:
          {
            repeatView.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            return;
          }
      }

      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  @SuppressWarnings("deprecation")
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // SEQUENTIAL resets the icon to the inactive color; SHUFFLE keeps the current icon and only
    // recolors it with controlColor.
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffle != null) {
      int color;

      switch (mode) {
        case SEQUENTIAL:
          {
            shuffle.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = indicatorColor;
            break;
          }

        case SHUFFLE:
          {
            // Turn the indicator to the highlight color
            color = controlColor;
            break;
          }

        default:
          {
            shuffle.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            return;
          }
      }

      shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void refreshPlaylistView() {
    // The first call creates the adapter with this activity as click and menu listener; later
    // calls only swap its playlist. The saved scroll position is restored either way.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_audio593541));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    // Auto-play needs both the playlist and the service; without the service the pending state is
    // kept for onServiceConnected to handle.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        // && binds tighter than ||, so this reads stopped || (paused && !samePlaylist). A stopped
        // service always gets the requested track, even on the same playlist. A paused service
        // only gets it when it holds another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          // Play the requested track
          playTrackAt(autoPlayTrack);
        }

        // Reset auto play track
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }

        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Same grouping as above: stopped always starts from track 0, and paused does so only when
        // the service holds another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          // Play from start
          playTrackAt(0);
        }
      }

      // Reached after the requested track is handled or track 0 is tried, so the pending auto-play
      // runs at most once.
      autoPlayPending = false;
    }
  }

  private void restoreScrollPosition() {
    /*
     * Get the saved scroll position
     */
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    // A missing saved index scrolls to 0.
    if (prefs != null) {
      final int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollState() {
    if (layoutManager != null) {
      // When no row is fully visible the index is -1, which is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1) {
        index = 0;
      }

      // Save the scroll position
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (prefsEditor != null) {
          prefsEditor.putInt(LIST_INDEX_KEY, index);

          if (playlist != null) {
            // The playlist's player state name and current index are stored along with the scroll
            // index.
            prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
            prefsEditor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }

  private static String logEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  private String getToneTypeName(int type) {
    int resId;

    // Maps a tone kind to its display name for error toasts; any other value throws.
    switch (type) {
      case TONE_TYPE_RINGTONE:
        {
          resId = R.string.ringtone;
          break;
        }

      case TONE_TYPE_NOTIFICATION_SOUND:
        {
          resId = R.string.notification_sound;
          break;
        }

      case TONE_TYPE_ALARM:
        {
          resId = R.string.alarm_sound;
          break;
        }

      default:
        {
          throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    return getString(resId);
  }

  /**
   * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
   * ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's results: a loaded or expanded playlist replaces the local one, a missing
   * one triggers an expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // If playlist was loaded
      if ("com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Should the service be given the new playlist?
        boolean setServicePlaylist =
            (audioService != null)
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // setServicePlaylist was computed before the local list is replaced, so it compares the
        // service's list with the old local one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio593541_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;

          // Update from prefs
          playlist.repeatMode = repeatMode;
          // Modes from getRepeatMode and getShuffleMode override whatever the loaded file carried.
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();

          // Update indicators
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved back, then given to the service when it had no list or was
          // already playing the old local one.
          savePlaylist();

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackUi();

          // Blink title to get user's attention
          if ((audioService != null) && isPlayingPlaylist()) {
            // A service paused on this playlist restarts the blink, as in onServiceConnected.
            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
        return;
      }

      // If playlist was not loaded
      if ("com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A playlist that could not be loaded is rebuilt by expansion.
        expandPlaylist();
        return;
      }

      // If playlist was expanded
      if ("com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as a load, without saving, since expandPlaylist asked the manager to save
        // after expanding; the spinner is hidden whether or not a list arrived.
        boolean setServicePlaylist =
            (audioService != null)
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio593541_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;

          // Set the mode
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();

          // Update indicators
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshAction();
        return;
      }

      // If an error occurred
      if (!"com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
          && "com.bravenix.kenangan.indonesia.ngono.Audio593541.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        // The status extra must name a PlaylistStatus constant, because valueOf throws otherwise;
        // only ERROR_EXPANDING changes the UI, by hiding the spinner.
        String errorStatus =
            intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");

        if (errorStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

          switch (status) {
            case ERROR_EXPANDING:
              {
                hideRefreshAction();
                break;
              }

            default:
              {
                break;
              }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Are we playing a playlist?
      if (!isPlayingPlaylist()) {
        // Every broadcast is ignored unless the service is playing this screen's playlist.
        return;
      }

      if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra must be present and name a PlaybackState; valueOf rejects null and
        // unknown names.
        String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
        intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            {
              // Update status
              if (audioService != null) {
                // Preparing shows the new title and the Pause button, stops the blink and zeroes
                // the time.
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
              stopTitleBlink();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime(EMPTY_TIME);
              break;
            }

          case Stopped:
            {
              // Stopped resets position and buttons and blanks the title, unless it already shows
              // the no-track placeholder.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime(EMPTY_TIME);
              updatePlayPauseButtons(false);
              stopTitleBlink();

              if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }

              break;
            }

          case Playing:
            {
              // Playing refreshes everything, which also restarts the one-second progress loop.
              refreshPlaybackUi();
              updatePlayPauseButtons(true);
              stopTitleBlink();
              break;
            }

          case Paused:
            {
              // Paused shows Play and starts the blink as a reminder.
              updatePlayPauseButtons(false);

              // Blink time to remind user
              if (blinkTimer != null) {
                blinkTimer.start();
              }

              break;
            }

          default:
            {
              break;
            }
        }

        // Notify the adapter so that it redraws the UI
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The rows are redrawn after any state change so each row can show its track's state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the bar and label only while a seek bar is cached.
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
        return;
      }

      if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");

        if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
          // Clear the title if the service is stopped
          if ((audioService != null)
              && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            // Non-empty text is blanked when the service is stopped and a real title is showing;
            // empty text becomes the no-track placeholder.
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }

        setTrackTitle(nowPlayingText);
        return;
      }

      if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
          && "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
        // Only an ERROR broadcast with a message changes the UI, showing the message as the title.
        String errorMessage =
            intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles cache entry flags and states with the cache settings and the current playback off
   * the main thread. The activity field must be set before execute. It returns whether anything
   * changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio593541 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean dirty = false;

      if ((currentPlaylist != null) && (activity.cacheService != null)) {
        boolean autoDownload = CacheSettings.isCacheEnabled();
        boolean playAfterDownload = CacheSettings.isAutoDownloadEnabled();

        // With the player service, states are also synced to playback; without it, only the pin
        // and downloaded flags are reconciled.
        if (activity.audioService != null) {
          boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem serviceItem =
              (isPlayingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // Loop through the playlist and check which items are cached
          for (int index = 0, count = activity.playlist.size(); (index < count) && !isCancelled();
              index++) {
            // The loop stops early once the task is cancelled.
            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String trackUrl = item.uri;
              boolean matchesTrack = AudioItem.areSame(item, serviceItem);

              if (activity.cacheService.isItemCached(trackUrl)) {
                CacheItem trackItem = activity.cacheService.getCacheItem(trackUrl);

                // A pinned entry stays pinned only while the autoDownload setting is on and its
                // file exists. An unpinned DOWNLOADED entry becomes pinned under the same
                // condition, else it returns to NONE.
                if (trackItem.pinned) {
                  if (!(autoDownload && activity.cacheFileExists(trackItem.fileName))) {
                    // Unselect the flag
                    activity.cacheService.setItemFlag(trackUrl, false);
                    dirty = true;
                  }
                } else if (trackItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Pin if auto-downloaded, otherwise, remove
                  if (autoDownload && activity.cacheFileExists(trackItem.fileName)) {
                    activity.cacheService.setItemFlag(trackUrl, true);
                  } else {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                  }

                  dirty = true;
                }

                CacheItem.CacheState state = trackItem.state;

                // With playAfterDownload on, a QUEUED downloadable non-live item is downloaded
                // now. A PLAYING or STREAMING entry that is not the service's current track is set
                // back to STOPPED.
                if (playAfterDownload && (state == CacheItem.CacheState.QUEUED)) {
                  // Download the queued item
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadSimple(item.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING)
                        || (state == CacheItem.CacheState.STREAMING))
                    && (!isPlayingPlaylist || !matchesTrack)) {
                  // Set to stopped
                  activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                  dirty = true;
                }
              }

              // If playing the current item
              if (isPlayingPlaylist && matchesTrack) {
                // The track the service is on is marked STREAMING or PLAYING by how it plays, or
                // PAUSED when paused.
                if (activity.audioService.isPlaying()) {
                  // Are we playing a cached file or streaming?
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                  }

                  dirty = true;
                } else {
                  if (activity.audioService.isPaused()) {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                    dirty = true;
                  }
                }
              }
            }
          }
        } else {
          for (int index = 0, count = activity.playlist.size(); (index < count) && !isCancelled();
              index++) {
            AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String trackUrl = item.uri;

              if (activity.cacheService.isItemCached(trackUrl)) {
                CacheItem trackItem = activity.cacheService.getCacheItem(trackUrl);

                if (trackItem.pinned) {
                  // Without the service, only the pin and downloaded flags change; entries that
                  // need no change are skipped with continue, so dirty stays false for them.
                  if (autoDownload && activity.cacheFileExists(trackItem.fileName)) {
                    continue;
                  }

                  activity.cacheService.setItemFlag(trackUrl, false);
                } else {
                  if (trackItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (autoDownload && activity.cacheFileExists(trackItem.fileName)) {
                    activity.cacheService.setItemFlag(trackUrl, true);
                  } else {
                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                  }
                }

                dirty = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return dirty;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean from doInBackground; the list is redrawn only if something
      // changed and the task was not cancelled.
      Boolean dirty = (Boolean) result;

      // Refresh the UI in the case of changes
      if (!isCancelled() && dirty && activity.recyclerView != null) {
        // Notify the adapter so that it redraws the UI
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
