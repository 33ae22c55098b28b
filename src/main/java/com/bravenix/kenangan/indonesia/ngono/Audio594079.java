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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control buttons, and as the adapter's row-click and
 * context-menu callback, so all user input on the list and the control bar lands in this class.
 */
public class Audio594079
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  public Audio594079() {}
  
  private static boolean enabledByDefault = true;
  /**
   * Shared by all instances; isParentReachable delegates to it.
   */
  private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
  
  /**
   * Toolbar colour received in onToolbarSwatchReady and applied as the background of the music
   * controls.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state and compared against the no_track string to decide whether the service's
   * now-playing text may replace it.
   */
  private String statusText;
  /**
   * Set when the service connects and cleared in onDestroy; nearly every method null-checks it
   * because playback commands can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop.
   */
  private Audio594079.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, read from the live ScrollView in onSaveInstanceState
   * and reapplied in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Fields from trackInfoTitle to trackInfoDescription hold the track info dialog's content.
   * showTrackInfo fills them, onPrepareDialog reads them, and they go through the instance state
   * so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while a metadata load is pending. It is saved under
   * "GettingTrackInfo", and its presence on restore counts as a track-info restore in onCreate.
   */
  AudioItem selectedItem;
  /**
   * Running metadata load, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask metadataTask;
  /**
   * Compared against a stream's uri by isUrlChanged to decide whether to query stream stats.
   * Declared volatile, so a write on one thread becomes visible to reads on another.
   */
  volatile String lastFailedUrl;
  /**
   * True when the playlist comes from the playlist manager rather than straight from resources; it
   * gates the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to start track 0 once both the playlist and the service exist; consumed by
   * the service connection or by refreshPlaylistView.
   */
  private boolean autoPlayPending;
  /**
   * Set when a non-configuration instance is retained and reset in onPause.
   */
  private boolean retainingInstance;
  
  protected RecyclerView trackList;
  protected LinearLayoutManager listLayoutManager;
  
  /**
   * Refresh item of the options menu, or null when the menu has no refresh entry or is not yet
   * built.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that refresh progress should be shown, so a request made before the menu exists is
   * replayed in onCreateOptionsMenu.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps its refresh item; true for expandable playlists.
   */
  private boolean needsRefresh;
  /**
   * True while track info dialog 2 is up; cleared by its OK button or cancel.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheBinding cacheTarget;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet set; onCreate fills it from AppInfo.getNameResId and it is passed to
   * AppInfo.getName for the share fallback text.
   */
  int accentColor = -1;
  /**
   * Sound choice waiting for a permission outcome, as menu codes 1 ringtone, 2 notification, 3
   * alarm; -1 means none.
   */
  private int pendingRingtoneType = -1;
  /**
   * Track index that goes with pendingRingtoneType; both are reset to -1 together whenever the
   * request finishes or is abandoned.
   */
  private int pendingTrackIndex2 = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast so a new message replaces the previous one.
   */
  private Toast toast = null;
  /**
   * primaryColor tints the active controls and indicatorColor the inactive shuffle and repeat
   * icons; both are reassigned by applyToolbarTheme.
   */
  private int primaryColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * serviceBindRequested stops onStart from binding twice while a bind is still pending; onStop
   * clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags decide which entries onCreateContextMenu adds and which actions
   * onContextItemSelected carries out.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Visibility phase of the blinking elapsed-time label.
   */
  private boolean blinkVisible = false;
  /**
   * A Handler built with no arguments posts to the looper of the thread that creates the activity,
   * so posted runnables here run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Screen rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track requested by the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of the
   * service connection or refreshPlaylistView first finds both a playlist and the service consumes
   * it.
   */
  private int pendingTrackIndex = -1;
  
  /**
   * Keeps the activity and the service agreeing on which playlist is active, and runs any pending
   * auto-play once both sides exist.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The service object comes from the binder's serviceRef; the checks below allow it to be
      // null.
      audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
      serviceBound = true;
      // Controls are refreshed right away, since duration, position and now-playing text can now
      // be read.
      updateSeekAndControls();
      // When the service is paused on this activity's playlist, the blinker is stopped.
      if ((audioService != null) && (isCurrentTrackPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (blinker != null) {
          blinker.stop();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist svc_playlist = audioService.getPlaylist();
        if ((svc_playlist != null) && (svc_playlist.size() != 0))
        {
          // When the service already holds an equivalent playlist, its instance is adopted and
          // handed to the adapter so the rows show the service's current index and state rather
          // than a separate copy.
          if (playlist.isSameAs(svc_playlist))
          {
            playlist = svc_playlist;
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svc_playlist);
            }
          }
        }
        else
        {
          // An empty service receives this activity's playlist, restarting from index 0 with
          // auto-resume off.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }
        boolean hasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play is allowed only when nothing would be interrupted: the service is stopped, or
        // paused on some other playlist. Example: paused on this same playlist gives false, so
        // reconnecting does not restart the paused track.
        boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!hasSamePlaylist));
        // An explicit track index wins over the generic auto-play flag. Both are cleared even when
        // canAutoPlay is false, so each request is tried once only.
        if (pendingTrackIndex >= 0)
        {
          if (canAutoPlay) {
            playTrackAt(pendingTrackIndex);
          }
          pendingTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
      // Icons show the effective modes, which may come from saved preferences rather than the
      // service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * On connect it selects the shared "audio_cache.dat" file and passes this activity's own cache
   * file to mergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      cacheBound = true;
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio594079_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound = false;
      // The cache target is dropped along with the connection.
      cacheTarget = null;
    }
  };
  
  // toggles the elapsed time label while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the label's space, so the layout does
        // not shift on each blink.
        currentTimeView.setVisibility(blinkVisible ? 0 : 4);
        blinkVisible = (!blinkVisible);
      }
    }
  });
  
  /**
   * Updates the seek bar and elapsed time, then reposts itself every 1000 ms on the seek bar's
   * queue while the service reports playing; once playback stops the loop ends until
   * updateSeekAndControls starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getPosition();
        // -1 means the service has no position; setProgress(-1) is clamped by ProgressBar to its
        // minimum and the label shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds "audio_event" from the lower-cased type name and a suffix.
   */
  private static String analyticsEventName()
  {
    return "Audio".toLowerCase() + "_" + "event";
  }
  
  /**
   * Applies a repeat mode to the service, to the local playlist and to the icon, then stores its
   * name under REPEAT_MODE. The stored value matters because getRepeatMode reads preferences
   * first, so it outranks the playlist's own mode.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getAudioPrefs();
    if (preferences != null)
    {
      android.content.SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so the new mode is on disk before the method returns.
        editor.commit();
      }
    }
    // Menu paths pass null and so change the mode without a toast.
    if ((messageText != null) && (messageText.length() > 0)) {
      showToast(messageText);
    }
  }
  
  /**
   * Sets the shuffle mode on both the local playlist and the service's, reshuffling when it is
   * SHUFFLE, then updates the icon and stores the mode's name under PLAYLIST_MODE.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // This local shadows the field; the field is reached below as this.playlist.
    Playlist playlist;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    } else {
      playlist = null;
    }
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      // the service's copy is reshuffled unless it already holds the same tracks as ours
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!playlist.hasSameOrder(this.playlist)))) {
        playlist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getAudioPrefs();
    if (preferences != null)
    {
      android.content.SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((messageText != null) && (messageText.length() > 0)) {
      showToast(messageText);
    }
  }
  
  /**
   * SEQUENTIAL shows the plain icon in the inactive colour; SHUFFLE keeps the current drawable and
   * uses the primary colour; any other value falls back to the plain icon in the inactive colour
   * and returns early.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = indicatorColor;
        break;
      case SHUFFLE:
        color = primaryColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the primary colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = indicatorColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = primaryColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = primaryColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * From API 23 on, changing system settings needs a grant made on a system screen; on earlier
   * versions it is held from install, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if( Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    else
      return true;
  }
  
  /**
   * Looks the title view up lazily; statusText is updated even when the view cannot be found, so
   * the text still reaches the saved instance state.
   */
  private void setTrackTitle(String newTitleText)
  {
    statusText = newTitleText;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(newTitleText);
    }
  }
  
  /**
   * Builds share text as title, then an optional parenthesised list of album, artist and year,
   * then the uri when hasUri. Example: title "Song", album "A", no artist, year "1999", a uri
   * "x.mp3" gives "Song (A, 1999) x.mp3". With no title the bare uri is used; with a null item an
   * empty string is passed to the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean has_album  = (album != null) && (album.length() > 0);
        boolean has_artist = (artist != null) && (artist.length() > 0);
        boolean has_year   = (year != null) && (year.length() > 0);

        String text = item.title;
        if( has_album || has_artist || has_year ) {
          text = item.title + " (";
          if (has_album) {
            text += album;
            if (has_artist) {
              text += ", " + artist;
            }
            if (has_year) {
              text += ", " + year;
            }
          }
          else if (has_artist) {
            text += artist;
            if (has_year) {
              text += ", " + year;
            }
          }
          else if ( has_year) {
            text += year;
          }
          text += ")";
        }
        if (item.hasUri() ) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
        nowPlaying = text;
      }
      else if ((item.uri != null) && (item.uri.length() > 0)) {
        nowPlaying = item.uri;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Codes 1, 2 and 4 match RingtoneManager's ringtone, notification and alarm types; any other
   * code throws IllegalArgumentException.
   */
  private String ringtoneTypeLabel(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case 1: return getString(R.string.ringtone);
    case 2: return getString(R.string.notification_sound);
    case 4: return getString(R.string.alarm_sound);
    default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }
  
  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  private void setTotalTime(String durationText)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(durationText);
    }
  }
  
  /**
   * Checks in turn that external storage is mounted, that a playlist and a valid item exist, that
   * the item is not a live stream, and that a ringtone is only set on a phone; each failure shows
   * a long toast (duration 1). On success SetRingtoneService receives the item, the playlist
   * folder and the RingtoneManager type.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if (isStorageMounted())
    {
      AudioItem audioItem = null;
      if (playlist != null)
      {
        audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeLabel(ringtoneType) }), 1).show();
            return;
          }
          // Devices without a phone radio refuse only the ringtone type; notification and alarm
          // sounds still go ahead.
          if ((!hasTelephony()) && (ringtoneType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeLabel(ringtoneType) }), 1).show();
  }
  
  /**
   * Marks the track current in the local playlist, hands the whole playlist to the service and
   * sends a play intent carrying the index. If the service is not bound yet, the same intent binds
   * it (flag 1 is BIND_AUTO_CREATE) and the connection callback refreshes the controls; otherwise
   * they are refreshed here.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter  = (PlaylistAdapter)trackList.getAdapter();
    // The item is read through the adapter; nothing is sent when the adapter is missing or returns
    // no item.
    AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackIndex);

      startService(intent);

      // Dropping the cached view makes the next setTrackTitle look it up again.
      titleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, audioConnection, 1);
        return;
      }
      updateSeekAndControls();
    }
  }
  
  /**
   * The label is forced back to VISIBLE so stopping mid-blink cannot leave it hidden.
   */
  private void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(0);
    }
  }
  
  /**
   * Takes menu codes 1, 2, 3 and maps them to RingtoneManager types 1, 2, 4 once storage write
   * permission is held. Without it, a rationale dialog or a direct request follows, using the menu
   * code as request code so onRequestPermissionsResult can finish the job. The pending fields
   * carry the choice across that asynchronous path.
   */
  private void setAsSoundWithPermission(int ringtoneTypeAsync, final int trackIndex)
  {
    pendingRingtoneType = ringtoneTypeAsync;
    pendingTrackIndex2 = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {

          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              // The request code is the menu code, later mapped back in
              // onRequestPermissionsResult.
              ActivityCompat.requestPermissions(Audio594079.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
              break;
            // -2 is DialogInterface.BUTTON_NEGATIVE; declining drops the pending choice.
            case -2: 
            default: 
              pendingRingtoneType = -1;
              pendingTrackIndex2 = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {

          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex2 = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneTypeAsync);
      return;
    }
    // Example: alarm code 3 calls setRingtone(trackIndex, 4). Any other code does nothing but
    // still clears the pending state below.
    switch (ringtoneTypeAsync)
    {
    case 1: 
      setRingtone(trackIndex, 1);
      break;
    case 2: 
      setRingtone(trackIndex, 2);
      break;
    case 3: 
      setRingtone(trackIndex, 4);
      break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex2 = -1;
  }
  
  /**
   * Shows exactly one of play and pause. Pause is shown only when activated is true and the
   * service holds this activity's playlist; 8 is GONE, 0 is VISIBLE.
   */
  private void updatePlayPauseButtons(boolean activated)
  {
    boolean isCurrent = (activated) && (isCurrentTrackPlaying());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (isCurrent) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (isCurrent)
      {
        pauseButton.setVisibility(0);
        return;
      }
      pauseButton.setVisibility(8);
    }
  }
  
  /**
   * Fills the track info fields from the item and an optional stream stats result, then on the UI
   * thread swaps progress dialog 3 for info dialog 2. With no stats, only the title is set and the
   * stats text is empty. With stats, the title gains the stream description after a blank line,
   * and the stats text lists status, listeners, peak, maximum and bitrate, one per line. Artist,
   * album and year are emptied so onPrepareDialog hides those sections.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    // Clearing these first marks the load as finished, so a later cancel of dialog 3 finds no task
    // to cancel.
    metadataTask = null;
    selectedItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run() {
          removeDialog(3);
          String text;
          if ((result == null) || (result == LoadResult.emptyStats())) {
            trackInfoTitle = item.title;
            text = "";
          } else {
            String newLine = System.getProperty("line.separator");
            String caption;
            if (result.getDescription().length() > 0) {
              caption = item.title + newLine + newLine + result.getDescription();
            } else {
              caption = item.title;
            }
            trackInfoTitle = caption;
            // A nonzero online value selects the online label; the listener counts and bitrate are
            // formatted into the string resources.
            text = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + newLine + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + newLine + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + newLine + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
          }
          trackInfoShoutcast = text;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isUrlChanged(item.uri);
        }
      });
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which argument; a back-press
   * cancel goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the maximum age allowed.
   * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an expansion.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.action.LOAD", null, this, Audio594079_PlaylistManager.class);
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594079_playlist.json");
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Hands the manager a template playlist with this activity's id, modes and owner, then asks it
   * to expand the tracks from the resource arrays and save the result to the JSON file. Refresh
   * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void startPlaylistExpansion()
  {
    Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio594079_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio594079/playlist_27";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    // The template goes through a static setter rather than the intent, which carries only
    // resource ids, the file name and flags.
    Audio594079_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594079_track_files);
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594079_track_titles);
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594079_track_descriptions);
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594079_track_types);
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594079_playlist.json");
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position. Pending auto-play then runs only while the service is preparing or
   * paused on some other playlist. The explicit index is cleared after one attempt;
   * autoPlayPending is left set when the method returns early with no request.
   */
  private void refreshPlaylistView()
  {
    if (trackList == null) {
      return;
    }
    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio594079));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (pendingTrackIndex >= 0)
      {
        boolean hasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!hasSamePlaylist))) {
          playTrackAt(pendingTrackIndex);
        }
        pendingTrackIndex = -1;
      }
      else if (autoPlayPending)
      {
        boolean hasSamePlaylist2 = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!hasSamePlaylist2))) {
          playTrackAt(0);
        }
      }
      else
      {
        return;
      }
      autoPlayPending = false;
    }
  }
  
  /**
   * Mode 0 is MODE_PRIVATE; this file holds the shuffle and repeat modes.
   */
  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", 0);
  }
  
  /**
   * Preferences are read first. readSavedRepeatMode falls back to OFF when the key is missing, so
   * the playlist and service fallbacks are reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = readSavedRepeatMode();
    if (mode != null) {
      return mode;
    }
    if (playlist != null) {
      return playlist.repeatMode;
    }
    if (audioService != null) {
      return audioService.getRepeatMode();
    }
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Same order as getRepeatMode: a missing key yields SEQUENTIAL, so the later fallbacks apply
   * only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
    
    if (shuffleMode != null) {
      return shuffleMode;
    }
    if (playlist != null) {
      return playlist.shuffleMode;
    }
    if (audioService != null) {
      return audioService.getShuffleMode();
    }
    return Playlist.ShuffleMode.SEQUENTIAL;
  }
  
  /**
   * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode constant
   * name.
   */
  private Playlist.RepeatMode readSavedRepeatMode()
  {
    SharedPreferences audioPrefs = getAudioPrefs();
    if (audioPrefs != null) {
      return Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }
  
  /**
   * valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode constant
   * name.
   */
  private Playlist.ShuffleMode readSavedShuffleMode()
  {
    SharedPreferences audioPrefs = getAudioPrefs();
    if (audioPrefs != null) {
      return Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }
  
  /**
   * getPreferences uses a file private to this activity class; a missing "listIndex" scrolls to
   * the top.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int preferencesValue = preferences.getInt("listIndex", 0);
      if (listLayoutManager != null) {
        listLayoutManager.scrollToPosition(preferencesValue);
      }
    }
  }
  
  /**
   * Stores the first fully visible row (0 when none is fully visible, where the layout manager
   * reports -1), along with the playlist's player state and current index.
   */
  private void saveListPosition()
  {
    if (listLayoutManager != null)
    {
      int lastVisibleItemPosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisibleItemPosition == -1) {
        lastVisibleItemPosition = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", lastVisibleItemPosition);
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
   * True when the service is bound and holds a playlist isSameAs this one; the playback state is
   * not checked.
   */
  private boolean isCurrentTrackPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * A null url gives false; any other url gives true unless it equals lastFailedUrl.
   */
  private boolean isUrlChanged(String url)
  {
    return (url != null) && (!url.equals(lastFailedUrl));
  }
  
  /**
   * Used when WRITE_SETTINGS is missing: the dialog opens the system screen for this package with
   * request code 50, and onActivityResult resumes the saved choice if access was then granted.
   */
  private void requestWriteSettingsAndRingtone(int ringtoneTypeAsync, final int trackIndex)
  {
    pendingRingtoneType = ringtoneTypeAsync;
    pendingTrackIndex2 = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {

      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          // This action string is Settings.ACTION_MANAGE_WRITE_SETTINGS.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
          startActivityForResult(intent, 50);
          break;
        case -2: 
        default: 
          pendingRingtoneType = -1;
          pendingTrackIndex2 = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {

      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex2 = -1;
      }
    });
  }
  
  // brings the service's playlist in line with a freshly loaded one
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    if ((audioService != null) && (loadedPlaylist != null))
    {
      Playlist svc_playlist = audioService.getPlaylist();
      // With no playlist in the service there is nothing to match against; the loaded playlist is
      // handed over directly.
      if (svc_playlist != null)
      {
        Playlist.ensureInitialized();
        // Index matching is needed only when the service's playlist is not identical to the one
        // this activity held before the load.
        if (!svc_playlist.isIdentical(playlist))
        {
          // The service is busy with an unrelated playlist, so it is left untouched.
          if (!svc_playlist.isSameAs(loadedPlaylist)) {
            return;
          }
          // The index is trusted only while the loaded list's item there is the one the service
          // is playing. Otherwise the playing item is looked up in the loaded list, first as an
          // item and then by uri. If neither matches, the index is -1 and the loaded list's
          // current index is left unchanged.
          int trackIndex = svc_playlist.getCurrentIndex();
          if ((trackIndex == -1) || (!AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null)
            {
              trackIndex = loadedPlaylist.indexOf(currentTrack);
              if (trackIndex == -1) {
                trackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(trackIndex)) {
            loadedPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The loaded playlist takes the service's playback state so its rows show it.
        loadedPlaylist.playerState = audioService.getState();
      }
      // Handed over with startIndex reset to 0, matching the other handover sites.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  /**
   * PHONE_TYPE_NONE (0) means no phone radio; if the manager is unavailable the device is treated
   * as a phone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService("phone");
    if (tm != null) {
      return tm.getPhoneType() != 0;
    }
    return true;
  }
  
  /**
   * The toast is created once with short duration (0); later calls change its text and show it
   * again.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * -1 means "derive from the theme": the toolbar theme's text colour becomes primaryColor, and if
   * the theme attribute is absent primaryColor keeps its previous value. The inactive variant of
   * primaryColor becomes indicatorColor, and both are then applied as tint or text colour to each
   * control that exists.
   */
  private void applyToolbarTheme(int toolbarBackgroundColor)
  {
    if (toolbarBackgroundColor == -1)
    {
      int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResourceId != 0)
      {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
        toolbarBackgroundColor = primaryColor;
      }
    }
    else
    {
      primaryColor = toolbarBackgroundColor;
    }
    indicatorColor = primaryColor;
    int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResourceId != 0) {
      indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), primaryColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }
    TextView currentText = (TextView)findViewById(R.id.time_current);
    if (currentText != null)
    {
      currentText.setTextColor(primaryColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalText = (TextView)findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(primaryColor);
    }
  }
  
  /**
   * Two paths. When the service is absent or holds another playlist, the bar is disabled and the
   * time, title and buttons are reset. Otherwise the bar is enabled, sized to the track's
   * duration, positioned, given a listener and the progress loop is started. The listener is
   * installed again on every call.
   */
  private void updateSeekAndControls()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService == null) || (!isCurrentTrackPlaying()))
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // Rows are redrawn so none keeps showing a playing state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when none is shown or the placeholder is,
          // so an error message set by a broadcast survives.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String timeText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = audioService.getDuration();
          // -1 means an unknown duration, which shows as 0:00.
          timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTime(timeText);

          // Starts the once-a-second progress loop only while audio is playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

          @Override
          public final void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser)
          {
            // Only user drags seek. The label follows the thumb even when the service holds
            // another playlist, but seekTo is sent only for this playlist.
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isCurrentTrackPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  
  /**
   * Reuses the cached seek bar when set and resets both the bar and the elapsed label to zero.
   */
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * When the menu item does not exist yet, refreshAnimating records the request so
   * onCreateOptionsMenu can expand it later.
   */
  private void showRefreshAction() {
    boolean need_refresh = (refreshMenuItem == null);
    if (!need_refresh) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    refreshAnimating = need_refresh;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * The playlist goes to the manager through the static setter; the resulting PLAYLIST_SAVED
   * broadcast needs no handling here.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.action.SAVE", null, this, Audio594079_PlaylistManager.class);
    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594079_playlist.json");
    Audio594079_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Negative indices from the adapter are ignored.
   */
  @Override
  public final void onItemClick(int trackIndex)
  {
    if (trackIndex >= 0)
    {
      playTrackAt(trackIndex);
      analyticsEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  /**
   * The track index becomes every entry's item id and the group id encodes the action (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An invalid
   * index adds no entries.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int type)
  {
    if ((playlist != null) && (playlist.isValidIndex(type)))
    {
      AudioItem item = playlist.getItem(type);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item.
        menu.add(6, type, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio.
      if ((ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, type, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, type, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, type, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, type, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio594079_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isParentReachable()
  {
    return parentHelper.isParentReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 returns from the write-settings screen. If access is now granted and a choice is
   * pending, it resumes through setAsSoundWithPermission, which next checks storage permission;
   * otherwise the choice is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings()) {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex2 != -1)) {
          setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex2);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex2 = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View v)
  {
    if (v != null) {
      switch (v.getId())
      {
      case R.id.play: 
        if (audioService != null)
        {
          // The service is handed this playlist first, so play starts from its current index (0
          // without a playlist).
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause: 
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.stop: 
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Previous and next go through the service only when it holds this playlist; otherwise they
      // move the local current index and redraw the list without starting playback.
      case R.id.prev: 
        if (isCurrentTrackPlaying())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        break;
      case R.id.next: 
        if (isCurrentTrackPlaying())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        break;
      // A two-state toggle between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      case R.id.indicator_shuffle: 
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      case R.id.indicator_repeat: 
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
        break;
      }
    }
  }
  
  /**
   * The item id is the track index set in onCreateContextMenu and the group id picks the action.
   * Handled groups return true; unknown groups and an id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int type = item.getItemId();
    if (type != -1)
    {
      switch (item.getGroupId())
      {
      case 6: // track info
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(type);
          if (audioItem != null)
          {
            selectedItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 1: // set as ringtone
        if (ringtoneEnabled)
        {
          // Write-settings access is asked for first; storage permission follows inside
          // setAsSoundWithPermission.
          if (canWriteSettings()) {
            setAsSoundWithPermission(1, type);
          } else {
            requestWriteSettingsAndRingtone(1, type);
          }
        }
        break;
      case 2: // set as notification sound
        if (notificationEnabled)
        {
          if (canWriteSettings()) {
            setAsSoundWithPermission(2, type);
          } else {
            requestWriteSettingsAndRingtone(2, type);
          }
        }
        break;
      case 3: // set as alarm sound
        if (alarmEnabled)
        {
          if (canWriteSettings()) {
            setAsSoundWithPermission(3, type);
          } else {
            requestWriteSettingsAndRingtone(3, type);
          }
        }
        break;
      case 4: // share
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem selectedTrack = playlist.getItem(type);
            if (selectedTrack != null)
            {
              // Per-track share text; an empty result falls back to the app's name in the
              // listening_to format.
              String postText = buildNowPlayingText(selectedTrack);
              if (postText.length() == 0) {
                postText = getString(R.string.listening_to, new Object[] { AppInfo.getName(this, accentColor) });
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", postText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Builds a play intent for this track and wraps it in a PendingIntent that the cache service
      // is given with autoplay set, so playback can start after the download. The intent also
      // carries a PendingIntent for loading the saved playlist file. A bound cache service gets it
      // directly; otherwise a DOWNLOAD intent starts the service.
      case 11: // download and play
        if (playlist != null)
        {
          AudioItem selectedTrack = playlist.getItem(type);
          if ((selectedTrack != null) && (selectedTrack.isDownloadable()) && (!selectedTrack.type.isLiveStream()))
          {
            // Each PendingIntent gets its own request code from IdGenerator, so pending intents
            // that differ only in extras stay distinct instead of replacing one another.
            int downloadId = IdGenerator.next();
            Playlist managedPlaylist = playlist;

            String trackName = selectedTrack.title;
            Intent playIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", type);
            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            if (managedPlaylist != null) {
              playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", managedPlaylist.id);
            }

            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio594079_PlaylistManager.getActionPrefix());
            if ((trackName != null) && (!trackName.isEmpty())) {
              playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", trackName);
            }
            Intent loadIntent = Audio594079_PlaylistManager.createLoadIntent(this, "Audio594079_playlist.json");
            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent actionIntent = PendingIntent.getService(this, downloadId, playIntent, 0);
            if (actionIntent != null)
            {
              if (cacheService != null)
              {
                cacheService.download(selectedTrack.uri, false, true, actionIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
              }
              Intent queueIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              queueIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", selectedTrack.uri);
              queueIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
              queueIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", actionIntent);
              startService(queueIntent);
              analyticsEventName();
              getActivityTitleForAnalytics();
              break;
            }
            // Reached only when PendingIntent.getService returned null.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
        break;
      // Same download without autoplay, through the bound cache service when available, or a
      // DOWNLOAD intent with AUTOPLAY false otherwise.
      case 12: // download
        if (playlist != null)
        {
          AudioItem selectedTrack = playlist.getItem(type);
          if ((selectedTrack != null) && (selectedTrack.isDownloadable()) && (!selectedTrack.type.isLiveStream()))
          {
            Intent queueIntent = null;
            if (cacheService == null)
            {
              queueIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              queueIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", selectedTrack.uri);
              queueIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
            }
            else
            {
              cacheService.downloadSimple(selectedTrack.uri);
            }
            if (queueIntent != null) {
              startService(queueIntent);
            }
          }
        }
        break;
      // Cancelling needs a bound cache service; without one the request is dropped.
      case 13: // cancel download
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem selectedTrack = playlist.getItem(type);
          if (selectedTrack != null) {
            cacheService.cancelDownload(selectedTrack.uri);
          }
        }
        break;
      // Groups 14 and 15 both start the row's track.
      case 14: // play
      case 15: 
        playTrackAt(type);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the row is the current track of the playlist the service
      // holds.
      case 16: // pause
        if ((audioService != null) && (playlist != null))
        {
          boolean hasSamePlaylist = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(type));
          if (hasSamePlaylist)
          {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;
      case 17: // stop
        if ((audioService != null) && (playlist != null))
        {
          boolean hasSamePlaylist = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(type));
          if (hasSamePlaylist)
          {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;
      // For the current track it seeks to 0 and resets the cached progress; for any other row only
      // the cached progress is reset, and only when the cache service is bound. The list is
      // redrawn when either happened.
      case 18: // rewind
        if ((audioService != null) && (playlist != null))
        {
          boolean changed = false;
          boolean hasSamePlaylist = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(type));
          if (hasSamePlaylist)
          {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(type), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.updateProgress(playlist.getUri(type), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the track's cached file, directly through the bound cache service or through a
      // DELETE intent otherwise.
      case 19: // delete cached file
        if (playlist != null)
        {
          AudioItem selectedTrack = playlist.getItem(type);
          if (selectedTrack != null)
          {
            if (cacheService == null)
            {
              Intent queueIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              queueIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", selectedTrack.uri);
              startService(queueIntent);
            }
            else
            {
              cacheService.deleteCache(selectedTrack.uri);
            }
          }
        }
        break;
      default: 
        return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Builds the controls and the list, restores saved state, then obtains a playlist. If the
   * manager is idle, an expandable playlist is requested from it and a plain one is built from
   * resource arrays at once. If the manager is busy, its broadcast delivers the result. Volume
   * keys, ads and toolbar colours are set up last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio594079_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(8);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton buttonView = (ImageButton)findViewById(R.id.prev);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    buttonView = (ImageButton)findViewById(R.id.next);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    buttonView = (ImageButton)findViewById(R.id.indicator_repeat);
    if (buttonView != null) {
      buttonView.setOnClickListener(this);
    }
    trackList = ((RecyclerView)findViewById(R.id.recycler));
    // Tells RecyclerView that adapter changes do not alter its own size.
    trackList.setHasFixedSize(true);
    listLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(listLayoutManager);
    if (accentColor == -1) {
      accentColor = AppInfo.getNameResId(this);
    }
    boolean restored = false;
    if (savedInstanceState != null)
    {
      // A restore counts as track-info related when the info dialog was up or a metadata load was
      // pending.
      restored = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restored;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      selectedItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (selectedItem != null) {
        restored = true;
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
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // A track index requested by the launching intent, played once the service and playlist are
      // ready.
      pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is idle an expandable playlist is loaded from the file, with a maximum age
    // of 0 after a track-info restore and 86400000 ms (24 hours) otherwise; a plain playlist is
    // built from the resource arrays and shown right away.
    if (!Audio594079_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio594079_track_types, R.array.Audio594079_track_files);
      if (playlistExpandable)
      {
        needsRefresh = true;
        requestPlaylistLoad((showingTrackInfo) || (restored) ? 0L : 86400000L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio594079/playlist_27";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio594079_track_files, R.array.Audio594079_track_titles, R.array.Audio594079_track_descriptions, R.array.Audio594079_track_types);
        resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already busy, so its broadcast supplies the playlist; only the refresh
      // state is set up here, and progress is shown if it is expanding.
      if (savedInstanceState == null)
      {
        boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio594079_track_types, R.array.Audio594079_track_files);
        playlistExpandable = playlistIsExpandable;
        needsRefresh = playlistIsExpandable;
      }
      if (Audio594079_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Colours come from the theme until onToolbarSwatchReady supplies real ones.
    applyToolbarTheme(-1);
  }
  
  /**
   * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog.
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the metadata task and removes
   * the dialog, so the next showDialog(3) builds it afresh.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this); progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            selectedItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * The share item is shown as an action or removed; the refresh item is kept only when
   * needsRefresh, and a progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (!needsRefresh)
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    else
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        showRefreshAction();
      }
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * The metadata task is cancelled and references are dropped before the superclass tears down.
   */
  @Override
  public void onDestroy()
  {
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    selectedItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Each case sets changed; the item counts as handled when changed is true or the superclass
   * handles it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    boolean changed;
    switch (id)
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      changed = true;
      break;
    case R.id.refresh: 
      saveListPosition();
      startPlaylistExpansion();
      analyticsEventName();
      getActivityTitleForAnalytics();
      changed = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        changed = true;
      }
      else
      {
        changed = false;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        changed = true;
      }
      else
      {
        changed = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        changed = true;
      }
      else
      {
        changed = false;
      }
      break;
    // Prefers the service's now-playing text plus the current uri; without a service track it uses
    // the local current item, and with nothing it falls back to the app name.
    case R.id.share:
    {
      String postText = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String currentTitle = audioService.getNowPlayingText();
        if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
          postText = getString(R.string.listening_to, new Object[] { currentTitle });
        }
        AudioItem currentTrack = audioService.getCurrentItem();
        if ((currentTrack != null) && (currentTrack.hasUri()))
        {
          if (postText.length() > 0) {
            postText = postText + " ";
          }
          postText = postText + currentTrack.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        postText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (postText.length() == 0) {
        postText = getString(R.string.listening_to, new Object[] { AppInfo.getName(this, accentColor) });
      }
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", postText);
      startActivity(intent);
      changed = true;
      break;
    }
    // Both shuffle entries leave changed false, so the superclass also sees the selection.
    case R.id.shuffle_mode_off: 
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      changed = false;
      break;
    case R.id.shuffle_mode_on: 
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      changed = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      changed = true;
      break;
    default:
      changed = false;
      break;
    }
    if ((changed) || (super.onOptionsItemSelected(item))) {
      return true;
    }
    return false;
  }
  
  /**
   * The list position is saved on every pause so restoreListPosition can return to it.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
  
  /**
   * Dialog 2 is filled from the trackInfo fields: each section's heading, divider and text are
   * shown when its value is non-empty and set to GONE otherwise. Dialog 3 starts the metadata load
   * for selectedItem.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so scrollTo runs after the dialog has been laid out and the text has a
              // height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = selectedItem;
      if (item != null)
      {
        // Live streams are queried for stats unless the uri equals lastFailedUrl, in which case
        // empty stats are shown at once.
        if (item.type.isLiveStream())
        {
          if (isUrlChanged(item.uri))
          {
            selectedItem = item;
            MetadataTask.LoadCallback handler = new Audio594079$16(this, item);
            MetadataTask task = new MetadataTask(handler);
            metadataTask = task;
            task.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, LoadResult.emptyStats());
          }
          return;
        }
        selectedItem = item;
        TrackInfoCallback fileCallback = new Audio594079$17(this, item);
        // Assets are opened by path, prefixed with the playlist folder when it is non-empty;
        // example: folder "audio" and uri "a.mp3" open "audio/a.mp3". Other items are read by
        // their uri.
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(fileCallback);
          metadataTask = task;
          try
          {
            String assetPath = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String filePath = (folder != null) && (!"".equals(folder)) ? folder + "/" + assetPath : assetPath;
            AssetFileDescriptor assetFD = getAssets().openFd(filePath);
            task.execute(new AssetFileDescriptor[] { assetFD });
          }
          catch (IOException e)
          {
            e.printStackTrace();
            metadataTask = null;
            selectedItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Audio594079$18(this, item));
            }
          }
        }
        else
        {
          FileMetadataTask task = new FileMetadataTask(fileCallback);
          metadataTask = task;
          task.execute(new String[] { item.uri });
        }
      }
      else if (uiHandler != null)
      {
        uiHandler.post(new Audio594079$19(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries matching the effective shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatModeSelection = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          repeatModeSelection = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatModeSelection = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem menuItem = repeatSubMenu.findItem(repeatModeSelection);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request code is the menu code from setAsSoundWithPermission; results 1, 2, 3 map to types
   * 1, 2, 4. A value of 0 is PERMISSION_GRANTED, and the empty-array check covers an interrupted
   * request. The pending choice is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(pendingTrackIndex2, 1);
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(pendingTrackIndex2, 2);
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtone(pendingTrackIndex2, 4);
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRingtoneType = -1;
    pendingTrackIndex2 = -1;
  }
  
  /**
   * For expandable playlists: an EXPANDED status starts a new expansion and a SAVED one reloads
   * from the file with a 24-hour maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio594079_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpansion();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Keys match the ones read in onCreate; the dialog's scroll offset is taken from the live view
   * while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (selectedItem != null) {
      outState.putParcelable("GettingTrackInfo", selectedItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds to the service once (flag 1 is BIND_AUTO_CREATE) and registers the three receivers on
   * the in-process LocalBroadcastManager, then syncs the controls with whatever state is known.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, 1);
    }
    if (audioReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    updateSeekAndControls();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds, unregisters the receivers, and drops the cached views so onStart looks
   * them up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio594079_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToFile();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }
  
  /**
   * A toolbar colour of -1 leaves the controls' background unchanged; the text colour always goes
   * to applyToolbarTheme, where -1 again means theme-derived.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Acts only while the service holds this activity's playlist. STATE_CHANGED carries a
   * PlaybackState name that picks the UI update; the other actions update the position, the title
   * or the error text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isCurrentTrackPlaying()) {
        if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
          intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
          // valueOf throws IllegalArgumentException if the extra is not a PlaybackState name, and
          // NullPointerException if it is missing.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state)
          {
          case Preparing: 
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped track blanks the title unless the placeholder is already shown.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekAndControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.stop();
            }
            break;
          default:
            break;
          }
          // Rows are redrawn after every state change so the playing row's marker follows.
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action))
          {
            if (seekBar != null)
            {
              int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
          }
          else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
            String nowPlayingText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
            // Empty text shows the placeholder; non-empty text is replaced by "" while the service
            // is stopped and the title is not the placeholder.
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
              if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                nowPlayingText = "";
              }
            } else {
              nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
            return;
          }
          // TRACK_CHANGED and any unlisted action return here; only ERROR goes on to show its
          // message.
          if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action) || (!"com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action))) {
            return;
          }
          String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Background pass that brings AudioCacheService entries in line with the playlist and playback
   * state; activity must be set before execute because doInBackground reads it without a null
   * check. It returns whether any entry changed so onPostExecute can redraw.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio594079 activity;
    
    @Override
    protected final Object doInBackground(Object[] noparams)
    {
      boolean changed = false;
      Playlist playlist3 = activity.playlist;
      if ((playlist3 != null) && (activity.cacheService != null))
      {
        boolean allowedOnMobile = CacheSettings.isCacheEnabled();
        boolean autoDownload    = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String location = audioItem.uri;
              boolean sameAsCurrent = AudioItem.areSame(audioItem, currentItem);
              if (activity.cacheService.isItemCached(location))
              {
                CacheItem item = activity.cacheService.getCacheItem(location);
                boolean keepOffline = false;
                // A pinned entry stays pinned only while caching is enabled and its cached file
                // still exists; otherwise it is unpinned.
                if (item.pinned)
                {
                  keepOffline = allowedOnMobile && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                  if (!keepOffline)
                  {
                    activity.cacheService.setItemFlag(location, false);
                    changed = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  keepOffline = allowedOnMobile && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                  if (keepOffline) {
                    activity.cacheService.setItemFlag(location, true);
                  } else {
                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // With auto-download enabled, queued entries for downloadable non-live items are
                // downloaded.
                if ((autoDownload) && (item.state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                  {
                    activity.cacheService.downloadSimple(audioItem.uri);
                  }
                }
                else if (((item.state == CacheItem.CacheState.PLAYING) || (item.state == CacheItem.CacheState.STREAMING)) && ((!isCurrent) || (!sameAsCurrent)))
                {
                  activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isCurrent)
              {
                // The service's current item gets STREAMING or PLAYING while playing, or PAUSED
                // while paused.
                if (sameAsCurrent)
                {
                  if (activity.audioService.isPlaying())
                  {
                    CacheItem.CacheState itemState;
                    if (activity.audioService.isStreaming()) {
                      itemState = CacheItem.CacheState.STREAMING;
                    } else {
                      itemState = CacheItem.CacheState.PLAYING;
                    }
                    activity.cacheService.setItemStatus(location, itemState);
                    changed = true;
                  }
                  else if (activity.audioService.isPaused())
                  {
                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // With no audio service only pin and download state are reconciled; playback states are
          // left as they are.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String location = audioItem.uri;
              if (activity.cacheService.isItemCached(location))
              {
                CacheItem item = activity.cacheService.getCacheItem(location);
                boolean keepOffline = false;
                if (item.pinned)
                {
                  keepOffline = allowedOnMobile && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                  if (!keepOffline)
                  {
                    activity.cacheService.setItemFlag(location, false);
                    changed = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  keepOffline = allowedOnMobile && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(item.fileName)).exists();
                  if (keepOffline) {
                    activity.cacheService.setItemFlag(location, true);
                  } else {
                    activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService svc = activity.cacheService;
      }
      return Boolean.valueOf(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * The list is redrawn only for an uncancelled pass that changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed.booleanValue()) && (activity.trackList != null)) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, final Intent intent)
    {
      String action = intent.getAction();
      Playlist loadedPlaylist;
      // the new playlist goes to the service only if it holds none or the current one
      boolean useForService = true;
      if ("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Example: the service holds another list A while the activity shows B, so useForService
        // is false and the service keeps A. With no service it is false as well.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          useForService = false;
        }
        // The effective modes are read before the field changes and copied onto the new playlist,
        // so the user's choice survives a reload.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        loadedPlaylist = Audio594079_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The freshly loaded playlist is written back to the file.
          savePlaylistToFile();
          if (useForService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekAndControls();
          if ((audioService != null) && (isCurrentTrackPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (blinker != null) {
              blinker.stop();
            }
          }
        }
      }
      else if ("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist is usable, so the tracks are expanded from the resource arrays.
        startPlaylistExpansion();
      }
      else if ("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          useForService = false;
        }
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        loadedPlaylist = Audio594079_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (useForService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Progress is hidden even when the manager supplied no playlist.
        hideRefreshAction();
      }
      else if (!"com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Only an ERROR_EXPANDING status is acted on, by hiding the refresh progress.
        if ("com.bravenix.kenangan.indonesia.ngono.Audio594079.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String stringExtra = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
          if (stringExtra != null)
          {
            PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
            switch (status)
            {
            case ERROR_EXPANDING: 
              hideRefreshAction();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
