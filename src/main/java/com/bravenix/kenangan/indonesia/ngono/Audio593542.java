/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from the Audio593542_track_* resource arrays or loaded and expanded by
 * Audio593542_PlaylistManager, whose answers arrive as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, audioConnection
 * and playlistChanged reconcile the activity's playlist with the service's, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes live in shared preferences and are pushed to
 * both playlists, while context menu entries set sounds, share, show track info and control
 * caching.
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
import android.text.format.DateUtils;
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

public class Audio593542 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;

    /**
     * Static, so every instance of the activity shares it; isParentReachable asks it whether the
     * parent activity can be navigated to.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background color taken from the toolbar swatch and applied to the music controls bar in
     * onToolbarSwatchReady; it keeps its default when the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; nearly every playback path
     * checks it for null because the service may not have connected yet.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection; while it is null, cache actions from the context menu fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * Obtained in onCreate; the three receiver fields below are registered on it in onStart and
     * unregistered and nulled in onStop, so a non-null receiver field means that receiver is
     * currently registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog is open; saved with the instance state and cleared by the
     * dialog's OK and cancel handlers, so a recreated activity knows whether to fill the dialog
     * again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Track info texts filled by showTrackInfo, read by onPrepareDialog when the info dialog is
     * shown, and carried through onSaveInstanceState so the dialog keeps its content across
     * recreation.
     */
    String trackTitle;
    String trackShoutcast;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;

    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; reset to 0 whenever fresh info is shown so a new track starts
     * at the top.
     */
    int trackInfoScrollY;

    /**
     * Item whose info lookup is in progress; a non-null value restored in onCreate sets
     * callCacheService, which makes the playlist load with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled when results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * URI that isNewHtml refuses; a live stream whose URI equals it skips the metadata task and
     * opens the dialog with empty stats. It is kept across recreation in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist goes through the manager service to be loaded or expanded; only then
     * does onStop save it and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true and both a playlist and a service are present, refreshPlaylistView or
     * onServiceConnected start track 0 if the service may auto-play, and then clear it so it fires
     * once.
     */
    private boolean refreshPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is restored from saved state.
     */
    private boolean needRefresh;
    /**
     * Records that showRefreshItem ran before the options menu existed, so onCreateOptionsMenu
     * expands the refresh item as soon as it is created.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list; replaced by manager broadcasts and, in onServiceConnected, by
     * the service's own object when both hold the same playlist.
     */
    private Playlist playlist;

    /**
     * cacheBound tracks the cache connection; infoLoader is cleared when the cache service
     * disconnects.
     */
    private boolean cacheBound;
    private CacheBinding infoLoader;

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBindRequested keeps
     * onStart from binding again while a bind is already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean configChanging;

    /**
     * Views looked up lazily by the setters below; titleView and seekBar are dropped in onStop so
     * a rebuilt layout is looked up afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; several paths compare it with the no_track string to
     * decide whether to replace or blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for active controls and a dimmer tint for inactive indicators; applyToolbarColors
     * replaces both from the theme or the toolbar swatch.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Current phase of the pause blink; the blinker shows the elapsed time when it is true, hides
     * it when false, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run
     * where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Gate the context menu entries and their handlers; all start true and are only read within
     * this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Resource id of the app name used in share fallback text; looked up in onCreate while it is
     * still -1.
     */
    int contextStringId = -1;

    /**
     * Sound request and track index waiting on a permission answer; -1 means nothing is pending,
     * and the two are always set and reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView first sees both a playlist
     * and a bound service.
     */
    private int autoPlayTrack = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A swatchTextColor of -1 means no swatch, so the icon color comes from the toolbar theme's
     * text color, and if the theme attribute does not resolve the previous iconColor stays.
     * accentColor is the theme's inactive variant of iconColor. Every view is null-checked because
     * the music controls stub may not have been inflated.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor != -1) {
            iconColor = swatchTextColor;
        } else {
            final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }

        // accentColor starts equal to iconColor and is only dimmed when the toolbar theme
        // attribute resolves to a nonzero resource.
        accentColor = iconColor;
        final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        // Update main UI
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleHeader = (TextView) findViewById(R.id.track_title);
        if (titleHeader != null) {
            titleHeader.setTextColor(iconColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to iconColor later when their mode is on.
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Lowercases Audio and appends the suffix, giving audio_event.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor to trackIndex, then acts only when the adapter has an item there
     * and the service is bound. It hands the whole playlist to the service, turns auto-resume off
     * and sends the play action with TRACK_INDEX through startService, so playback can continue
     * after the activity unbinds in onStop.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                // Hand the playlist to the audio service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropped so the next setTrackTitle call looks the title view up again.
                titleView = null;

                // If the binding is gone, bind with the same intent and let onServiceConnected
                // refresh the UI; otherwise refresh it now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount, a removed card or any other state returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
     * newer releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     * The result hides the ringtone entry in the context menu and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to labels for user messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives in
     * the separate per-activity file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF through the default, so null comes back only when the preferences
     * object itself is null. A stored string that is not a RepeatMode constant name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPreference() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            if (value != null) {
                return Playlist.RepeatMode.valueOf(value);
            }
        }

        return null;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are consulted only when
     * loadRepeatPreference returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPreference();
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
     * Same rules as loadRepeatPreference, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode loadShufflePreference() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            if (value != null) {
                return Playlist.ShuffleMode.valueOf(value);
            }
        }

        return null;
    }

    /**
     * Stored preference first, then the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePreference();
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
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION, for example when one tall row fills the screen. With a playlist it also stores
     * the player state and current index. commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the stored row, or row 0 if none was stored; refreshPlaylistView calls it after
     * each adapter update.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist so both agree, redraws the indicator and
     * persists it. The toast appears only for a non-empty message, so menu choices, which pass
     * null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * OFF draws the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending with iconColor from the final call; an unknown mode returns
     * early with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
     * passes 0 when track info is being restored and DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
     * otherwise.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.action.LOAD",
                null, this, Audio593542_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593542_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. Playback only counts when the service holds this
     * activity's playlist, so while the service plays another playlist the play button stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True when the service and playlist both exist and the service's playlist isSameAs this one;
     * it does not look at the playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Remembers the request, then asks whether to open the system write-settings screen for this
     * package. OK launches it with request code 50, answered in onActivityResult; the negative
     * button or a cancel clear the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm. Without
     * storage permission it either explains first with a dialog or requests directly, and
     * onRequestPermissionsResult finishes the job; with permission it applies at once. Any other
     * code with permission granted only clears the pending pair.
     */
    private void requestWriteAndApply(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio593542.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * menuItemId is a playlist index. Checks run in order: storage mounted, playlist present,
     * index valid, not a live stream, telephony for ringtones only; each failure shows its own
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setItemAsSound(int menuItemId, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(menuItemId)) {
                    item = playlist.getItem(menuItemId);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // a ringtone needs it.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is forced visible because the blinker may have stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when shuffling. The service's playlist
     * gets the same mode; when shuffling it is reshuffled only if there is no local playlist or
     * its order differs from the local one. Then the indicator is redrawn and the mode persisted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and then
     * reused for every message.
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
     * SEQUENTIAL uses the accent tint, SHUFFLE keeps its current drawable with iconColor, and an
     * unknown mode returns early with the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Polls the service position about once a second and reposts itself only while the service is
     * playing, so a pause or stop ends the loop. A position of -1 shows 0:00, and the SeekBar
     * clamps the -1 progress to its minimum.
     */
    final private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Each tick sets the time view from blinkVisible and then flips the flag, so the elapsed time
     * blinks while paused; it is started on the Paused state and ended by stopBlinking.
     */
    final private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, selects audio_cache.dat as the cache and then merges the activity-named cache
     * file into it through mergeAndDelete. On disconnect only the flags and infoLoader are
     * cleared; cacheService keeps its last reference.
     */
    final private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio593542_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Looks the seek bar up afresh each time. Without a service, or while the service holds
     * another playlist, it shows the idle state and returns; otherwise it sets range, title, times
     * and the seek listener from the service and starts the position poller while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }

            // Without a track the bar stays at 0 but remains enabled.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when the title view has
                // not been looked up, no text was set, or it still shows the no_track placeholder,
                // so an error message set earlier is kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 means unknown and shows 0:00, as a position of -1 does above.
                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags act: they seek the service while it still holds this playlist and
            // always update the elapsed-time label. Programmatic setProgress calls arrive with
            // fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onProgressChanged(SeekBar seekbar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Takes the service from the binder's serviceRef and refreshes the player UI. It then
     * reconciles playlists, may auto-play a requested track, and finally redraws the shuffle and
     * repeat indicators from the stored modes.
     */
    final private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist receives this one, with auto-resume
                    // turned off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    final boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped OR (paused AND on another
                    // playlist). Example: paused on this same playlist gives false, so an
                    // auto-play request is dropped instead of restarting the paused track.
                    final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlaylistSame;
                    // autoPlayTrack is cleared whether or not it played, together with
                    // refreshPending, so each request is tried only once.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        if (canAutoPlay) {
                            playTrackAt(0);
                        }
                        refreshPending = false;
                    }
                }
            }

            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * If the menu already exists the refresh item's action view is expanded at once; otherwise
     * progressWhenReady tells onCreateOptionsMenu to do it later.
     */
    private void showRefreshItem() {
        boolean needDelay = true;
        if (refreshItem != null) {
            needDelay = false;
            MenuItemCompat.expandActionView(refreshItem);
        }

        progressWhenReady = needDelay;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Builds a playlist shell carrying id, load mode, the stored modes and owner name, stores it
     * as the manager's current playlist, then sends EXPAND with the ids of the four track resource
     * arrays and the JSON file name. SAVE_AFTER_EXPANDING asks the manager to write the file;
     * PLAYLIST_EXPANDED reports the result, and the spinner runs until hideRefreshItem.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio593542_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio593542/playlist_5";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio593542_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593542_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593542_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593542_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593542_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593542_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener;
     * later calls only swap its playlist. After restoring the scroll position it applies the same
     * auto-play rule as onServiceConnected. Example: service paused on this playlist with
     * autoPlayTrack 3 clears the request without playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593542));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playAutoPlay = audioService.isStopped();
                if (!playAutoPlay && audioService.isPaused()) {
                    final boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    playAutoPlay = !isPlaylistSame;
                }

                if (playAutoPlay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playRefresh = audioService.isStopped();
                if (!playRefresh && audioService.isPaused()) {
                    final boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());
                    playRefresh = !isPlaylistSame;
                }

                if (playRefresh) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * stats is compared by reference with the emptyStats() value. For real stats the title gains
     * the stats description after a blank line, and the status, listener counts, peak, maximum and
     * bitrate each take one line. Artist, album and year are always cleared, so onPrepareDialog
     * hides their rows.
     */
    private void showTrackInfo(AudioItem item, LoadResult stats) {
        String shoutcast = "";

        if (stats != null && stats != LoadResult.emptyStats()) {
            final String separator = System.getProperty("line.separator");

            trackTitle = item.title;
            if (stats.getDescription().length() > 0) {
                trackTitle += separator + separator;
                trackTitle += stats.getDescription();
            }

            shoutcast += getString(stats.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast += separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            shoutcast += separator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
            shoutcast += separator + getString(R.string.metadata_max_listeners, stats.maxListeners);
            shoutcast += separator + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackTitle = item.title;
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, which is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.action.SAVE",
                null, this, Audio593542_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593542_playlist.json");

        Audio593542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resets the seek bar and elapsed time but leaves the total time as it is.
     */
    private void resetPlayerTimes() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Callers assign the field playlist before calling, so playlist and newPlaylist are the same
     * object here. If the service holds a different playlist that is not isSameAs the new one, it
     * returns and the service keeps its own. Otherwise the current track (unless identical) and
     * player state move to the new playlist, which is then handed to the service; a service
     * without a playlist simply receives it.
     */
    private void playlistChanged(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the track the service is on over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is trusted only while, in the new list, it points at the item
                    // the service is playing. Otherwise the item is searched for in the new list,
                    // first as an item and then by URI, so a rebuilt list with new objects still
                    // finds the track. If the service has no current item, the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the playlist that is about to replace
                // the service's one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateRepeatIndicatorsForPlaylist() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False without a bound cache service or for a null or empty name; otherwise it checks that
     * the file at the cache's path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Builds share text: the title with a bracketed list of whichever of album, artist and year
     * are non-empty, then the URI when the item has one. Example: title Song, album Best, no
     * artist, year 1999 and a URI give Song (Best, 1999), a space and the URI. Without a title
     * only the URI is used; the result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && (item.title != null) && item.title.length() > 0) {
            String title = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);

            if (haveAlbum || haveArtist || haveYear) {
                title += " (";
                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }

                title += ")";
            }

            if (item.hasUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }

            nowPlayingText = title;
        } else if (item != null
                && (item.uri != null)
                && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Walks the playlist in the background and brings cache entries in line with the files on disk
     * and with the service's playback, returning whether any entry changed so onPostExecute can
     * redraw the list. The activity field must be set before execute. The loops check isCancelled
     * on each item, so onStop's cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio593542 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // isRemoveCacheFilesEnabled holds CacheSettings.isCacheEnabled(); when it is false
                // every pinned or downloaded entry is handled as if its file were missing.
                final boolean isRemoveCacheFilesEnabled = CacheSettings.isCacheEnabled();
                final boolean isCacheSetToDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isPlaylistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // While the service plays another playlist, currentItem is AudioItem.empty()
                    // rather than the service's item.
                    final AudioItem currentItem = (isPlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;
                            final boolean isCurrentItem = AudioItem.areSame(item, currentItem);

                            // Only entries the cache service already knows are examined; others
                            // are left for the current-track step below.
                            if (activity.cacheService.isItemCached(filename)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                // An entry flagged as pinned keeps the flag only while
                                // CacheSettings.isCacheEnabled() is true and its cache file
                                // exists. Otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    boolean undownloadedBecauseFileMissing = false;
                                    if (!isRemoveCacheFilesEnabled ||
                                            !activity.isCachedFilePresent(cacheItem.fileName)) {  // Cache file does not exist
                                        undownloadedBecauseFileMissing = true;
                                    }
                                    if (undownloadedBecauseFileMissing) {
                                        // Tell CacheService that file is gone
                                        activity.cacheService.setItemFlag(filename, false);

                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean requeued = true;
                                    if (!isRemoveCacheFilesEnabled ||
                                            !activity.isCachedFilePresent(cacheItem.fileName)) {  // Cache file does not exist
                                        requeued = false;
                                    }
                                    if (requeued) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        // Tell CacheService that file is gone
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED entry starts downloading when
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current track of this
                                // playlist is marked STOPPED.
                                if (isCacheSetToDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylistSame || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; any other service state leaves the
                            // entry as it is.
                            if (isPlaylistSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(filename,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String filename = item.uri;

                            if (activity.cacheService.isItemCached(filename)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                if (cacheItem.pinned) {
                                    boolean undownloadedBecauseFileMissing = false;
                                    if (!isRemoveCacheFilesEnabled ||
                                            !activity.isCachedFilePresent(cacheItem.fileName)) {  // Cache file does not exist
                                        undownloadedBecauseFileMissing = true;
                                    }
                                    if (undownloadedBecauseFileMissing) {
                                        // Tell CacheService that file is gone
                                        activity.cacheService.setItemFlag(filename, false);

                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean requeued = true;
                                    if (!isRemoveCacheFilesEnabled ||
                                            !activity.isCachedFilePresent(cacheItem.fileName)) {  // Cache file does not exist
                                        requeued = false;
                                    }
                                    if (requeued) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        // Tell CacheService that file is gone
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            return playlistChanged;
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list view still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object o) {
            final Boolean playlistChanged = (Boolean) o;
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent message) {
        }
    }

    /**
     * Every broadcast is ignored while the service holds another playlist, so another screen's
     * playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; valueOf
                // throws otherwise.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and the new title straight away and resets
                    // the times before any position arrives.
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

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;

                    // Stopped resets the times and blanks the title, unless the title already
                    // shows the no_track placeholder.
                    case Stopped:
                        resetPlayerTimes();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track; while the service is stopped and a real
                // title is showing, the title is blanked instead of updated.
                String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
                return;
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title.
                final String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent message) {
            final String action = message.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent message) {
            final String action = message.getAction();

            // isSamePlaylist is computed before the field is replaced: true when the service has
            // no playlist or holds the old one. The loaded playlist takes the stored repeat and
            // shuffle modes, is reconciled with the service, shown, saved and, if isSamePlaylist,
            // handed to the service; then the player UI is refreshed and a paused player blinks.
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist playlistToPromote = Audio593542_PlaylistManager.getCurrentPlaylist();
                if (playlistToPromote != null) {
                    playlist = playlistToPromote;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistChanged(playlist);

                    refreshPlaylistView();
                    updateRepeatIndicatorsForPlaylist();

                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }

                return;
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was accepted, so it is rebuilt through the manager.
                expandPlaylist();
                return;
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same promotion as for a loaded playlist but without savePlaylist, since the
                // expand request already asked the manager to save; the spinner is hidden even
                // when no playlist came back.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio593542_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistChanged(playlist);

                    refreshPlaylistView();
                    updateRepeatIndicatorsForPlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
                return;
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is handled, by stopping the spinner; an unknown status name
                // makes valueOf throw.
                final String statusName = message.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593542_activity_title);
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
     * Sets up views and listeners, restores saved state, then chooses how to obtain the playlist:
     * load it through the manager, build it directly from resources, or wait for a manager job
     * already running. Service binding and receiver registration follow later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593542_activity_title);

        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares instead of giving it the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (contextStringId == -1) {
            contextStringId = AppInfo.getNameResId(this);
        }

        // Restore state
        boolean callCacheService = false;

        // Restores the track info dialog state, the title and the menu flags. A pending lookup
        // item sets callCacheService so the playlist below loads with maximum age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                callCacheService = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if a track should be played automatically
        final Intent message = getIntent();
        if (message != null) {
            // AutoPlayTrack defaults to -1, which means no auto-play.
            autoPlayTrack = message.getIntExtra("AutoPlayTrack", -1);
            message.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // When the manager is not loading or expanding, expandable playlists are requested from
        // it, with the answer handled by PlaylistManagerReceiver, and others are built
        // synchronously from the four resource arrays and shown at once. When a job is running, a
        // fresh start only recomputes the flags, and a running expansion shows the spinner.
        if (!Audio593542_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593542_track_types, R.array.Audio593542_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load playlist from the manager service
                loadPlaylistWithMaxAge(showingTrackInfo || callCacheService ? 0 : (DateUtils.DAY_IN_MILLIS));
            } else {
                // Expand the playlist directly, no need to go through manager service
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio593542/playlist_5";
                final Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio593542_track_files,
                        R.array.Audio593542_track_titles,
                        R.array.Audio593542_track_descriptions,
                        R.array.Audio593542_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio593542_track_types, R.array.Audio593542_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio593542_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so theme colors are used until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    /**
     * A bgColor of -1 leaves the controls background alone; a textColor of -1 makes
     * applyToolbarColors fall back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout ctl = (LinearLayout) findViewById(R.id.music_controls);
            if (ctl != null) {
                ctl.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, registers the three
     * receivers on the local broadcast manager, and refreshes the player UI, which shows the idle
     * state until onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The local broadcast manager only delivers broadcasts sent within this process, so
            // these receivers hear the app's own services.
            IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593542.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so it survives leaving the screen; configChanging
     * is reset here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist that the manager is not saving or expanding is written out before the
        // activity goes into the background.
        if (playlistExpandable && !Audio593542_PlaylistManager.isSavingOrExpanding(this)) {
            // Save current playlist; it's expandable and it has not yet been saved
            savePlaylist();
        }

        // The sync task is cancelled with interruption allowed, and its loops also stop at the
        // next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // After unbinding, the service keeps running only if it was also started with
        // startService, as playTrackAt and the play button do.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Writes everything onCreate restores; the dialog scroll offset is read from the live view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any info lookup and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog
                .Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. prev and next drive the service only while it holds this playlist; otherwise they
     * move the local cursor and redraw the rows without playing. The indicators toggle shuffle and
     * cycle repeat OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hand the playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * The group id names the action and the item id carries the playlist index, which
     * onContextItemSelected reads back with getItemId. Info is added when the item exists,
     * notification, alarm and share for any valid index, and ringtone only with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id; -1 goes to the base
     * class. Groups 1 to 3 take the write-settings path first when needed, then the storage path,
     * to set the track as ringtone, notification or alarm sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndApply(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndApply(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndApply(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                return true;

            // Share builds the text with buildNowPlayingText and falls back to a listening_to line
            // with the app name when it is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getName(this, contextStringId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio593542.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio593542.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;

            // Remembers the item and opens the progress dialog; onPrepareDialog starts the lookup
            // for it.
            case 6:
                if (playlist != null) {
                    final AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        trackInfoItem = infoItem;
                        showDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                }
                return true;

            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Group 19 deletes the cached copy, directly when the cache service is bound and
            // through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    final AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(deleteItem.uri);
                        }
                    }
                }
                return true;

            // Groups 16 and 17 pause or stop only when the chosen row is the current track of the
            // playlist the service holds; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    final boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Group 18 rewinds to 0: the playing track is seeked and its cache progress reset,
            // while another track only has its cache progress reset, and only with a bound cache
            // service. Rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean didChange = false;
                    final boolean isPlayingItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        didChange = true;

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        didChange = true;
                    }

                    if (didChange) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Group 13 cancels a download, which needs a bound cache service.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem removeItem = playlist.getItem(index);
                        if (removeItem != null) {
                            cacheService.cancelDownload(removeItem.uri);
                        }
                    }
                }
                return true;

            // Group 12 downloads a downloadable, non-live item without auto-play.
            case 12:
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(index);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadSimple(cacheItem.uri);
                        }
                    }
                }
                return true;

            // Group 11 downloads and then plays: a PLAY intent carrying the track index, playlist
            // id, manager prefix, title and a pending intent that reloads the saved playlist is
            // wrapped in a PendingIntent and given to the cache service as its auto-play intent.
            case 11:
                if (playlist != null) {
                    final AudioItem itemToPlay = playlist.getItem(index);
                    if (itemToPlay != null && itemToPlay.isDownloadable() && !itemToPlay.type.isLiveStream()) {
                        // Request codes come from IdGenerator because PendingIntent.getService
                        // with flags 0 returns the existing PendingIntent for an equal intent and
                        // request code, keeping its old extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist itemPlaylist = playlist;
                        final String title = itemToPlay.title;
                        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio593542_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                        }
                        final Intent loadPlaylistIntent = Audio593542_PlaylistManager.createLoadIntent(Audio593542.this, "Audio593542_playlist.json");
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        final PendingIntent playbackPendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        // A null PendingIntent shows an error toast instead of starting the
                        // download.
                        if (playbackPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(itemToPlay.uri, false, true, playbackPendingIntent);
                            } else {
                                intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", itemToPlay.uri);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT",
                                        playbackPendingIntent);

                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu, pins the share item when enabled, and keeps the refresh item only
     * when needRefresh; a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didAction = false;

        switch (item.getItemId()) {
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didAction = true;
                break;

            // Saves the scroll position before rebuilding so refreshPlaylistView can restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                didAction = true;
                break;

            // With a track loaded in the service the text comes from its now-playing text plus the
            // current item's URI; otherwise from the playlist's current item. An empty result
            // falls back to a listening_to line with the app name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String titleToShare = audioService.getNowPlayingText();
                    if (titleToShare != null && titleToShare.length() > 0 &&
                            !titleToShare.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleToShare);
                    }

                    final AudioItem podcastItem = audioService.getCurrentItem();
                    if (podcastItem != null && podcastItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += podcastItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(
                            this, contextStringId));
                }

                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);

                didAction = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                didAction = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices from the menu apply only once a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didAction = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didAction = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didAction = true;
                }
                break;

            default:
                break;
        }

        return didAction || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                final MenuItem modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, each section (artist, album, year, statistics, description) shows its
     * heading, rule and text when its field is non-empty and hides all three otherwise; the title
     * falls back to track_has_no_title. For the progress dialog it starts the lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted to the view's queue so it runs after the text set
                        // above has been laid out.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_ID) {
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;

                // Live streams use MetadataTask unless their URI matches lastBadHtml, in which
                // case the info dialog opens with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final Audio593542$16 target = new Audio593542$16(this, item);
                        final MetadataTask task = new MetadataTask(target);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoAndOpen(item, LoadResult.emptyStats());
                    }
                } else {
                    trackInfoItem = item;
                    final Audio593542$17 target = new Audio593542$17(this, item);
                    // Assets are opened through the AssetManager, prefixed by the playlist folder
                    // when there is one; example: folder sounds and URI a.mp3 open sounds/a.mp3.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(target);
                        infoTask = task;

                        try {
                            String filename = item.uri;

                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio593542$18(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets go to FileMetadataTask
                        // with their URI.
                        final FileMetadataTask task = new FileMetadataTask(target);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item pending, a runnable is posted to the handler instead of starting a
                // lookup.
                if (handler != null) {
                    handler.post(new Audio593542$19(this));
                }
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String ripHtmlUrl) {
        boolean newHtml = (ripHtmlUrl != null);
        if (newHtml) {
            if (ripHtmlUrl.equals(lastBadHtml)) {
                newHtml = false;
            }
        }
        return newHtml;
    }

    /**
     * Clears the task state at once, then on the UI thread swaps the progress dialog for the info
     * dialog. showingTrackInfo is set before showDialog because onPrepareDialog only fills the
     * view while it is true.
     */
    void showTrackInfoAndOpen(final AudioItem item, final LoadResult stats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    showTrackInfo(item, stats);
                    trackInfoScrollY = 0;  // Starting fresh, start at top
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup task has ended.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * No item waits for its track info any more.
     */
    void clearPendingTrack() {
        trackInfoItem = null;
    }

    /**
     * The track info dialog shows its new fields from the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * On return from the write-settings screen, a granted permission continues with the storage
     * step for the pending request and a refusal clears it; resultCode is not consulted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestWriteAndApply(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 set the pending track as ringtone, notification or alarm sound when the first
     * result is granted; an empty grantResults, as after an interrupted request, counts as denied.
     * The pending pair is cleared after every result, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: refreshes the ad, then re-expands when the manager's status
     * is EXPANDED or reloads with a one-day maximum age when it is SAVED; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio593542_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and its OK and cancel clear showingTrackInfo. The progress dialog's cancel stops a running
     * lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO_ID:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Ensure caller knows not to restore
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Ensure caller knows not to restore
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GET_TRACK_INFO_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Without a running task, cancelling only dismisses the dialog and leaves
                        // trackInfoItem as it is.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Reloads the ad into the content ad layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Must equal the request code passed to startActivityForResult in requestSettingsPermission,
     * where it appears as the literal 50.
     */
    private final static int REQUEST_CHANGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids that route onCreateDialog and onPrepareDialog between the info dialog and the
     * progress dialog.
     */
    private final static int DIALOG_SHOW_TRACK_INFO_ID = 2;
    private final static int DIALOG_GET_TRACK_INFO_ID = 3;
}
