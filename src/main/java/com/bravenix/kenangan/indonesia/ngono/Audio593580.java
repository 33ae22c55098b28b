/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, tints and wires the play,
 * pause, previous, next, shuffle and repeat controls, and sends play, pause, stop, previous and
 * next to AudioService as intents that carry the service's own action names. onStart binds that
 * service and registers local receivers for player, playlist-manager and ringtone broadcasts, and
 * onStop saves the playlist, unbinds and unregisters them. A fixed playlist is built in onCreate
 * from resource arrays; an expandable one is loaded or expanded by Audio593580_PlaylistManager and
 * arrives by broadcast, after which applyPlaylist and refreshList install it. Track info and
 * ringtone setting start from the row context menu, park their request in fields, and resume later
 * from a managed dialog, a permission result or a settings-screen result.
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
 * The screen is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, which is why refreshList passes this three
 * times to the adapter constructor.
 */
public class Audio593580 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener  {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only for a fresh launch that did not come from the notification; the first of
     * onServiceConnected or refreshList that finds both a playlist and a service consumes it,
     * trying track 0, and clears it.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private MenuItem refreshMenuItem;
    /**
     * True only while a refresh animation is wanted but the refresh menu item does not exist yet;
     * onCreateOptionsMenu restarts the animation from it, and it survives rotation under the key
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    // Showing Track Info Dialog
    View trackInfoView;
    /**
     * True while the info dialog (id 2) should show the trackInfo fields; the OK button and cancel
     * clear it, and it is saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; it is parcelled
     * into the saved state so onCreate can restore it and the fetch can start again after
     * recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream URI by isNewHtml; a stream whose URI equals it skips the
     * metadata download. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    // Audio playlist
    private Playlist playlist;
    private CacheBinding cachedStatus;
    private CacheSyncTask cacheSyncTask;
    // Audio service
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect;
     * serviceStartRequested blocks a second bindService in onStart while the first connection is
     * still pending. Both are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private PlayerType streamType = PlayerType.STREAM;
    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private Toast toast = null;
    // Context menu
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Rotating options
    private boolean retainingConfig;
    private int displayRotation = -1;
    private boolean blinkVisible = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick flips the current-time label between visible and invisible so a paused position
     * blinks; blinkVisible holds the state for the next tick, and stopBlinking forces the label
     * visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Runnables
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current-time label from the service, then reposts itself one
     * second later only while the service reports playing, so the loop ends by itself once
     * playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows "0:00"
                    // instead of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) { // Post request to runner again after one second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                isDebugLogEnabled();
            }
        }
    };

    // Toolbar colors
    private int toolbarColor;
    private int activeColor = -536870913;    // the color to use for highlighed text and icons
    private int inactiveColor = -536870913;  // the color to use for non-highlighed text and icons

    /**
     * Holds a string resource id for the app name, resolved once in onCreate; the share actions
     * fall back to "listening to" this name when no track text is available.
     */
    int stationId = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * permissionRequestType and permissionTrackIndex carry a ringtone request across the
     * permission dialogs and the settings screen; -1 means nothing is pending. Types 1, 2 and 3
     * stand for ringtone, notification and alarm and double as context-menu group ids and
     * permission request codes.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    private static boolean shouldUpdateTitle() {
        return true;
    }

    private static boolean isDebugLogEnabled() {
        return false;
    }

    private static boolean isCacheStatusEnabled() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE, as
     * on a device without a phone radio, returns false, and that blocks the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From API 23 the WRITE_SETTINGS grant is per app and given on a system settings screen; below
     * that it is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * First gate of the ringtone chain: it stores the request, explains why the permission is
     * needed, and on OK opens the system write-settings screen with request code 50, which
     * onActivityResult picks up. Cancel, the negative button or back clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int index) {
        permissionRequestType = type;
        permissionTrackIndex = index;

        // Has not been granted, therefore would like to provide a reason for the permission.
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                // OK button
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry; it must match the application id for the toggle shown to be
                            // this app's.
                            intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                // Cancel listener
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps, which fire no button.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the grant is now present and a
        // request is still pending, the chain moves on to the storage-permission step; otherwise
        // the request is dropped. The base class still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    startSaveWithPermission(permissionRequestType, permissionTrackIndex);
                }
            }
            else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate of the ringtone chain, checking WRITE_EXTERNAL_STORAGE. Without it, the
     * rationale dialog or a direct request is shown, using the type as the request code so
     * onRequestPermissionsResult knows which sound to set. With it, the sound is set at once and
     * the pending state cleared.
     */
    private void startSaveWithPermission(final int type, final int itemRowID) {
        permissionRequestType = type;
        permissionTrackIndex = itemRowID;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Has not been granted, therefore would like to provide a reason for the permission.
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        // OK button
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field holds the same type stored at the top of the
                                        // method, so the request code again identifies ringtone,
                                        // notification or alarm.
                                        ActivityCompat.requestPermissions(Audio593580.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        // Cancel listener
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the request type to the RingtoneManager constant; any other type leaves nothing
            // set but still clears the pending state below.
            switch (type) {
                case 1:
                    setRingtone(itemRowID, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemRowID, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemRowID, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventKey() {
        // Yields "audio_event"; call sites here ignore the returned key.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Derives two colors: activeColor from the argument or, for -1, from the toolbar theme's text
     * color, and inactiveColor from the theme based on activeColor. Play, pause, previous, next,
     * title and both time labels get activeColor; the shuffle and repeat indicators start inactive
     * until their update methods run.
     */
    private void applyTheme(final int sysTextColor) {
        if (sysTextColor == -1) {
            // get the color from the Toolbar theme
            final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A zero theme id means the toolbar_theme attribute is not set, so activeColor keeps
            // its previous value.
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            activeColor = sysTextColor;
        }

        // get the color for non-highlighted items
        inactiveColor =  activeColor;
        final int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            final Context toolbarThemedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarThemedContext, activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Prefs
    private SharedPreferences getPrefs() {
        // A named file separate from getPreferences, which holds the list position; shuffle and
        // repeat choices stored here outlive this screen.
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the desired shuffle mode for this podcast from SharedPreferences.
     * @return The desired shuffle mode.
     */
    private Playlist.ShuffleMode loadShuffleMode(){
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is stored. valueOf throws
            // IllegalArgumentException if the stored text is not a ShuffleMode name.
            String shuffleText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(shuffleText);
        }
        return ret;
    }

    /**
     * Get the desired repeat mode for this podcast from SharedPreferences.
     * @return The desired repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode(){
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // OFF is the default when nothing is stored; a stored text that is not a RepeatMode
            // name makes valueOf throw.
            String playlistModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(playlistModeText);
        }
        return ret;
    }

    /**
     * Get the desired shuffle mode for this podcast.
     * @return The new shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        // The fallbacks to the playlist, then the service, then SEQUENTIAL run only when
        // loadShuffleMode returns null, which happens only if getPrefs returns null; otherwise the
        // stored value or its default wins over both objects.
        Playlist.ShuffleMode ret = loadShuffleMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            }
            else if (audioService != null) {
                ret = audioService.getShuffleMode();
            }
            else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Get the desired repeat mode for this podcast.
     * @return The new repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode(){
        // Same order as getShuffleMode: stored value first, and the playlist, service and OFF
        // fallbacks only when the preferences are unavailable.
        Playlist.RepeatMode ret = loadRepeatMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            }
            else if (audioService != null) {
                ret = audioService.getRepeatMode();
            }
            else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * One Toast is created lazily and reused, so quick taps on shuffle or repeat replace the
     * message text instead of queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
            }
            break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the progress dialog cancels the running info task and drops the pending
                // item; removing dialog 3 makes the next showDialog(3) build a fresh one and start
                // a new fetch. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its value is non-empty, otherwise all three are GONE, so a
        // file with only a title shows just the title block.
        if (id == 2) {
            // If showingTrackInfo is false the dialog keeps whatever content it had before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                // Album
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
                }
                else {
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
                // Year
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
                }
                else {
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
                // Shoutcast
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
                }
                else {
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
                // Description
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

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                else {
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
        }
        else if (id == 3) {
            // Live streams go to the MetadataTask unless their URI is the one held in lastBadHtml,
            // in which case only the basic item info is shown. Assets are opened from the APK
            // under the playlist's asset folder; anything else is read as a file path.
            AudioItem trackInfoItem  = pendingItem;
            // A null pending item, as after the fetch was cancelled, only closes the progress
            // dialog through ShowNoItemRunnable.
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        // Keeping the item in pendingItem lets onSaveInstanceState save it while
                        // the download runs.
                        pendingItem = trackInfoItem;
                        final MetadataTask downloader = new MetadataTask(new DownloadTrackInfoCallback(this, trackInfoItem));
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{trackInfoItem.uri});
                    }
                    else  {
                        // A stream whose URI matches lastBadHtml gets no download; emptyStats
                        // makes showTrackInfo show only the item's title and description.
                        showTrackInfo(trackInfoItem, LoadResult.emptyStats());
                    }
                    return;
                }
                pendingItem = trackInfoItem;
                final AssetTrackInfoCallback callback = new AssetTrackInfoCallback(this, trackInfoItem);
                if (trackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String trackAssetPath = trackInfoItem.uri;
                        // playlist may be null here, e.g. on a restored dialog.
                        final String assetFolderPath = playlist != null ? playlist.folder : null;
                        // An empty folder means the URI is already the full asset path; otherwise
                        // it is prefixed, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (assetFolderPath != null && !"".equals(assetFolderPath)) {
                            trackAssetPath = assetFolderPath + "/" + trackAssetPath;
                        }
                        // openFd throws IOException, for example when the asset is missing; the
                        // catch then falls back to the basic info display.
                        AssetFileDescriptor afd = getAssets().openFd(trackAssetPath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posted instead of called directly, so the dialog changes happen
                            // after onPrepareDialog has returned.
                            handler.post(new ShowTrackInfoRunnable(this, trackInfoItem));
                        }
                    }
                    return;
                }
                // Neither a live stream nor an asset, so the URI is read as a file path by
                // FileMetadataTask.
                final FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{trackInfoItem.uri});
            }
            else {
                if (handler != null) {
                    handler.post(new ShowNoItemRunnable(this));
                }
            }
        }
    }

    private boolean isNewHtml(final String name) {
        // True when name is non-null and differs from lastBadHtml; with lastBadHtml null every
        // non-null name counts as new.
        return (name != null && (lastBadHtml == null || !name.equals(lastBadHtml)));
    }

    /**
     * May be reached from a task callback, so it clears pendingItem and trackInfoTask at once but
     * posts all dialog work to handler: close the progress dialog, fill the trackInfo fields, then
     * show dialog 2.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final LoadResult trackData) {
        pendingItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio593580.this.removeDialog(3);
                    final String newline = System.getProperty("line.separator");
                    // Only the shared LoadResult.emptyStats() instance counts as no data; the test is by
                    // reference.
                    if (trackData != null && trackData != LoadResult.emptyStats()) {
                        final String titleText = trackData.getDescription();
                        // With a non-empty description the title gains two line breaks and that
                        // text; title "Morning" and description "Live set" give "Morning", a blank
                        // line, then "Live set".
                        trackInfoTitle = (titleText.length() > 0) ? trackInfoItem.title + newline + newline + trackData.getDescription() : trackInfoItem.title;
                        // A non-zero online value picks the online label; the listener counts and
                        // bitrate follow on separate lines.
                        String statusText = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusText + newline +
                                getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackData.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackData.bitrate)
                                ;
                    }
                    else {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream data has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackInfoItem.uri);

                }
            });
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * ageMillisecs; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMillisecs) {
        final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.action.LOAD", null, this, Audio593580_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593580_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593580_activity_title);

        // Stub to load rest of music_controls layout
        final ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(-1);
            final View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        final ImageButton imageButton2 = (ImageButton)findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }

        final ImageButton imageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }

        final ImageButton imageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the recycler is used without a null check here
        // and in the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getNameResId(this);
        }

        boolean showingPendingTrack = false;
        // Restores the track info dialog state and the refresh flags saved by onSaveInstanceState;
        // each key must match the one written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingPendingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The status text is written back into the title view so the label survives rotation
            // without waiting for a broadcast.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }
        boolean fromNotification = false;
        final Intent callingIntent = getIntent();
        if (callingIntent != null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }
        // A rotation brings a saved state and so no autoplay; a launch from the notification also
        // skips it, because playback is already under way.
        autoPlayPending = !fromNotification && (savedInstanceState == null);

        // Create playlist
        if (!Audio593580_PlaylistManager.isLoadingOrExpanding(this)) {
            // With no load or expansion running, an expandable playlist is requested from the
            // playlist manager and arrives by broadcast; a fixed one is built right here from the
            // resource arrays, with the saved modes and this class name as its owner.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593580_track_types, R.array.Audio593580_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If an info dialog was showing or loading, a max age of 0 is passed instead of
                // one day (86400000 ms).
                loadPlaylist(showingTrackInfo || showingPendingTrack ? 0 : 86400000L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so a list built here and one expanded
                // later carry the same identity.
                builder.id = "Audio593580/playlist_9";
                builder = builder.fromResources(this, R.array.Audio593580_track_files, R.array.Audio593580_track_titles, R.array.Audio593580_track_descriptions, R.array.Audio593580_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // A load or expansion is already running, so no new request is sent; on a fresh start
            // only the flags are computed, because after rotation they were restored from the
            // bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio593580_track_types, R.array.Audio593580_track_files);
            }
            if (Audio593580_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, so showRefreshProgress may only record the request
                // for onCreateOptionsMenu.
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // show action if possible
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Restart the refresh animation if the refresh progress has been started.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle "on" item.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Repeat
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items are applied here and still passed to the base handler; repeat items are
        // handled only when a playlist exists, and otherwise go to the base handler.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent carrying the service's own stop action, addressed
                    // to its class, rather than called on the bound object.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text (unless it is the
                // no_track placeholder) plus the current item's URI, then the screen's current
                // playlist item, then "listening to" the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    // Include the link for items that have one
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                }
                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored first so it can be restored when the expanded list
                // is installed.
                saveListPosition();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) { // try parent (default option handler)
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task here keeps its callback from showing dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback started from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        shouldUpdateSeekBar();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it may have to be found again here.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title showing a track name is cleared on stop, while the no_track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    isDebugLogEnabled();
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateTitle();
                String titleText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and the
                // title shows a real name, it is blanked instead.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))
                        ) {
                    titleText = "";
                }
                setTitleText(titleText);
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title label in place of the track name.
                String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Only acts once the time label has been looked up; the label is made visible because the
     * blinker may have stopped on an invisible tick.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheStatusEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions; neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();

             if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
             }
             else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action)) {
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
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio593580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and,
     * when bound, with the player state; the background pass returns whether any entry changed,
     * and onPostExecute then redraws the list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio593580 owner;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated = false;

            // With no playlist or no cache service nothing is checked and the result is false.
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null && owner.cacheService == null) {
                    final AudioCacheService cacheService = owner.cacheService;
                }
            }
            else {
                final boolean networkAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadOnWifi = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    final boolean isPlayingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // used as the comparison item in areSame.
                    final AudioItem currentAudioItem = isPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(audioItem, currentAudioItem);
                            if (owner.cacheService.isItemCached(fileName)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(fileName);
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when its cached file is gone or
                                    // CacheSettings.isCacheEnabled() is false.
                                    boolean requiresDownload = !(networkAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (requiresDownload) {
                                        owner.cacheService.setItemFlag(fileName, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (networkAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        owner.cacheService.setItemFlag(fileName, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are started only when
                                // CacheSettings.isAutoDownloadEnabled() is true, and only for
                                // downloadable items that are not live streams.
                                if (downloadOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            owner.cacheService.downloadSimple(audioItem.uri);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item of this list is set back to STOPPED.
                                    if (!isPlayingList || !isCurrentItem) {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused, and left alone when stopped.
                            if (isPlayingList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (!owner.audioService.isPaused()) {
                                } else {
                                    owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded entries are
                    // reconciled; no playback states are written.
                    int size2 = owner.playlist.size();
                    updated = false;

                    for(int i = 0; i < size2; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (owner.cacheService.isItemCached(fileName)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(fileName);
                                if (!cacheItem.pinned) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = networkAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            owner.cacheService.setItemFlag(fileName, true);
                                        } else {
                                            owner.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                } else {
                                    boolean fileExists = networkAvailable && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.cacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(fileName, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after a cancel or when no entry changed.
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: playback is handed over
                // only when the service has no list or already holds this one.
                boolean shouldStartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio593580_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list brings its own stored modes, so the screen's preferred modes
                    // are written over them before it is installed.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again through the manager, which also records it as
                    // the manager's current playlist.
                    savePlaylist();
                    if (shouldStartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateSeekBar();
                    refreshPlaybackUi();
                    isDebugLogEnabled();

                    if (audioService != null && Audio593580.this.isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    isCacheStatusEnabled();
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without an extra save, since expandPlaylist asks
                // the manager to save after expanding; the refresh animation is stopped even if no
                // list arrived.
                boolean shouldStartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio593580_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (shouldStartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheStatusEnabled();
                }
                hideRefreshProgress();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name PlaylistStatus does not define; only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if it is the same list
    private void applyPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The service's list is compared with this screen's playlist field, which callers
                // have already set to the new list. If it is identical, no index search is needed;
                // if it is a different list that isSameAs rejects, the method returns and the
                // service keeps its own list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is trusted only if, in the new list, it points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by URI, so the track survives a reload where item objects were
                    // recreated. Example: the service list says index 3, but the playing item now
                    // sits at position 5 of the new list, so index becomes 5.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is still invalid after the search leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state keeps saveListPosition recording the service's real
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save list if it can be expanded
        if (playlistExpandable) {
            if (!Audio593580_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Resetting serviceStartRequested lets the next onStart bind again.
            serviceStartRequested = false;
        }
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

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Applies the mode to the service, the screen's playlist and the icon, then stores it under
     * "REPEAT_MODE" with a synchronous commit, so getRepeatMode returns it immediately.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playlistModeText = newMode.name();
                editor.putString("REPEAT_MODE", playlistModeText);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode ) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int setColor = activeColor;
            // OFF uses the plain icon in the inactive color; ONE_TRACK uses the repeat-one icon;
            // ALL_TRACKS ends with activeColor applied by the shared call after the switch.
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                setColor = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                setColor = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                setColor = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(setColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the screen's playlist first, then the service's list only when its order no longer
     * matches the screen's, so a shared or already matching list is not shuffled a second time.
     * The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no screen playlist there is nothing to compare, so the service's list is
                // always shuffled.
                if (playlist != null ? !list.hasSameOrder(playlist) : true) {
                    list.shuffle();

                }
            }
        }
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String playlistModeText = newMode.name();
                editor.putString("PLAYLIST_MODE", playlistModeText);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int setColor = activeColor;
            // SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current
            // icon and switches to the active color.
            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                setColor = inactiveColor;
                break;
            case SHUFFLE:
                setColor = activeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(setColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when a bound service holds a playlist that isSameAs matches with this
     * screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls it. When this list is not
        // playing, every control is reset and the title shows the no_track placeholder.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                final String noTrackText = getString(R.string.no_track);
                setTitleText(noTrackText);
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                }
                else {
                    // The bar's maximum is the track duration, so progress values and seekTo
                    // positions use the same unit as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or shows the placeholder, so
                    // text set by broadcasts is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String titleText = audioService.getNowPlayingText();
                        setTitleText(titleText);
                    }

                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    seekPosition = audioService.getDuration();
                    timeText = (seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00";
                    setTotalTimeText(timeText);

                    // Starts the one-second progress loop; progressRunnable keeps reposting itself
                    // while playback continues.
                    if (audioService.isPlaying()) { // Update seekBar or post request to runner for one second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is playing; the time label
                        // follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(final String titleText) {
        // statusText mirrors the label's text; it is saved across rotation and compared with the
        // no_track string to tell a real title from the placeholder.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void updatePlayPauseButtons(final boolean isRunning) {
        // Exactly one of the two buttons is visible: pause only when the caller reports running
        // and the service holds this playlist, play in every other case.
        final boolean playing = isRunning && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service through serviceRef; if get() yields null,
            // refreshPlaybackUi shows the idle controls and the later blocks are skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            isDebugLogEnabled();
            if (audioService != null && Audio593580.this.isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's list; a service holding the same list is
                // kept as is, and the screen adopts the service's instance so both share one
                // current index and order.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    isCacheStatusEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCacheStatusEnabled();
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay is allowed when the service is stopped, or paused on another list; a
                // service paused on this list keeps its position, so returning to the screen does
                // not restart it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Selects the shared cache file "audio_cache.dat" and passes this screen's own cache
            // file name to mergeAndDelete.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio593580_cache.dat");
            isCacheStatusEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cachedStatus = null;
            isCacheStatusEnabled();
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The screen's playlist is handed over before starting, so the service plays
                    // this list at its current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Start play service
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", startTrack);
                    startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, the command goes to the service; otherwise only
                // the screen's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Each tap flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode.
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Save settings for next time

    @Override
    public void onPause() {
        // The list position and player state are stored on every pause, so they survive the
        // process being killed.
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the track info state, the refresh flags and the status text under the keys
        // onCreate reads; the dialog scroll offset is captured only while the info dialog is
        // showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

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

        // Save for redisplay on rotation
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes to the manager through
        // setCurrentPlaylist before the service starts.
        Intent i = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.action.SAVE", null, this, Audio593580_PlaylistManager.class);
        i.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593580_playlist.json");
        Audio593580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void expandPlaylist() {
        // The manager receives a seed list carrying the shared id, current modes and owner, while
        // the tracks come from the resource array ids in the extras; SAVE_AFTER_EXPANDING asks it
        // to write the result to the same JSON file. The application context is used for the
        // intent.
        Intent i = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593580_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio593580/playlist_9";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio593580_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593580_track_files);
        i.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593580_track_titles);
        i.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593580_track_descriptions);
        i.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593580_track_types);
        i.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593580_playlist.json");
        i.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone; each failure shows its own toast. Only when all pass
     * does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setRingtone(int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String errorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final String errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    private String getTypeLabel(final int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have labels; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    private void showRefreshProgress() {
        // With the menu item present the animation starts and the pending flag is cleared; without
        // it the flag is set so onCreateOptionsMenu starts the animation once the item exists.
        boolean progressNotVisible = true;
        if (refreshMenuItem != null) {
            progressNotVisible = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshInProgress = progressNotVisible;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void playTrackAt(final int index) {
        // The index is set on the playlist before the service receives it, and the item is read
        // from the adapter, so both must refer to the same list. Nothing is played without an
        // adapter item or a service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); // Updates audioService current playlist
            audioService.startIndex = 0;
            // Start play service
            audioService.setAutoResume(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Nulling the cached title view makes the next setTitleText look it up again.
            titleView = null;
            // When not yet bound, the play intent is also used to bind, and the UI refresh waits
            // for onServiceConnected.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences uses a file private to this activity, separate from getPrefs, which
            // holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        // The adapter is created on first use and only updated afterwards, so the list keeps its
        // adapter while the playlist is swapped.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593580));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same autoplay rule as onServiceConnected: a requested track first, then track 0 for
            // a fresh launch, each only if the service is stopped or paused on another list; with
            // neither request the method returns early.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            // Reached after either attempt, so a track request also clears the pending start
            // request.
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Scroll back to the saved list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text as title, then album, artist and year in parentheses, then the URI
     * when the item has one, all inside the listening_to string. Title "Hello", no album, artist
     * "Ana" and year "2001" give "Hello (Ana, 2001)". Without a title the URI alone is used.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String titleText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String albumText = "";
                    if (hasAlbum) {
                        albumText += album;
                        if (hasArtist) {
                            albumText += ", " + artist;
                        }
                        if (hasYear) {
                            albumText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        albumText += artist;
                        if (hasYear) {
                            albumText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        albumText += year;
                    }
                    trackTitle += " (" + albumText + ")";
                }
                titleText = trackTitle;
                // Append the link for items that have one
                if (audioItem.hasUri()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                titleText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 marks an item that is not
        // a row action.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Storing the item and showing the progress dialog starts the fetch, because
            // onPrepareDialog for id 3 reads pendingItem.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            break;
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String titleText = buildNowPlayingText(audioItem);
                            if (titleText.length() == 0) {
                                titleText = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 1:
                // Ringtone, notification and alarm first need the write-settings grant, then the
                // storage permission; each step resumes with the same type and position.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching and replacing an earlier one for another download.
                        final int downloadEventCode = IdGenerator.next();

                        final Playlist currentList = playlist;
                        String selectedTrackTitle = audioItem.title;
                        // Intent that starts playback once the download has finished
                        Intent playIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio593580_PlaylistManager.getActionPrefix());
                        if (selectedTrackTitle != null && !selectedTrackTitle.isEmpty()) {
                            playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", selectedTrackTitle);
                        }
                        final Intent loadIntent = Audio593580_PlaylistManager.createLoadIntent(this, "Audio593580_playlist.json");
                        playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, downloadEventCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(serviceIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
                // Download without playback, only for downloadable items that are not live
                // streams.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                        else {
                            cacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: {
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the stored progress resets;
                    // for other rows only the stored progress resets, which needs the bound cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Removes the cached copy, through the bound service or a DELETE intent to the
                // cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true; unknown groups went to the base class above.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; serviceStartRequested
            // keeps later onStart calls from binding again before the connection arrives.
            final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The filter lists the five player broadcasts that AudioServiceReceiver handles.
            final IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up the receiver for broadcasts from our services.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up the receiver for Ringtone-related broadcasts .
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The filter lists the five playlist-manager broadcasts handled by
            // PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Set up the receiver for PlaylistManager-related broadcasts .
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Receives the stream statistics loaded for a live stream
    private static final class DownloadTrackInfoCallback implements MetadataTask.LoadCallback {
        /**
         * Receives live stream data from the MetadataTask; showTrackInfo posts the UI work.
         */
        private final Audio593580 activity;
        private final AudioItem item;

        DownloadTrackInfoCallback(Audio593580 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(LoadResult trackData) {
            // showTrackInfo posts its dialog work to the activity's handler, so this may run off
            // the main thread.
            activity.showTrackInfo(item, trackData);
        }
    }

    // Receives the metadata read from an asset or file
    private static final class AssetTrackInfoCallback implements TrackInfoCallback {
        private final Audio593580 activity;
        private final AudioItem item;

        AssetTrackInfoCallback(Audio593580 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            TrackInfo found = info != null ? info : new TrackInfo(); // null: nothing was found
            String title = found.title, album = found.album, artist = found.artist, year = found.year;
            // Unlike showTrackInfo, this updates the dialogs directly, so it must be delivered on
            // the main thread.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingItem = null;
            // An empty tag title falls back to the playlist title; album, artist and year may be
            // null, and onPrepareDialog then hides their sections.
            activity.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    // Shows the basic track info when the asset could not be opened
    private static final class ShowTrackInfoRunnable implements Runnable {
        private final Audio593580 activity;
        private final AudioItem item;

        ShowTrackInfoRunnable(Audio593580 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Empty stats make showTrackInfo show only the playlist title and description.
            activity.showTrackInfo(item, LoadResult.emptyStats());
        }
    }

    // Closes the progress dialog when there is no item to show
    private static final class ShowNoItemRunnable implements Runnable {
        private final Audio593580 activity;

        ShowNoItemRunnable(Audio593580 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Removing dialog 3 also discards the cached progress dialog, so the next request
            // builds a new one.
            activity.removeDialog(3);
        }
    }

}
