/*
 * Drives an audio-player screen. It gets a playlist either built from string-array resources or
 * loaded, expanded and saved as JSON by a playlist-manager service, lists it in a RecyclerView,
 * and steers a bound AudioService with play, pause, stop, next and previous intents. Local
 * broadcast receivers, attached in onStart and removed in onStop, feed playback state, position,
 * titles and playlist-manager results back into the controls and the playlist. Shuffle and repeat
 * modes live in shared preferences and override playlist or service values. Long-press entries set
 * sounds after permission checks, share text, show fetched track details in a dialog, or drive the
 * cache service.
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
 * The activity is the click listener for every control button wired in onCreate. It is also the
 * item-click and context-menu listener, passed three times to the PlaylistAdapter in
 * refreshPlaylistView, so taps and long-presses on rows arrive at onItemClick and
 * onCreateContextMenu here.
 */
public class Audio593773 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet known; onCreate replaces it with AppInfo.getNameResId. Both share paths
     * fall back to the listening_to text with the app name looked up from this value when no track
     * text is available.
     */
    int stationId = -1;

    /**
     * These values are menu group ids: onCreateContextMenu adds each entry with its group id and
     * the track index as item id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm values also serve as runtime-permission request codes, which is how
     * onRequestPermissionsResult knows which sound type to set.
     */
    private static final int CONTEXTMENU_RINGTONE  = 1;
    private static final int CONTEXTMENU_NOTIFICATION = 2;
    private static final int CONTEXTMENU_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACK_INFO = 6;
    /**
     * The download, cancel, play, pause, stop, reset and delete groups are handled in
     * onContextItemSelected whenever a menu carries them. onCreateContextMenu itself adds only the
     * track info, ringtone, notification, alarm and share entries.
     */
    private static final int CONTEXTMENU_DOWNLOAD_THEN_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_PLAY_RADIO = 14;
    private static final int CONTEXTMENU_PLAY_PODCAST = 15;
    private static final int CONTEXTMENU_PAUSE_RADIO = 16;
    private static final int CONTEXTMENU_STOP_RADIO = 17;
    private static final int CONTEXTMENU_RESET_PROGRESS = 18;
    private static final int CONTEXTMENU_DELETE = 19;

    /**
     * The pending sound action and its track index, kept while a rationale dialog, a system
     * permission request or the write-settings screen is open, since those answer asynchronously.
     * -1 in either means nothing is pending, and each outcome path resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    private static final String EVENT_TYPE_AUDIO = "Audio";

    /**
     * Managed-dialog ids for showDialog and removeDialog. The progress dialog is shown first and
     * its onPrepareDialog starts the metadata fetch, whose result replaces it with the track-info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved across recreation and compared with the no_track string to decide whether service text
     * may overwrite the title.
     */
    private String statusText;
    // If non-null, this is the TextView used to display the title of the
    // currently-playing track. We cache it for efficiency.
    private TextView titleView;

    /**
     * True when Playlist.isExpandable says the resource tracks must be expanded by the playlist
     * manager. It makes onRestart reload or re-expand and onStop save the playlist, and it is
     * saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played the next time the playlist and the service are both available
     * and the service state allows it. The flag is then cleared so it fires only once.
     */
    private boolean autoPlayPending;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts the spinner when it sees this flag, and instance state carries it
     * across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh entry; onCreateOptionsMenu removes the entry when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose expanded action view acts as the spinner. It is null until
     * onCreateOptionsMenu runs, or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;

    // If non-null, this is the TextView used to display the elapsed time of
    // the currently-playing track (minutes:seconds). We cache it for efficiency.
    private TextView currentTimeView;
    // If non-null, this is the TextView used to display the total time of
    // the currently-playing track (minutes:seconds). We cache it for efficiency.
    private TextView totalTimeView;
    // If non-null, this is the SeekBar used to show the progress of the
    // currently-playing track. We cache it for efficiency.
    private SeekBar seekBar;
    /**
     * Last toolbar swatch colour, applied as the background of the music-controls bar.
     */
    private int toolbarColor;

    // Info about current track when dialog is visible
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog, so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. applyTrackInfo or the file and asset metadata callback
     * fill them, and onPrepareDialog hides each section whose text is null or empty. All of them
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Found lazily by id; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Tints for enabled and disabled icons. Both start equal, and applyToolbarColor replaces them
     * from the toolbar swatch or the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * The playlist this screen shows. After adoption it can be the very object the audio service
     * plays, so changes to its index or modes then reach the service too.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private Playlist.PlaylistLoader playlistLoader;

    /**
     * Set from the binder when the connection comes up and cleared in onDestroy. Each use checks
     * for null, because it stays null until binding completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as onStart calls bindService, and it stops a second onStart from binding again
     * before onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean serviceStartRequested = false;
    /**
     * Feature switches consulted when the context menu is built and again when one of its entries
     * is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action is shown; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink timer applies to the elapsed-time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the service's
     * playlist with the activity's, and performs any pending auto-play; the service reference is
     * checked for null before use.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called when the connection with the audio service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service playing this playlist should show a steady elapsed time, so any
            // blinking is switched off.
            if (audioService != null  && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    stopBlinking();
            }

            // Adopt the AudioService playlist as our own, if they match.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by the activity's, so the
                // service starts from this screen's tracks at index 0 without resuming.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The audio service has no playlist. Update the
                    // audio service to match the activity.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (!playlist.isSameAs(servicePlaylist) )
                {
                    // We are not playing this playlist, there is nothing more to do
                }
                else
                {
                    // The two playlists match; use the service playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the service's playlist object as well. Without
                    // this the list would keep drawing the activity's former copy while the
                    // service advances its own.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // canAutoPlay allows a requested track only when the service is stopped, or paused
                // on a different playlist. Example: paused on another playlist with autoPlayTrack
                // 3, track 3 plays. Paused on this same playlist, nothing starts, but the request
                // is still cleared.
                boolean matching = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matching);
                // autoPlayTrack, taken from the launching intent, takes precedence over
                // autoPlayPending. Both are cleared whether or not playback started, so a later
                // reconnect does not replay them.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Turn off the variable that would cause another track to play
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    // Turn off the variable that would cause another track to play
                    autoPlayPending = false;
                }

            }
            // Indicators are redrawn from the resolved modes now that the service can also supply
            // them.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service instance and its bound flag, set by cacheConnection. Code that needs the
     * service checks for null and otherwise sends intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Called when the connection with the cache service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get the service instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before mergeAndDelete is given the
            // activity-specific file, so that call runs with the shared cache already chosen.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio593773_cache.dat");
        }

        // Called when the connection with the cache service is lost
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // The loader reference is dropped together with the binding.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * True only when the service exists and plays a playlist that isSameAs this screen's.
     * Receivers, the seek bar, prev/next and the play/pause buttons use it to ignore playback of
     * any other playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event": the lower-cased event type plus a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper, passing the "material" style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio593773_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_TYPE_AUDIO;
    }


    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file and defaults to OFF when the key was
     * never written, so it returns null only when no preferences object is available. A stored
     * string that is not an enum name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Checks the saved preference first, then the activity playlist, then the service, then uses
     * OFF. Because getSavedRepeatMode already defaults to OFF, the later fallbacks are reached
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same pattern as the repeat mode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Resolution order is preference, activity playlist, service, then SEQUENTIAL; the fallbacks
     * matter only when there is no preferences object.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for ringtones; each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * it answers through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (null != playlist)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (null != item)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Devices with no phone radio cannot take a ringtone, but notification and
                        // alarm sounds still go through.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Callers pass
     * only those three; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int resId;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * A null TelephonyManager counts as having telephony; only a phone type of NONE returns false.
     * The context menu and setAsSound use this to hide or refuse ringtone setting.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. When no menu item exists yet,
     * the request is parked in refreshInProgress and replayed by onCreateOptionsMenu, which calls
     * back here once the item exists.
     */
    private void startRefreshAnimation()
    {
        // Show the progress spinner in the action bar
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Collapses the spinner if the item exists and always clears the parked request, so a later
     * menu creation does not restart it.
     */
    private void stopRefreshAnimation()
    {
        // Stop the progress spinner
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Uses the activity's private preferences, a different file from getPrefs, and scrolls to the
     * row saveListIndex stored, or row 0 when none was stored.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row; when no row is fully visible, RecyclerView returns
     * NO_POSITION and row 0 is stored. The player state and current track index are written
     * alongside, and commit writes synchronously before the method returns.
     */
    private void saveListIndex()
    {
        if (this.layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True when the stream address differs from the last one whose metadata query failed. Example:
     * after stream s failed, lastBadHtml is s, so isNewBadHtml(s) is false and the info dialog
     * shows title-only data without querying s again.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty path. The path is mapped through getCachedPath,
     * and the resulting file must exist on disk.
     */
    private boolean isCachedFile(String path)
    {
        return cacheService != null && path != null && path.length() > 0 &&
               new File(cacheService.getCachedPath(path)).exists();
    }

    private void stopBlinking()
    {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Nothing happens until the elapsed-time view has been looked up; the label is forced visible
     * as blinking starts.
     */
    private void startBlinking()
    {
        if (blinker == null || currentTimeView == null)
            return;

        blinker.start();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Address of the last live stream whose metadata query returned nothing. It is volatile so
     * that a value written in the metadata callback is seen by whichever thread reads it next, and
     * it survives recreation through the "LastBad7Html" instance-state key.
     */
    volatile String lastBadHtml;
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();
    private static boolean loggingEnabled = true;
    /**
     * Builds the share text: the title with any album, artist and year in parentheses, then the
     * address when the item has one; with no title, just the address. Example: title Song, no
     * album, artist Band, year 1999 and address song.mp3 give "Song (Band, 1999) song.mp3". The
     * result is always wrapped in the listening_to format string, even when it is empty.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String status = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Add album, artist and year
                if (showAlbum || showArtist || showYear)
                {
                    title += " (";
                    if (showAlbum)
                    {
                        title += album;
                        if (showArtist)
                        {
                            title += ", " + artist;
                        }
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showArtist)
                    {
                        title += artist;
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Add URI
                if (audioItem.hasUri())
                {
                    if (title.length() > 0)
                        status += title + " ";
                    else
                        status += title;
                    status += audioItem.uri;
                }
                else
                {
                    status += title;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    status = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. If it is not granted, the
     * method either explains in a confirm dialog and then requests it, or requests it directly,
     * using the context-menu type as request code so onRequestPermissionsResult can finish the
     * job. If it is granted, the sound is set at once and the pending state is cleared.
     */
    private void setAudioWithPermission(final int type, final int index)
    {
        permissionRequestType = type;
        permissionTrackIndex = index;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
                                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE) )
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which holds the
                                        // type stored when setAudioWithPermission began.
                                        ActivityCompat.requestPermissions(Audio593773.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale abandons the
                                        // action, so no later result can act on an old index.
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        } );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Only the three sound groups do anything here; other types fall through and just
            // clear the pending state.
            switch (type)
            {
                case CONTEXTMENU_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXTMENU_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXTMENU_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }

    }

    /**
     * Before Android M, apps need no special grant to change system settings, so this returns true
     * there; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
               Settings.System.canWrite(this) :
               true;
    }

    /**
     * Request code for the system write-settings screen, distinct from the 1 to 3 permission
     * request codes so onActivityResult can recognise it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Explains the need in a confirm dialog. OK opens the system screen that manages this
     * package's write-settings grant, and onActivityResult picks up the answer; declining or
     * cancelling abandons the pending action.
     */
    private void requestWriteSettingsAndSet(final int type, final int trackIndex)
    {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open directly on this
                                // app's entry.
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
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                } );
    }

    /**
     * The settings screen's resultCode is ignored and canWriteSettings is asked again. With the
     * grant, the pending action re-enters setAudioWithPermission, which may still need the storage
     * permission before the sound is set; without it, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                    setAudioWithPermission(permissionRequestType, permissionTrackIndex);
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
     * An empty grantResults array, which a cancelled request can deliver, sets nothing. Codes
     * other than the three sound types go to the superclass. Pending state is cleared in every
     * case, since this is the last step of the permission flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXTMENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXTMENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXTMENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with a maximum age in
     * milliseconds; onCreate and onRestart pass 86400000, which is 24 hours. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.action.LOAD", null,
                this, Audio593773_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593773_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With no statistics (null, or the object emptyStats returns, compared by reference), only the
     * title is shown. Otherwise a non-empty stream description is appended to the title after a
     * blank line, and an online/offline line plus listener, peak, maximum and bitrate lines form
     * the statistics section. Artist, album and year are always blanked for streams, and the
     * description comes from the item.
     */
    private void applyTrackInfo(AudioItem audioItem, LoadResult stats)
    {
        if (stats == null || stats == LoadResult.emptyStats())
        {
            trackInfoTitle        = audioItem.title;
            trackInfoShoutcast    = "";
        }
        else
        {
            // Collect info to display
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle        = stats.getDescription().length() > 0  ? audioItem.title + lineSep + lineSep +  stats.getDescription() : audioItem.title;

            String statusString = stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = statusString + lineSep +
                                 getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep +
                                 getString(R.string.metadata_peak_listeners, stats.peakListeners)  + lineSep +
                                 getString(R.string.metadata_max_listeners, stats.maxListeners)  + lineSep +
                                 getString(R.string.metadata_bitrate, stats.bitrate) ;
        }
        trackInfoArtist       = "";
        trackInfoAlbum        = "";
        trackInfoYear         = "";
        trackInfoDescription  = audioItem.description;
    }

    // Process track info obtained by a background task.
    private void showTrackInfo(final AudioItem audioItem, final LoadResult stats)
    {
        // trackInfoTask and trackInfoItem are cleared first, so the progress dialog's cancel
        // listener and onDestroy no longer see a running fetch. Posting to the handler runs the
        // dialog swap on the UI thread, whatever thread delivered the result, and after the
        // current dialog preparation has returned.
        trackInfoTask = null;
        trackInfoItem = null;

        // Show the results in a dialog box, after we dismiss the progress dialog
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    applyTrackInfo(audioItem, stats);
                    // A freshly fetched result starts at the top; only a restored dialog reuses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the button with the active colour and keeps its drawable. SEQUENTIAL
     * and any other value restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist and separately to the service's playlist,
     * shuffling each when SHUFFLE is chosen. It then updates the button, saves the choice under
     * PLAYLIST_MODE and shows the optional toast. The service playlist is shuffled only when
     * hasSameOrder reports it differs from the already shuffled activity playlist, or when there
     * is no activity playlist. Choosing SEQUENTIAL changes only the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist unless it is equivalent
                // to the activity playlist.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save the current playlist mode so it can be restored later
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF, ALL_TRACKS and unknown values use the plain
     * repeat icon. Only ONE_TRACK and ALL_TRACKS get the active tint, so OFF and ALL_TRACKS differ
     * in colour alone.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to the activity playlist by field,
     * then updates the indicator. It saves the mode under REPEAT_MODE so resolveRepeatMode returns
     * it later, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the current repeat mode so it can be restored later
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * The pause button shows only when playback is requested and the service is playing this
     * screen's playlist; otherwise the play button shows. Exactly one of the two is visible, and
     * each is looked up by id the first time it is needed.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each start refreshes the player type and binds the audio service unless a bind is already
     * done or under way. It also attaches the three local receivers if they are not attached, and
     * draws the controls. Before the service connects, refreshPlaybackUi finds no service and
     * shows the disabled no-track state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            // The START action and a player type of 0 travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach a receiver for audio service messages
        if (audioReceiver == null)
        {
            IntentFilter filter;

            // Audio-service broadcasts for state, now-playing text, position, track change and
            // errors, all handled by AudioServiceReceiver.
            filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers are registered through LocalBroadcastManager, so only broadcasts sent
            // inside this app's process reach them.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            // Results from SetRingtoneService.
            filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter;

            // Playlist-manager outcomes: loaded, not loaded, saved, expanded and error.
            filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause, so restoreListIndex can return to it the
        // next time the list is refreshed.
        super.onPause();

        saveListIndex();
        retainingConfig = false;
    }

    /**
     * Runs only when coming back from the stopped state. For expandable playlists, the ad is
     * refreshed and the manager's status decides what happens: EXPANDED re-expands from resources,
     * SAVED reloads the saved file with a 24-hour maximum age, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio593773_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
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

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds the audio service, detaches the receivers and stops the
     * spinner. Clearing serviceStartRequested and nulling each receiver lets the next onStart bind
     * and register afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist so it can be reloaded if the activity is re-created.
        if (playlistExpandable)
        {
            if (!Audio593773_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound)
        {
            // Unbinding does not trigger onServiceDisconnected, so serviceBound is cleared here by
            // hand.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Detach the receivers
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

        // These views won't be valid when the activity is restarted
        titleView = null;
        seekBar = null;

        // Turn off spinner
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch, forgets its item and drops the service reference before
     * the activity goes away; the binding itself was released in onStop.
     */
    @Override
    public void onDestroy()
    {
        // Cancel the track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Both time setters look up their view on first use and keep it. If the layout lacks the view,
     * the text is silently dropped.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Moves the seek bar back to the start and shows 0:00; used when the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Each tick of the timer flips the elapsed-time label between visible and invisible, and
     * blinkVisible holds what the next tick applies. startBlinking and stopBlinking control the
     * timer.
     */
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable()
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
                    }
            );

    /**
     * Polls the service once a second while it plays; a position of -1 means none, and the label
     * then shows 0:00. The runnable reposts itself on the seek bar only while isPlaying holds, so
     * polling ends by itself when playback pauses or stops, and refreshPlaybackUi restarts it.
     */
    private Runnable seekRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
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
                if (audioService.isPlaying())
                {
                    // Set it again, to get the next time
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Loads the banner into the content ad layout once the deferred ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Hand the activity playlist to the audio service, carrying over the
    // current index and playback state from the service playlist if they match.
    private void adoptPlaylist(Playlist playlist)
    {
        // Without a service or a playlist there is nothing to hand over. When the service has no
        // playlist, the new one is given to it directly, with no index sync.
        if (audioService == null || playlist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.ensureInitialized();

            // isIdentical is checked against the field this.playlist, which is also the argument
            // at both call sites, and isSameAs against the parameter. A service playlist that is
            // neither makes the method return before the handover, so the service keeps playing
            // its own list.
            if (!servicePlaylist.isIdentical(this.playlist))
            {
                if (!servicePlaylist.isSameAs(playlist))
                    return;

                // Look at the current index in the service playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service index is tried against the new playlist first. Example: the service
                // plays item b at index 2, but the reloaded list has a new entry before it, so
                // index 2 now holds another item; b is then looked up by equality and then by
                // address, giving 3.
                if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
                {
                    // The service may be playing a different item than its playlist index says
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        index = playlist.indexOf(currentTrack);
                        if (index == -1)
                            index = playlist.indexOfUri(currentTrack.uri);
                    }
                    else
                        index = -1;
                }

                // An index that was not found stays -1, and the playlist's current index is left
                // unchanged.
                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);
            }
            // The state is copied whenever the service had a playlist, including when the two
            // lists are identical.
            playlist.playerState = audioService.getState();
        }
        // The handover resets the service's start index to 0 and leaves auto-resume as it was.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * trackInfoItem is non-null while a metadata fetch is pending or running. It is saved under
     * "GettingTrackInfo", so after recreation the restored progress dialog's onPrepareDialog
     * starts the fetch again for the same item.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * Records the text in statusText even when no title view exists, so the value is still
     * available for instance state and later comparisons.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The activity playlist's index moves first, so the selection is kept even if nothing plays.
     * Playback also needs the adapter to hold the row and a service instance. The service then
     * gets this playlist and a play intent with the index; if the connection is not yet up the
     * method binds, otherwise it redraws the controls.
     */
    private void playTrack(int trackIndex)
    {
        // Set the activity playlist to start at the specified track index
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The track must exist in the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);

        // Send a request to the audio service, to play the track at the index.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and take
        // the service's now-playing text for the new track.
        titleView = null;

        if (!serviceBound)
        {
            serviceStartRequested = true;
            // The play intent doubles as the bind intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, it is saved
     * with the instance state, and onPrepareDialog checks it before filling the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The playlist object travels through Audio593773_PlaylistManager.setCurrentPlaylist, not the
     * intent, which carries only the file name, so the static is set before startService.
     * Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.action.SAVE", null,
                this, Audio593773_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593773_playlist.json");
        Audio593773_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds an empty playlist shell with the id, resolved modes and owner, and stores it in the
     * manager. The manager is then asked to fill it from the four track resource arrays and save
     * the result afterwards. The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with
     * ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio593773_PlaylistManager.class);

        // The playlist manager gets the data to expand from the string
        // array resources.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built directly from resources in onCreate.
        builder.id = "Audio593773/playlist_18";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerName = getClass().getName();
        Audio593773_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593773_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593773_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593773_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593773_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593773_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Attach the current playlist to the list view, and play a pending
    // track if one was requested.
    private void refreshPlaylistView()
    {
        // The adapter is created on first use and later only given the new playlist, which keeps
        // the row layout and listeners in place.
        if (recyclerView == null)
            return;

        // Initialize the adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio593773));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The scroll position is restored after the adapter has its data.
        restoreListIndex();

        // If we have a pending request to play a track, do it.
        if (playlist != null && audioService != null)
        {
            // Do we have a request to play a specific track?
            if (autoPlayTrack >= 0)
            {
                // This auto-play test differs from the one in onServiceConnected: it plays when
                // the service is preparing, or paused on a different playlist, not when it is
                // stopped. Example: with the service paused on this playlist and autoPlayTrack 2,
                // nothing starts and the request is dropped.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matching = playlist.isSameAs(servicePlaylist);
                if (audioService.isPreparing() || ( audioService.isPaused() && !matching) )
                    playTrack(autoPlayTrack);
                // Turn off the variables that would cause another track
                // to play the next time this method is called.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matching = playlist.isSameAs(servicePlaylist);
                if (audioService.isPreparing() || ( audioService.isPaused() && !matching) )
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * The seek bar is looked up afresh each time, because onStop discards the cached one. When the
     * service plays this playlist, the bar's maximum, position, times and title come from the
     * service, polling starts if it is playing, and a change listener is installed. Otherwise
     * everything resets to the no-track state with the time label blinking.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        boolean enable = audioService != null && isPlayingCurrentPlaylist();
        if (enable)
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // The duration becomes the bar's maximum, so progress values share the unit of
                // getPosition and seekTo.
                seekBar.setMax(audioService.getDuration());
                // Set the title text from the media player, unless we already have one
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // A position of -1 means the service has none yet; the bar and label then show the
                // start.
                int position = audioService.getPosition();
                String text = "0:00";
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText(text);
                }

                // The position variable is reused for the duration; -1 leaves the total at 0:00.
                position = audioService.getDuration();
                if (position != -1)
                {
                    text = TimeFormatter.format(position);
                }
                setTotalTimeText(text);

                // Polling is posted only while playing; seekRunnable reschedules itself from
                // there.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            }
            else
                seekBar.setProgress(0);

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek; progress set by polling or broadcasts arrives with
                    // fromUser false and is ignored. The service seeks only while it still plays
                    // this playlist, but the label follows the thumb either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinking();
            // Rows are rebound so the list reflects that nothing from this playlist is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared preferences file with a fixed name, holding the shuffle and repeat modes; it is
     * separate from the activity-private file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Wires up the controls and the list, and restores saved dialog, status and refresh state. It
     * then reads any auto-play request and obtains a playlist. Finally it sets the volume stream,
     * loads the ad and applies the theme colours; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593773_activity_title);

        // Inflate the "bottom" music controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music-controls stub is inflated here, so the play, pause, prev, next and mode
        // buttons exist before they are looked up below.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout file instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflatedControlsView = stub.inflate();
            if (inflatedControlsView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The row list gets a fixed-size hint, so RecyclerView can skip re-measuring itself when
        // rows change. It also gets a LinearLayoutManager, kept in layoutManager for saving and
        // restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Performance improvement hint
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppInfo.getNameResId(this);

        // True when the info dialog was open or a fetch was in progress; the playlist load below
        // then uses a maximum age of 0 instead of 24 hours.
        boolean wasShowingTrackInfo = false;

        // Restore the saved state, if any
        if (savedInstanceState != null)
        {
            showingTrackInfo           = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo        = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml                = savedInstanceState.getString("LastBad7Html");
            trackInfoItem              = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                wasShowingTrackInfo = true;
            trackInfoTitle             = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum             = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist            = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear              = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast         = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription       = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY           = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status puts the previous title back before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent may request a track to be played automatically.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A valid index is played once the service and the
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager is not busy loading, either load the saved
        // playlist or build one from the resources.
        autoPlayPending = false;
        // If the manager is already loading, no second request is sent and its broadcast will
        // deliver the playlist. Otherwise an expandable playlist is loaded through the manager,
        // while a plain one is built synchronously from the four resource arrays and shown at
        // once.
        if (!Audio593773_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593773_track_types, R.array.Audio593773_track_files);
            if (playlistExpandable)
            {
                // This playlist may need to be expanded, so set up the action
                needRefreshAction = true;

                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio593773/playlist_18";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio593773_track_files,
                        R.array.Audio593773_track_titles,
                        R.array.Audio593773_track_descriptions,
                        R.array.Audio593773_track_types);
                // The resolved modes are applied to the built playlist, so it opens in the last
                // saved shuffle and repeat state.
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here because no saved state carries
            // it; after recreation the restored value stands.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio593773_track_types, R.array.Audio593773_track_files);

            if (Audio593773_PlaylistManager.isExpanding(this))
            {
                // Fire up the animation while we're waiting for the expansion.
                startRefreshAnimation();
            }
        }

        // Indicate that the hardware volume control should change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Get the initial display rotation, if possible
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The starting rotation is kept in displayRotation when the default display is available.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply the correct color for icons and text
        applyToolbarColor(-1);
    }

    /**
     * Track-info dialog: its inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and closing it either way clears showingTrackInfo. Progress dialog:
     * indeterminate, and cancelling it cancels the running fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The progress dialog is removed here only when a fetch was running;
                        // otherwise it simply closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:

                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills in the title, or a no-title text. It shows each of the artist,
     * album, year, statistics and description sections only when its text is non-empty, and hides
     * heading, divider and text together. For the progress dialog, it starts the metadata fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // Runs only while showingTrackInfo is set, so a dialog prepared after its data was
                // cleared is left untouched.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView textView;
                ScrollView scrollView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Fill in the artist section if text is present
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivideView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistDivideView != null)
                        artistDivideView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistDivideView != null)
                        artistDivideView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Fill in the album section if text is present
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumDivideView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumDivideView != null)
                        albumDivideView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumDivideView != null)
                        albumDivideView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // Fill in the year section if text is present
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearDivideView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearDivideView != null)
                        yearDivideView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearDivideView != null)
                        yearDivideView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Fill in the Shoutcast stats section if text is present
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivideView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastDivideView != null)
                        shoutcastDivideView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastDivideView != null)
                        shoutcastDivideView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                // Fill in the description section if text is present
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivideView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionDivideView != null)
                        descriptionDivideView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView finalScrollView = scrollView;
                            // Posted so the scroll happens after the text has been laid out;
                            // ScrollView clamps scrollTo to the content height, which is not yet
                            // known before layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionDivideView != null)
                        descriptionDivideView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                break;
            case DIALOG_PROGRESS:
            {
                final AudioItem item = trackInfoItem;
                // With no item, the progress dialog is removed through a post, because this method
                // runs while the dialog is being shown.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                // Live streams query stream statistics through MetadataTask unless the same
                // address failed last time. A null result records the address and falls back to
                // empty statistics, so the dialog shows the title only.
                if (item.type.isLiveStream())
                {
                    // Only query the stream if it did not fail the last time
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(LoadResult stats)
                            {
                                if (stats == null)
                                {
                                    // Remember the failing stream so it is not queried again
                                    lastBadHtml = item.uri;
                                    stats = LoadResult.emptyStats();
                                }
                                showTrackInfo(item, stats);
                            }
                        };
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that failed last time skips the network query and shows the
                    // title-only dialog directly.
                    showTrackInfo(item, LoadResult.emptyStats());
                    return;
                }

                trackInfoItem = item;

                // Shared by the asset and file tasks. The result is applied on the UI thread, and
                // each field the task leaves empty falls back to the playlist item's own value.
                // The statistics section is blanked for these items.
                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                // The original item's field is used where the task returns none.
                                AudioItem source = item;
                                // Example: info.title is empty and the item's title is Song, so
                                // the dialog shows Song; an info.artist of Band overrides the
                                // item's artist.
                                trackInfoTitle = info != null && info.title.length() > 0 ? info.title : source.title;
                                trackInfoArtist = info != null && info.artist.length() > 0 ? info.artist : source.artist;
                                trackInfoAlbum = info != null && info.album.length() > 0 ? info.album : source.album;
                                trackInfoYear = info != null && info.year.length() > 0 ? info.year : source.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = source.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                // Assets are opened through the AssetManager, with the playlist folder prefixed
                // when one is set. Example: folder audio and uri a.mp3 open audio/a.mp3. An
                // IOException removes the progress dialog and shows an error toast.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String assetFilename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            assetFilename = folder + "/" + assetFilename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(Audio593773.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // All other items are read from their address by FileMetadataTask.
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                break;
            }
            default:
                break;
        }
    }

    /**
     * Negative positions are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track index as its item id, which onContextItemSelected reads back.
     * The ringtone entry is offered only on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXTMENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXTMENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(CONTEXTMENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(CONTEXTMENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
        {
            menu.add(CONTEXTMENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Entries are identified by group id; an item id of -1, or an unknown group, goes to the
     * superclass. Handled groups return true even when their checks stop early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Setting a sound needs two grants, in order: system write-settings first (from
                // Android M on) through requestWriteSettingsAndSet, then storage through
                // setAudioWithPermission.
                case CONTEXTMENU_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // User wants to set as ringtone; make sure we're allowed to
                        if (canWriteSettings())
                            setAudioWithPermission(CONTEXTMENU_RINGTONE, itemId);
                        else
                            requestWriteSettingsAndSet(CONTEXTMENU_RINGTONE, itemId);
                    }
                    break;
                case CONTEXTMENU_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        // User wants to set as notification sound; make sure we're allowed to
                        if (canWriteSettings())
                            setAudioWithPermission(CONTEXTMENU_NOTIFICATION, itemId);
                        else
                            requestWriteSettingsAndSet(CONTEXTMENU_NOTIFICATION, itemId);
                    }
                    break;
                case CONTEXTMENU_ALARM:
                    if (alarmEnabled)
                    {
                        // User wants to set as alarm sound; make sure we're allowed to
                        if (canWriteSettings())
                            setAudioWithPermission(CONTEXTMENU_ALARM, itemId);
                        else
                            requestWriteSettingsAndSet(CONTEXTMENU_ALARM, itemId);
                    }
                    break;
                case CONTEXTMENU_SHARE:
                    if (shareEnabled)
                    {
                        // Shares a plain-text intent carrying getListeningText for the chosen row.
                        // A missing playlist or item shows a toast and nothing is started.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String message = getListeningText(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case CONTEXTMENU_TRACK_INFO:
                {
                    // Get all the info about the selected track
                    if (playlist == null)
                    {
                        break;
                    }
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 == null)
                    {
                        break;
                    }
                    // trackInfoItem must be set before showDialog, because the progress dialog's
                    // onPrepareDialog reads it to start the fetch.
                    trackInfoItem = item2;
                    showDialog(DIALOG_PROGRESS);
                    break;
                }
                // Live streams and non-downloadable items are skipped. The play request is wrapped
                // in a PendingIntent that the cache service can fire later, with AUTOPLAY set and
                // a second PendingIntent that reloads the saved playlist. Each PendingIntent gets
                // its own IdGenerator request code.
                case CONTEXTMENU_DOWNLOAD_THEN_PLAY:
                {
                    if (playlist == null)
                        break;
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
                        break;

                    // Download the track, then play it through the audio service.
                    int flags = 0;
                    int requestCode = IdGenerator.next();
                    String title = item2.title;
                    Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", playlist.id);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio593773_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);

                    Intent loadIntent = Audio593773_PlaylistManager.createLoadIntent(this, "Audio593773_playlist.json");
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    flags));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, flags);
                    // With the cache service bound, the download starts directly. Otherwise a
                    // DOWNLOAD intent starts AudioCacheService with the address, AUTOPLAY true and
                    // the play PendingIntent.
                    if (pendingIntent != null)
                    {
                        if( cacheService != null)
                        {
                            cacheService.download(item2.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Same eligibility as download-then-play, but no playback follows: AUTOPLAY is
                // false, or downloadSimple is used.
                case CONTEXTMENU_DOWNLOAD_TO_CACHE:
                {
                    if (playlist == null)
                        break;
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
                        break;

                    if (cacheService == null)
                    {
                        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else
                    {
                        cacheService.downloadSimple(item2.uri);
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXTMENU_CANCEL_DOWNLOAD:
                {
                    if (playlist == null || cacheService == null)
                        break;
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 == null)
                        break;
                    cacheService.cancelDownload(item2.uri);
                    break;
                }
                // Deletion goes through the bound service, or through starting AudioCacheService
                // with a DELETE intent.
                case CONTEXTMENU_DELETE:
                {
                    if (playlist == null)
                        break;
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 == null)
                        break;

                    if (cacheService == null)
                    {
                        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item2.uri);
                        startService(intent);
                    }
                    else
                        cacheService.deleteCache(item2.uri);
                    break;
                }
                case CONTEXTMENU_PLAY_RADIO:
                case CONTEXTMENU_PLAY_PODCAST:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing. Both reset the start index and turn auto-resume off first.
                case CONTEXTMENU_PAUSE_RADIO:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)  )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXTMENU_STOP_RADIO:
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)  )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // On the playing track the service seeks to 0 and the stored progress is zeroed.
                // On any other track only the cache service can zero it, and without that service
                // nothing changes. The list is redrawn only when something changed.
                case CONTEXTMENU_RESET_PROGRESS:
                    if (audioService != null &&
                        playlist != null )
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)  )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.updateProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(itemId), 0);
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
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the pending fetch item, the last failed stream, the dialog visibility and texts, the
     * refresh flags and the status text. The scroll offset is captured only while the info dialog
     * is open; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Save current dialog state, so we can figure out if we need
        // to show the dialog when restoring the instance state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the dialog scroll position, so it can be restored.
        if (showingTrackInfo && trackInfoView != null)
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

        // Save other info as needed
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entry that matches the resolved modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle on, and unknown repeat modes count as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        // Set repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode)
                {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when disabled. The
     * refresh entry is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu resource into the action bar.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;

        if (shareMenuEnabled)
        {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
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
     * Repeat choices need a playlist and otherwise fall through to the superclass. Shuffle choices
     * apply regardless and then also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // The share text comes from the service's now-playing text and current address when it
            // has a track, otherwise from the playlist's current item, and failing both from the
            // app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        message = getListeningText(currentTrack);
                    }
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                return true;
            // Stop goes through the service's stop action; without a service the entry is consumed
            // with no effect.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // The scroll position is saved first, because expansion replaces the playlist and
            // refreshPlaylistView restores the position.
            case R.id.refresh:
                // Expand the playlist again
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * An rgb of -1 leaves the bar's background unchanged. Icon colours follow contrastColor either
     * way, and -1 there means colours come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int contrastColor)
    {
        // Use the toolbar color as the background of the "music controls" bar.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(contrastColor);
    }

    /**
     * For -1, the active colour is the text colour of the toolbar theme, and stays unchanged if
     * the theme attribute does not resolve. The inactive colour starts equal to the active one and
     * is derived from the theme when possible. Play, pause, prev, next, title and times get the
     * active tint; shuffle and repeat get the inactive one until the mode indicators retint them.
     */
    private void applyToolbarColor(int rgb)
    {
        // Use the given color, or the toolbar theme color, for active icons and text
        if (rgb == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                rgb = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = rgb;
            }
        }
        else
            activeColor = rgb;
        // Derive the color for inactive icons from the toolbar theme
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView imageView;
        TextView textView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Redraws both indicators from the resolved modes, so saved preferences win over playlist and
     * service values.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * Transport buttons reach the service by intent. Prev and next only move the local selection
     * when the service is not playing this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, prev and next go through its actions.
                // Otherwise the activity playlist steps by itself and the list is redrawn to show
                // the new selection.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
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
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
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
     * Listens for SetRingtoneService results; the success and error broadcasts are both received
     * and lead to no further action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the sound was set
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not shown here
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into playlist updates. A loaded or expanded playlist
     * replaces the activity's, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the previous playlist. It is true when the service has no playlist or
                // plays the same list.
                boolean servicePlaylistMatches = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) );

                // Resolved before the swap, so the new playlist takes the saved modes, or the
                // previous playlist's when no preferences exist.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio593773_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is written back at once. After an expansion the manager
                    // saves by itself, because SAVE_AFTER_EXPANDING was set.
                    savePlaylist();
                    // Only a service that had no playlist or played the previous version gets the
                    // new object; a service playing something else is left alone.
                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist shows a steady time label.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                        stopBlinking();
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean servicePlaylistMatches = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) );

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio593773_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (servicePlaylistMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist manager saved the current playlist
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593773.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws for any name PlaylistStatus does not declare. Only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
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
     * Reconciles the cache entry of every playlist row with what is on disk and what the service
     * plays, on a background thread. The Boolean result says whether any entry changed, and
     * onPostExecute then redraws the list. Activity fields are read through the activity reference
     * from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio593773 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean anyStateChanged = false;

            if (playlist != null && activity.cacheService != null)
            {
                // isAllowed decides whether cached files may be kept; isDownloadAllowed decides
                // whether queued downloads restart.
                boolean isAllowed = CacheSettings.isCacheEnabled();
                boolean isDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Playback state is reconciled only when the service plays this same playlist;
                    // otherwise serviceItem is AudioItem.empty() for the per-row comparison.
                    boolean validCurrentItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = validCurrentItem ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // Go through the playlist and update the state of the cache
                    int count = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean sameAsServiceItem = AudioItem.areSame(item, serviceItem);
                        if (activity.cacheService.isItemCached(uri))
                        {
                            CacheItem entry = activity.cacheService.getCacheItem(uri);
                            // A pinned entry is unpinned when caching is disabled or its file is
                            // not on disk. An unpinned DOWNLOADED entry is pinned when allowed and
                            // present, or reset to NONE otherwise.
                            if (entry.pinned)
                            {
                                // Unpin the entry if caching is not allowed or the file is missing
                                if (!(isAllowed && activity.isCachedFile(entry.fileName)))
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    anyStateChanged = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isAllowed && activity.isCachedFile(entry.fileName))
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                anyStateChanged = true;
                            }
                            CacheItem.CacheState state = entry.state;
                            // Queued downloads restart only when auto-download is on and the item
                            // is downloadable and not live. An entry marked PLAYING or STREAMING
                            // that is no longer the service's current item becomes STOPPED.
                            if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                // Restart the queued download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadSimple(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                     (!validCurrentItem || !sameAsServiceItem))
                            {
                                // The item is no longer being played
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                anyStateChanged = true;
                            }
                        }
                        // The service's current row is marked STREAMING or PLAYING while it plays,
                        // and PAUSED while paused; other service states leave it alone.
                        if (validCurrentItem && sameAsServiceItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING );
                                anyStateChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                anyStateChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the pinned and downloaded checks run. Entries that
                    // are already consistent are skipped with continue and do not count as
                    // changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.isItemCached(uri))
                        {
                            CacheItem entry = activity.cacheService.getCacheItem(uri);
                            if (entry.pinned)
                            {
                                if (isAllowed && activity.isCachedFile(entry.fileName))
                                    continue;
                                activity.cacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (isAllowed && activity.isCachedFile(entry.fileName))
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            anyStateChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return anyStateChanged;
        }

        @Override
        protected final void onPostExecute(Boolean anyStateChanged)
        {
            // A cancelled task, or a pass with no changes, does not redraw.
            if (!isCancelled() && anyStateChanged && activity.recyclerView != null)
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
    }

    /**
     * Turns audio-service broadcasts into control updates, but only while the service plays this
     * screen's playlist; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only track status for the playlist the audio service is playing.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be an exact PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Stopped: the bar resets, the play button shows, the time blinks, and the
                    // title is cleared unless it already shows the placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button at once and uses the service's now-playing
                    // text as the title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws everything through refreshPlaybackUi, which also restarts
                    // the once-a-second polling. Only Paused stops the blinking; the other handled
                    // states start it.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Without a position extra, 0 is used.
                    int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows the placeholder. Real text is replaced by an empty title while
                // the service is stopped and a title other than the placeholder is on screen.
                String title = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do; the state change updates the UI
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; no toast is shown.
                final String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
