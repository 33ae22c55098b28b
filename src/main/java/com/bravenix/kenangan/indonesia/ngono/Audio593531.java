/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, drives play, pause,
 * previous, next, shuffle and repeat through intents to AudioService, and shows track details in
 * two managed dialogs. The playlist is either built at once from resource arrays or comes from
 * Audio593531_PlaylistManager. The manager answers LOAD, EXPAND and SAVE intents with local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist, a synced service playlist
 * and a redrawn list. onStart binds the service and registers three receivers; onStop saves,
 * unbinds and unregisters them. Shuffle and repeat modes persist in shared preferences and take
 * precedence over the modes held by the playlist and the service.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list rows and controls all route into methods of this class.
 */
public class Audio593531 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * getEventName lowercases this and adds a suffix, giving "audio_event".
     */
    private static final String activityType = "Audio";
    private static boolean initialized = true;
    /**
     * Assigned as the id of the playlists built by onCreate and by expandPlaylist, so both paths
     * produce playlists that carry the same id.
     */
    private static final String playlistName = "Audio593531/playlist_1";
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Starts at -1 as an unset marker. onCreate replaces it with AppInfo.getNameResId, and the
     * value is then passed to AppInfo.getName when the share text falls back to the app name.
     */
    int listIconColor = -1;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every use is
     * guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. When it is null, the download and delete actions start
     * AudioCacheService with intents that carry the same uri instead of calling the service
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so that a reconciliation pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. fillTrackInfo and the file-tag callback write
     * them, onPrepareDialog copies them into the dialog views, and onSaveInstanceState stores them
     * so the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up behind progress dialog 3. It is saved under
     * "GettingTrackInfo". A non-null value on restore makes onCreate treat track info as
     * requested, so the playlist fetch skips its age limit.
     */
    AudioItem pendingItem;
    /**
     * Background lookup that feeds the track info dialog; it is cancelled when dialog 3 is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * The uri that isNewLastHtml compares against, saved and restored under "LastBad7Html". A live
     * stream's statistics are fetched only when its uri differs from this value.
     */
    volatile String lastHtml;
    /**
     * True when the resource track types and files need expanding by the playlist manager. It
     * gates fetching, saving on stop, the refresh on restart and the refresh menu action, and it
     * is carried across restarts in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected start track 0 once both a playlist and the
     * service exist. onCreate clears it, and both consumers clear it after acting.
     */
    private boolean pendingRefresh;
    /**
     * 0-based track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed
     * once, by whichever of refreshList and onServiceConnected first sees both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Ringtone request kept across permission prompts. The type is 1 for ringtone, 2 for
     * notification sound and 3 for alarm sound, and pendingPermissionTrackType is the track index.
     * Both are -1 when nothing is pending, and they are set and cleared together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrackType = -1;
    // The list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences; the STREAM value holds only until then.
     */
    private PlayerType playlistMode = PlayerType.STREAM;
    // Refresh button
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh requested before the menu existed so that onCreateOptionsMenu can start
     * the animation; it is also saved and restored.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether dialog 2 should be showing. The dialog's OK and cancel handlers clear it, and it is
     * saved across configuration changes.
     */
    boolean showingTrackInfo;
    // Playback Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private SeekBar seekBar;
    /**
     * Current-time view. Besides showing the position, it is the view that titleBlinker hides and
     * shows.
     */
    private TextView blinkingView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Both icon colors start at the same value, and applyToolbarColors replaces them.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * audioBound is true from onServiceConnected until unbinding or disconnection. bindRequested
     * stops onStart and playTrackAt from issuing a second bindService while one is pending. onStop
     * clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries appear and whether the share action is shown.
     * All start true, and nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Phase flipped on each blinker tick; true means the next tick shows the view.
     */
    private boolean titleBlinkOn = false;
    // Handler for posting dialog updates to the UI thread
    private final Handler handler = new Handler();
    // hold the last device rotation (at startup)
    private int lastRotation = -1;
    /**
     * Copy of the last text given to setTrackTitle. It is used to decide whether the title needs
     * replacing and is saved as "StatusText".
     */
    private String statusText;
    private CacheItem playingItem;
    /**
     * Preferences come first, then the playlist, then the service, then OFF. loadRepeatPref
     * returns null only when getPrefs does, and its getString default is OFF. So with preferences
     * present and nothing stored, the result is OFF even when the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Same precedence as getRepeatMode: a preference file with no "PLAYLIST_MODE" entry yields
     * SEQUENTIAL before the playlist or the service is consulted.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Named preference file shared by the shuffle and repeat keys. It is separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     * setShuffleMode writes this key with name(), so the values it stores match.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }
    /**
     * Reads the "REPEAT_MODE" value written by setRepeatMode, defaulting to OFF; the same valueOf
     * rule applies as in loadShufflePref.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible index that saveListState stored in the activity's own
     * preferences, or to 0 when nothing is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the list position and, when a playlist exists, its player state and current index.
     * Nothing is stored before onCreate sets layoutManager.
     */
    private void saveListState() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is completely visible, for example in an empty list
            // or when a row is taller than the screen. 0 is stored instead so that
            // restoreListScroll gets a real index.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState and currentTrack are written alongside the position; within
                        // this class only listIndex is read back.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk by the time onPause
                    // or the refresh action returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that isSameAs this screen's. Otherwise UI
     * updates and service broadcasts are ignored, since they would describe some other playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so this returns true;
     * from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
        // device without a phone radio, hides the ringtone option and blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Setting a sound needs external storage. Any state other than MEDIA_MOUNTED, including
     * read-only, counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Start the refresh button animation
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress. When the item exists, the
        // deferred flag is cleared at the same time.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // the menu is not ready yet; start once it is created
            refreshInProgress = true;
        }
    }
    /**
     * Collapses the action view if present and clears the deferred flag either way, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    /**
     * Builds R.string.listening_to from the item. With a title, it appends the non-empty parts in
     * parentheses; for example, title "T", album "A" and year "Y" give "T (A, Y)". With a title
     * but none of these parts, the title alone is used. Without a title, the uri is used.
     * hasUri appends the uri after a space.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (audioItem.hasUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    // An item with neither title nor uri leaves the description empty, and that
                    // empty text still passes through the listening_to format below.
                    description = audioItem.uri;
                }
            }
        }
        return
                getString(R.string.listening_to, description);
    }

    /**
     * Show a confirmation dialog with the given message
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveButtonListener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to OK and Cancel, and it tells them apart by the which
        // argument, BUTTON_POSITIVE or BUTTON_NEGATIVE. The cancel listener covers dismissal by
        // back press or an outside touch, which triggers neither button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION from a row that is no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track index, which is how onContextItemSelected recovers
     * both. Nothing is added for an invalid index, and the track info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built and uses the item id as the track
     * index. Groups 1 to 3 set a device sound, 4 shares, 6 shows track info, and 11 to 19
     * download, cancel, play, pause, stop, rewind or delete a cached track. An item id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    // Dialog 3 is the progress dialog. Its onPrepareDialog branch starts the
                    // lookup for pendingItem, so pendingItem must be set before this call.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // The write-settings grant is checked first. Without it, the user is asked to open
                // the settings screen, and the type and index are kept so that onActivityResult
                // can resume. With it, applyRingtoneWithPermission goes on to check the storage
                // permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // Falls back to the app name; AppInfo.getName receives listIconColor
                            // as its second argument.
                            if (description.length() == 0) {
                                description =
                                        getString(R.string.listening_to, AppInfo.getName(this, listIconColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
            case 11:
                // download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct. PendingIntents
                        // that share a request code and differ only in extras would otherwise be
                        // matched to one existing instance.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent is not sent now. It is wrapped in a PendingIntent and
                        // given to the cache download as its autoplay intent. Player type 0, the
                        // playlist id, the manager's action prefix, the title and a PendingIntent
                        // that loads the playlist file go with it.
                        Intent playIntent = new Intent(
                                "com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio593531_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                        }
                        // A LOAD intent for the same JSON file, itself wrapped as a PendingIntent,
                        // travels as an extra of the play intent.
                        Intent loadIntent = Audio593531_PlaylistManager.createLoadIntent(this,
                                "Audio593531_playlist.json");
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carrying the uri, the autoplay flag and the autoplay
                            // PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Plain download with no autoplay, again through the bound service when one is
                // available. As in group 11, live streams and items that are not downloadable are
                // skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with none bound, this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist. startIndex is zeroed and auto-resume is turned off before
                // the action intent is sent; the intent targets the class of the bound service.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinds to the start. For the playing track, the service seeks to 0 and its
                // saved progress in the cache is reset; for a track that is not playing, only the
                // cached progress is reset. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, either through the bound cache service or through a
                // DELETE intent that starts it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a guard stopped it from acting.
        return true;
    }

    /**
     * Looks the view up lazily and keeps it; nothing happens if the layout has no current-time
     * view.
     */
    private void setCurrentTime(String time) {
        if (blinkingView == null) {
            blinkingView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (blinkingView != null) {
            blinkingView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title. onStop and playTrackAt clear trackTitleView to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Starts only after setCurrentTime has found blinkingView. The view is made visible so that
     * the blink starts from a shown state.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && blinkingView != null) {
            titleBlinker.start();
            blinkingView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Finds the seek bar again if onStop dropped it, then zeroes its progress and the time label.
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
     * A playing service counts only when it plays this playlist; otherwise the play button shows.
     * When both buttons exist, exactly one of them is visible after the call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * SEQUENTIAL restores the shuffle drawable in the inactive color. SHUFFLE keeps the current
     * drawable in the active color. Any other mode gets the shuffle drawable in the inactive color
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int iconColor;
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case SHUFFLE:
                    iconColor = activeIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The screen's playlist is updated and shuffled first. The service's playlist is then compared
     * with it and shuffled only when the two orders differ, so a service list that already matches
     * keeps its order. The mode is stored under "PLAYLIST_MODE", which getShuffleMode reads before
     * any playlist value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Do this after setting the current playlist shuffle state
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF and unknown modes show the repeat drawable in the inactive color. ONE_TRACK shows the
     * repeat-one drawable and ALL_TRACKS the repeat drawable, both in the active color applied by
     * the last setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int iconColor;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(iconColor);
                    iconColor = activeIconColor;
                    break;
            }
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Pushes the mode to the service and the playlist, updates the icon and stores the mode under
     * "REPEAT_MODE". A null or empty message shows no toast, which is how the options menu calls
     * it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Uses the getters, so the stored preferences decide both icons.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing a series of
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message); // works even if already showing
                toast.show();
            }
        }
    }
    /**
     * A vibrantColor of -1 means there is no swatch color, so the active color becomes the toolbar
     * theme's text color when the theme attribute resolves. The inactive color starts equal to the
     * active one and is then derived from it by ThemeUtils.getInactiveColor when the toolbar theme
     * resolves. Playback buttons, title and time labels get the active color; shuffle and repeat
     * get the inactive color until updateIndicators recolors them for their modes.
     */
    private void applyToolbarColors(int vibrantColor) {
        int tintColor;
        int themeResId;
        if (vibrantColor == -1) {
            themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeIconColor = vibrantColor;
        }
        tintColor = activeIconColor;
        inactiveIconColor = tintColor;
        themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeIconColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeIconColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }
    /**
     * The playlist itself reaches the manager through the static setCurrentPlaylist slot, and the
     * intent carries only the file name, so that slot must be filled before the service is
     * started.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.SAVE",
                null,
                this,
                Audio593531_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                "Audio593531_playlist.json");
        Audio593531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. With both a playlist and a service present, a pending auto-play track or
     * refresh starts only if the service is stopped, or paused on a different playlist. Example:
     * autoPlayTrack 2 with a stopped service plays track 2 and resets the value to -1; with a
     * playing service, the track is dropped unplayed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio593531));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Without a playlist or a service, autoPlayTrack and pendingRefresh stay set for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean newPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
                if (audioService.isStopped() ||
                        (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean newPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
                if (audioService.isStopped() ||
                        (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so return without touching pendingRefresh.
                return;
            }
            pendingRefresh = false;
        }
    }
    /**
     * Asks the manager to LOAD the saved JSON playlist, forwarding maxAgeMillis as the maximum
     * age. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while the track info dialog is
     * being restored. The answer arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void fetchPlaylist(long maxAgeMillis) {
        Intent playlistFetchIntent = new Intent(
                "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.LOAD",
                null,
                this,
                Audio593531_PlaylistManager.class);
        playlistFetchIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                "Audio593531_playlist.json");
        playlistFetchIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistFetchIntent);
    }
    /**
     * The item comes from the adapter, so recyclerView must already exist, as it does after
     * onCreate. Without an item or a bound service, only the playlist's current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            // The service is given this playlist before the PLAY intent, so TRACK_INDEX refers to
            // the right list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent playerIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playerIntent.putExtra(
                    "com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX",
                    index);
            startService(playerIntent);
            // Clearing the view makes the next updateSeekBarAndControls replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!audioBound) {
                bindRequested = true;
                bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid " +
                        "type: " +
                        String.valueOf(ringtoneType));
        }
        return getString(id);
    }
    /**
     * Set the device ringtone, notification sound or alarm sound to a track
     * in the playlist.
     *
     * @param trackIndex  index of the track in the current playlist
     * @param ringtoneType  the RingtoneManager ringtone type for setting the specific item type
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        // The checks run in order, and each failure ends with a long toast: external storage
        // mounted, a playlist present, a valid track index, not a live stream, and telephony when
        // a phone ringtone is requested. SetRingtoneService does the work, receiving the item, the
        // playlist's folder and the type, and its outcome is broadcast to SetRingtoneReceiver.
        String message;
        AudioItem audioItem;
        int toastLength;
        Intent setRingtoneIntent;

        if (isStorageMounted() == false) {
            message = getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType));
            toastLength = Toast.LENGTH_LONG;
            Toast.makeText(this, message, toastLength).show();
            return;
        }
        if (playlist == null) {
            message = getString(R.string.error_no_playlist);
            toastLength = Toast.LENGTH_LONG;
            Toast.makeText(this, message, toastLength).show();
            return;
        }
        audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            message = getString(R.string.error_could_not_get_selected_item);
            toastLength = Toast.LENGTH_LONG;
            Toast.makeText(this, message, toastLength).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            message = getString(
                    R.string.unable_to_set_live_stream,
                    ringtoneTypeLabel(ringtoneType));
            toastLength = Toast.LENGTH_LONG;
            Toast.makeText(this, message, toastLength).show();
            return;
        }
        if (!hasTelephony() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            message = getString(R.string.unable_to_set_ringtone_on_wifi);
            toastLength = Toast.LENGTH_LONG;
            Toast.makeText(this, message, toastLength).show();
            return;
        }
        setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(setRingtoneIntent);
    }
    /**
     * Apply audio as ringtone (wrapper for setRingtoneOfType which checks the permissions)
     * @param ringtoneType      1=ringtone, 2=notification sound, 3=alarm sound
     * @param trackIndex        index of the playlist item to apply
     */
    private void applyRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The pair is stored first so that the permission answer, which arrives later in
        // onRequestPermissionsResult, knows which track and type to apply.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrackType = trackIndex;
        // Without storage permission, a dialog asks first if a rationale is due, and its OK starts
        // the request; otherwise the request starts at once. ringtoneType serves as the request
        // code, so 1, 2 or 3 comes back in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio593531.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrackType = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    },
                    ringtoneType);
            return;
        }
        // The permission is already held: 1, 2 and 3 map to the RingtoneManager types, and any
        // other value does nothing. The pending pair is cleared afterwards.
        switch (ringtoneType) {
            case 1:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrackType = -1;
    }
    private static String getEventName() {
        return activityType.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593531_activity_title);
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
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses. If the grant is now in place
     * and a request is pending, the ringtone flow resumes, though it may still stop to ask for
     * storage permission. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrackType != -1) {
                    applyRingtoneWithPermission(pendingPermissionType, pendingPermissionTrackType);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }
    /**
     * Handles the control buttons. Play sends the PLAY action with the playlist's current index,
     * or 0 without a playlist. Prev and next go through the service only while it plays this
     * playlist; otherwise they move the local current index and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            int currentIndex = 0;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Handing over the playlist first makes TRACK_INDEX refer to this list even if
                    // the service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playerIntent.putExtra(
                            "com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : currentIndex);
                    playerIntent.putExtra(
                            "com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE",
                            0);
                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent playerIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playerIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // getShuffleMode reads the stored preference, so the toggle flips whatever was
                // last stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the stored repeat preference, not from the icon currently
                // shown.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Inflates the control bar, wires the buttons and the list, restores saved state, reads the
     * auto-play extra, and then either builds the playlist at once or asks the playlist manager
     * for it. When the manager is already loading or expanding, no request is sent, and the result
     * arrives through PlaylistManagerReceiver once onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio593531_activity_title);
        // Set up Player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(-1), which is View.NO_ID, leaves the inflated controls with their own
        // layout ids. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listIconColor == -1) {
            listIconColor = AppInfo.getNameResId(this);
        }
        boolean trackInfoRequested;
        // Restores the track info and refresh state written by onSaveInstanceState. A non-null
        // pendingItem means a lookup was under way, which also counts as track info being
        // requested.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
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
                // The restored title is shown right away, before the service connects.
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        // Intent parameters:
        // AutoPlayTrack - play this 0-based track index as soon as the service is first initialized
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // The manager is idle. An expandable playlist is fetched, normally accepting a copy up to
        // a day old. Otherwise the playlist is built synchronously from the resource arrays with
        // the stored shuffle and repeat modes, and the list is filled at once.
        if (Audio593531_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio593531_track_types,
                    R.array.Audio593531_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Refetch at once while the track info dialog is being restored
                long maxAge = !showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000 : 0;
                fetchPlaylist(maxAge);
            } else {
                // The id, modes and owner name are set the same way as in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = playlistName;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio593531_track_files,
                        R.array.Audio593531_track_titles,
                        R.array.Audio593531_track_descriptions,
                        R.array.Audio593531_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy. Only a fresh start recomputes expandability, and an expansion
            // under way restarts the refresh animation; the result arrives by broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio593531_track_types,
                        R.array.Audio593531_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio593531_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // load ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Until onToolbarSwatchReady supplies a swatch, the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }
    /**
     * Inflates the list menu and either pins share as an always-visible icon or removes it. The
     * refresh item is kept only when needRefreshAction is set, and its animation starts if a
     * refresh was requested earlier. The last call is a superclass overload that takes the
     * inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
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
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels the info task and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handled items return true, and the others, including both shuffle items, also reach the
     * superclass. Repeat items act only when a playlist exists. Refresh saves the scroll position
     * and asks the manager to expand the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, unless it is the "no
                // track" string, followed by the current item's uri. With no service track, it
                // describes the playlist's current item; with nothing at all, it names the app.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description =
                            getString(R.string.listening_to, AppInfo.getName(this, listIconColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and state each time the activity leaves the foreground, and clears
     * the retained-instance flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * lookup for pendingItem: live streams fetch statistics and files read their tags. Each path
     * ends by closing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are copied only while showingTrackInfo is set and onCreateDialog has
                // inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, statistics and description each show their heading,
                    // divider and text only when the value is non-empty; otherwise all three are
                    // GONE, so no empty section is left behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after layout has measured the text.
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // pendingItem is copied into a final local so that the callbacks below keep the
                // item even after the field is cleared.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastHtml;
                        // otherwise the dialog opens with empty statistics.
                        boolean isNew = isNewLastHtml(audioItem.uri);
                        if (isNew) {
                            pendingItem = audioItem;
                            final MetadataTask.LoadCallback foreground = new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(LoadResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            MetadataTask task = new MetadataTask(foreground);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            // fillTrackInfo recognises emptyStats by identity and then leaves out
                            // the statistics block.
                            showTrackInfo(audioItem, LoadResult.emptyStats());
                        }
                    } else {
                        // Files report their tags through TrackInfoCallback, which replaces the
                        // cleared artist, album and year when a result exists.
                        pendingItem = audioItem;
                        final TrackInfoCallback foreground = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // Called on the main thread: the file's own artist, album and
                                // year are set after the fields are filled, before dialog 2 shows.
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                fillTrackInfo(audioItem, LoadResult.emptyStats());
                                if (result != null) {
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Asset tracks are opened from the app's assets. A non-empty playlist
                        // folder prefixes the uri: folder "music" and uri "a.mp3" open
                        // "music/a.mp3". Other tracks are passed by uri to FileMetadataTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(foreground);
                            infoTask = task;
                            String filePath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            try {
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(foreground);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }
    /**
     * Dialog 2 inflates trackInfoView and keeps it in a field so that onPrepareDialog and
     * onSaveInstanceState can reach its views. OK or cancel clears showingTrackInfo, so the dialog
     * is not restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling takes effect only while a task runs; the dialog is
                                // then removed so that its next showing is built afresh.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Checks the submenu items that match the current modes as the getters report them, so the
     * menu reflects the stored preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int res;
                switch (repeatMode) {
                    case OFF:
                    default:
                        res = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(res);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed by applyRingtoneWithPermission. On a
     * grant, the stored track index is applied with the matching RingtoneManager type. The pending
     * pair is cleared after any result, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrackType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrackType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermissionTrackType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrackType = -1;
    }
    /**
     * When a stopped screen with an expandable playlist returns, ads refresh. An EXPANDED status
     * triggers another expansion, and a SAVED status refetches with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            status = Audio593531_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                fetchPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The key names must match those read in onCreate. The dialog's scroll offset is read from the
     * live view only while the dialog is showing; otherwise TrackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    /**
     * Binds the audio service with a START intent unless a binding exists or is pending. It also
     * registers the service, ringtone and playlist manager receivers on the local broadcast
     * manager. Null checks on the receiver fields prevent double registration, and onStop
     * unregisters them and nulls the fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        playlistMode = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent(
                    "com.bravenix.kenangan.indonesia.ngono.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playerIntent.putExtra(
                    "com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE",
                    0);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls at once. Before the bind completes, this shows the not-playing
        // state, and onServiceConnected refreshes them again.
        updateSeekBarAndControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds, unregisters all three receivers and stops the refresh animation.
     * trackTitleView and seekBar are dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && Audio593531_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * A primaryColor of -1 leaves the control bar background unchanged. vibrantColor is passed
     * through to applyToolbarColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int vibrantColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Each tick flips the current-time view between visible and invisible, which produces the
     * blink; startTitleBlink and stopTitleBlink start and stop the timer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (blinkingView != null) {
                blinkingView.setVisibility(
                        titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label and reposts itself while
     * the service plays, so updates stop by themselves on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int millis = audioService.getPosition();
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    setCurrentTime(TimeFormatter.format(millis));
                } else {
                    seekBar.setProgress(millis);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Updates every second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Update player seekbar, status and buttons
     *
     * Sets the seekbar to the track position if the player is playing, and
     * starts the seekbar updating.
     *
     * Adjusts the visibility of the control buttons.
     */
    private void updateSeekBarAndControls() {
        // Looks the seek bar up anew on each call and returns when the layout has none.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Bound and playing this playlist: seeking is enabled, the range and position come from
        // the service, and the progress updater starts if the service is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is the duration in milliseconds, so progress values are also in
                // milliseconds and go straight to seekTo.
                seekBar.setMax(audioService.getDuration());
                // set the status line with the track title if it is
                // unset or is the "No Track" message
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String currentTime;
                // A position of -1 means the service has none, so the bar and the label show zero.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                String totalTime;
                int duration = audioService.getDuration();
                // A duration of -1 likewise shows "0:00" as the total.
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user-initiated changes seek, and only while this playlist plays; the label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else { // Player is not playing this playlist or is not bound
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // Shows the no-track title with blinking, and redraws the list so that no row keeps a
            // playing state.
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Update the controls and the list when the player service reports changes
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates
         * the buttons, blinking and seek bar for each state and redraws the list. POSITION_CHANGED
         * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
         * the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A stopped player blanks a real title but leaves the no-track message in
                        // place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the field, and Audio593531.this.statusText is the title
                // currently shown. Empty text becomes the no-track message. If the player is
                // stopped and a real title is shown, the title becomes "": with "Song A" shown,
                // stopping replaces any incoming text with a blank.
                String statusText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Audio593531.this.statusText != null &&
                        !Audio593531.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether any record changed; onPostExecute then redraws the list. The activity field must be
     * set before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio593531 activity;

        @Override
        protected void onCancelled() {
        }
        @Override
        protected Object doInBackground(Object[] dummy) {
            boolean updated = false;
            Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // wifiIsOn comes from isCacheEnabled and wifiOrMobileIsOn from
                // isAutoDownloadEnabled. Cached files are checked on disk only when the first one
                // is true.
                boolean wifiIsOn = CacheSettings.isCacheEnabled();
                boolean wifiOrMobileIsOn = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, the comparison item is AudioItem.empty().
                    // Because isPlayingThisPlaylist is false, every PLAYING or STREAMING record is
                    // then turned STOPPED below.
                    AudioItem currentItem =
                            isPlayingThisPlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isSameTrack = AudioItem.areSame(playlistItem, currentItem);
                            if (activity.audioCacheService.isItemCached(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                // A pinned record keeps its flag only when cache checking is on
                                // and its file exists; otherwise the flag is cleared. Example:
                                // with cache checking off, every pinned record loses its flag.
                                if (item.pinned) {
                                    boolean isCached = false;
                                    if (wifiIsOn) {
                                        if (activity.audioCacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file =
                                                        new File(activity.audioCacheService.getCachedPath(filename));
                                                if (file != null && file.exists()) {
                                                    isCached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isUnflagged = false;
                                    if (wifiIsOn) {
                                        if (activity.audioCacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file =
                                                        new File(activity.audioCacheService.getCachedPath(filename));
                                                if (file != null && file.exists()) {
                                                    isUnflagged = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isUnflagged) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // QUEUED records start downloading when auto download is on. A
                                // PLAYING or STREAMING record that is not the current track of
                                // this playlist is set to STOPPED.
                                if (wifiOrMobileIsOn && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isSameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. A stopped service leaves the
                            // record as it is.
                            if (isPlayingThisPlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service is bound, so the same pinned and downloaded checks run but no
                    // playback states change.
                    int sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isItemCached(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    boolean isCached = false;
                                    if (wifiIsOn) {
                                        if (activity.audioCacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file =
                                                        new File(activity.audioCacheService.getCachedPath(filename));
                                                if (file != null && file.exists()) {
                                                    isCached = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                     }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isUnflagged = false;
                                    if (wifiIsOn) {
                                        if (activity.audioCacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                File file =
                                                        new File(activity.audioCacheService.getCachedPath(filename));
                                                if (file != null && file.exists()) {
                                                    isUnflagged = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isUnflagged) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null){
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return updated;
        }
        @Override
        protected void onPostExecute(Object result) {
            // Prevent overlapping queries from responding
            if (!isCancelled()) {
                Boolean updated = (Boolean)result;
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Hand the service the freshly loaded playlist, keeping its current track where possible
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. Callers have already assigned it to playlist, so
        // isIdentical compares the service's list with the new one. When they differ and the
        // service list is not isSameAs the new one, nothing is handed over. Otherwise the playing
        // track's index is carried into the new list. The service's playback state is copied into
        // newPlaylist before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only while it points, in the new list, at the
                    // playing item. Otherwise the item is looked up in the new list, first
                    // as an item and then by uri. For example, if the playing track was at index 4
                    // and one track was inserted before it, the lookup gives 5.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // If the lookup fails, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Update the UI when the playlist manager performs an action
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync the
         * service, refill the list and update the icons. LOADED also saves the playlist and
         * refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED starts an
         * expansion, and an ERROR with status ERROR_EXPANDING stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only hand the playlist to a service that has none or already plays this one
                boolean restart = true;
                // && binds tighter than ||, so restart is false when there is no service, or when
                // the service holds a playlist that is not this one. It is computed before
                // playlist is replaced, so the comparison is against the old list.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    restart = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio593531_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    // Repeats the handover for a service that had no playlist or already had this
                    // one.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                    }
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved copy to load, so the playlist is built by expansion.
                expandPlaylist();
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    restart = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio593531_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED takes no action. valueOf throws on a status string that is not a
                // PlaylistStatus name, and only ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Receive broadcasts from the ringtone set service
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
     * Fill the track info fields from the item and its stream statistics
     */
    private void fillTrackInfo(AudioItem audioItem, LoadResult result) {
        // Real statistics, meaning anything other than the emptyStats instance, add the stream
        // description below the title after a blank line. They also build a five-line block from
        // string resources: online or offline, current and unique listeners, peak, maximum and
        // bitrate. Example: description "Jazz" turns title "Radio" into "Radio", a blank line,
        // then "Jazz". Artist, album and year are then cleared so that a later file lookup can
        // fill them.
        String shoutcast;
        if (result != null && result != LoadResult.emptyStats()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle =
                    result.getDescription().length() > 0 ?
                            audioItem.title + sep + sep + result.getDescription() :
                            audioItem.title;
            shoutcast =
                    getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(result.currentListeners),
                                    Integer.valueOf(result.uniqueListeners)) + sep +
                            getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(result.peakListeners)) + sep +
                            getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(result.maxListeners)) + sep +
                            getString(R.string.metadata_bitrate,
                                    Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared here; a file lookup sets them after this fill.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    /**
     * Show track information
     *
     * Invoked from the background metadata retrieval tasks; the dialog
     * is shown on the UI thread.
     *
     * @param audioItem AudioItem object that has been selected
     * @param result    stream statistics for the item
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        // The task and item fields are cleared at once on the calling thread. The dialog work is
        // posted to the handler, which was created during activity construction and therefore runs
        // on the main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true; // this determines if the dialog is shown next
                    showDialog(2);
                    isNewLastHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * Check whether the given item differs from the most recently requested one
     */
    private boolean isNewLastHtml(String html) {
        // True only for a non-null value that differs from lastHtml. Example: lastHtml null and
        // uri "a" gives true; a uri equal to lastHtml, or a null uri, gives false.
        boolean isNew = false;
        if (html != null && !html.equals(lastHtml)) {
            isNew = true;
        }
        return isNew;
    }
    /**
     * Request permission to write system settings
     *
     * Opens the dialog that lets the user select whether to allow the app to
     * write settings such as ringtones, notification sounds and alarm sounds.
     *
     * @param setting 1=device ringtone, 2=notification sound, 3=alarm sound
     * @param trackInPlaylist the track index in the current playlist
     */
    private void requestWriteSettingsPermission(int setting, int trackInPlaylist) {
        // Code 50 ties the settings screen's result to onActivityResult. The package: data URI
        // opens the write-settings page for this app's package. Declining or cancelling clears the
        // pending pair.
        pendingPermissionType = setting;
        pendingPermissionTrackType = trackInPlaylist;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrackType = -1;
                    }
                });
    }

    /**
     * Service connection object
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder's serviceRef yields the service instance. An empty service receives this
        // playlist. When the service already holds the same playlist, its copy is adopted here and
        // the adapter switches to it, so the screen and the service then share one object.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            updateSeekBarAndControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopTitleBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // the service's copy of this playlist takes over
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play and a pending refresh start here when the playlist was ready before
                // the service connected; refreshList covers the opposite order. Like
                // refreshList, this path plays only if the service is not busy.
                boolean newPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && newPlaylist;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }
            updateIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    /**
     * On connect, it selects "audio_cache.dat" and then passes "Audio593531_cache.dat" to
     * mergeAndDelete; on disconnect, it clears cacheBound and playingItem.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio593531_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playingItem = null;
        }
    };
    /**
     * Puts a playlist built from a fresh expander, carrying this screen's id and stored modes,
     * into the manager's static slot. It then sends EXPAND with the resource array ids and the
     * file name and asks the manager to save afterwards. The result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio593531_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistName;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio593531_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593531_track_files);
        playlistManagerIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593531_track_titles);
        playlistManagerIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593531_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593531_track_types);
        playlistManagerIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                "Audio593531_playlist.json");
        playlistManagerIntent.putExtra(
                "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistManagerIntent);
        startRefreshAnimation();
    }
}
