/*
 * Lists audio tracks with mini playback controls, drives a bound AudioService through start
 * intents, and mirrors its state from local broadcasts onto the seek bar, time labels, title and
 * play/pause buttons. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio593753_PlaylistManager, which hands it back
 * through its static current playlist and announces it to PlaylistManagerReceiver. Context-menu
 * actions share tracks, manage cached downloads, show track details in two managed dialogs, and
 * set ringtones after permission steps held in pendingType and pendingItemId. Binding and
 * receivers live between onStart and onStop.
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

public class Audio593753 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private int screenRotation = -1;
    /**
     * Playlist index requested through the launching intent's "AutoPlayTrack" extra, or -1 for
     * none. Whichever of onServiceConnected and refreshAdapter first has both a playlist and a
     * service consumes it and sets it back to -1, so the request is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it; the
     * dialog code posts through it to remove dialog 3 and show dialog 2 outside the callbacks that
     * trigger them.
     */
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase read and then flipped by blinkHelper's callback: when true the next run shows
     * the current-time label, when false it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * These four flags gate the context-menu entries and their handlers for alarm, notification,
     * ringtone and share; nothing in this class changes them from true.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested is
     * set when bindService is called and cleared in onStop only after an unbind, so onStart does
     * not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction is true when the playlist is expandable; onCreateOptionsMenu then keeps
     * the refresh item instead of removing it. It is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu replays
     * the expansion once refreshMenuItem has been found.
     */
    private boolean startProgressPending;
    /**
     * Whether the resource arrays describe a playlist that the manager must expand; it chooses
     * between the manager path and the static build in onCreate, and gates onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Resource id from AppInfo.getNameResId, fetched once in onCreate while still -1; the share
     * fallbacks pass it to AppInfo.getName when no track text is available.
     */
    int stationId = -1;
    /**
     * Ringtone request carried across the permission dialogs and the settings screen: the type is
     * 1 ringtone, 2 notification sound or 3 alarm sound, and doubles as the permission request
     * code; the item id is the playlist index. Both are -1 when nothing is pending, and each way
     * out of the flow resets them.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    /**
     * Colour supplied by onToolbarSwatchReady for the controls' background; it stays 0 until then.
     */
    private int toolbarColor;
    /**
     * accentColor tints the controls and the "on" state of the shuffle and repeat indicators,
     * activeColor their "off" state; both start at the same literal and are recomputed by
     * applyToolbarColors.
     */
    private int accentColor = 0xdfffffff,
            activeColor = 0xdfffffff;

    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean shareMenuVisible = true;

    /**
     * Callback run by BlinkTimer between startTimeBlink and stopTimeBlink, which the code uses
     * while the service is paused on this playlist. Each run toggles the current-time label
     * between visible and invisible, and does nothing until that label has been looked up and
     * cached.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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
     * Polls the service's position into the seek bar and current-time label. It reposts itself
     * after 1000 ms only while isPlaying() is true, so the loop ends on its own when playback
     * pauses or stops; refreshPlaybackControls and nothing else starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has none; the bar receives the -1 and the
                // label shows "0:00" instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));

                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private static boolean enabled = true;

    /**
     * Builds share text for one item and wraps it in the listening_to string. A non-empty title is
     * followed by the non-empty fields among artist, album and year in parentheses and then, when
     * hasUri() is true, by the uri; an empty title is replaced by the uri alone. Example: title
     * "Song", artist "A", no album, year "1999", uri "a.mp3" gives "Song (A, 1999) a.mp3". A null
     * item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas go only between present fields: album and year without artist give "
                // (Album, 1999)", a year alone gives " (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores type and id in the fields first, because the rationale dialog and
     * onRequestPermissionsResult read them from there rather than from parameters. With
     * WRITE_EXTERNAL_STORAGE already granted it calls setRingtone at once and clears the request;
     * otherwise it asks for the permission, with the type as request code, either directly or
     * after a rationale dialog. Callers reach it only once canWriteSettings() is true.
     */
    private void startWithStoragePermission(int type, int id) {

        // Store the information we'll need when we return from the permission dialog
        pendingType = type;
        pendingItemId = id;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Not granted yet: shouldShowRequestPermissionRationale is true when the user has declined
        // before without choosing not to be asked again, so an explanation is shown first.
        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Don't have permission. Should we show a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show a rationale for needing the permission, then request permission
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons; OK requests the permission with the
                        // stored type as request code, while Cancel or any other button clears the
                        // pending request because no permission request will follow.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio593753.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back-button or outside-touch dismissal abandons the request the same way
                        // as Cancel.
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });

            } else {

                // No rationale needed. Just request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {

            // We already have permission. Proceed normally instead of waiting for the result to come back.
            switch (type) {
                // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
                // other type sets nothing but still clears the pending fields below.
                case 1:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }

    }

    /**
     * Since API 23 the permission to change system settings is not granted through
     * requestPermissions; the user toggles it on a system settings screen. This stores the
     * request, explains the need, and on OK opens that screen with request code 50 so that
     * onActivityResult can continue with startWithStoragePermission.
     */
    private void startWithWriteSettingsPermission(int type, int id) {
        pendingType = type;
        pendingItemId = id;

        // Ask the user to grant the write settings permission in the system settings
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The action string is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        // and the package: URI, which names the package this class is in, opens
                        // the entry for that single app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Starts the playlist manager service with the LOAD action for the saved playlist file and a
     * maximum age in milliseconds. It returns at once; the outcome arrives later as the
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.action.LOAD", null, this, Audio593753_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593753_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so callers switch on the button value; the cancel
     * listener covers dismissal without pressing a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Connection for AudioService, bound in onStart and playTrackAt. On connect it stores the
     * service, redraws the controls and reconciles playlists: a non-empty service playlist that
     * isSameAs ours replaces our instance so both sides share one object, otherwise ours is pushed
     * to the service. Then a pending auto-play track, or track 0 after a refresh, starts only when
     * the service is stopped, or paused on another playlist.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startIndex is reset to 0 and auto-resume switched off alongside the
                            // hand-over, as playTrackAt also does.
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }

                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads stopped OR (paused AND on another
                    // playlist). Example: the service paused on this same playlist gives false, so
                    // neither the notification's track nor a refresh restarts what the user
                    // paused.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !currentPlaylist;
                    if (autoPlayTrack >= 0) {
                        // Auto play a track requested from the notification center.
                        if (canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        // Cleared whether or not the track started, so the request is not retried
                        // on a later connection.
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

            // Icons refresh last, reading the modes through getShuffleMode and getRepeatMode now
            // that the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio593753_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * The list shown by the adapter; null until built in onCreate or delivered by the playlist
     * manager. onServiceConnected may replace it with the service's own instance, in which case
     * changes made here land in the service's playlist as well.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

    private CacheBinding cacheHandle;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Set while the track-info dialog (id 2) is open and cleared by its OK button or cancel; saved
     * in the instance state so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track-info dialog, filled by applyTrackInfo and the file-info callback
     * and carried through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured on save and reapplied in
     * onPrepareDialog; set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is open; onPrepareDialog
     * reads it when dialog 3 is shown, and it is saved as a parcelable so it survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Background lookup started for pendingItem; cancelled when dialog 3 is cancelled or the
     * activity is destroyed, and cleared as soon as results are applied.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by differsFromLastHtml: a live stream whose uri equals it skips the metadata
     * request. It is restored from the "LastBad7Html" state key.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, and saved so
     * onCreate can put it back.
     */
    private String statusText;

    /**
     * Picks the two tint colours and applies them to the mini controls. A toolbarColor of -1 takes
     * accentColor from the toolbar theme's text colour, leaving it unchanged if that theme
     * attribute does not resolve; any other value is used directly. activeColor is derived from it
     * with ThemeUtils.getInactiveColor, or equals it without the theme. Called with -1 from
     * onCreate and with the status-bar colour from onToolbarSwatchReady.
     */
    private void applyToolbarColors(int toolbarColor) {

        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = toolbarColor;
        }

        /* Create a slightly different accent color to use for items that are highlighted */
        activeColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        /* Mini playback controls */

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the fields of the same name, so the cached views used by
        // setTrackTitle, setCurrentTimeText and setTotalTimeText are not set here.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get activeColor here; updateShuffleIcon and
        // updateRepeatIcon later switch them to accentColor when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, our playlist, the indicator and
     * the "REPEAT_MODE" preference, stored as the enum name that loadRepeatMode parses back. A
     * null or empty statusText skips the toast, which is how the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously and reports the result, unlike apply(), so the
                // stored mode is in place before the toast shows.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's, persists it under
     * "PLAYLIST_MODE" and updates the indicator. Turning shuffle on reorders our playlist at once;
     * the service's playlist is reshuffled only when hasSameOrder says its order differs from
     * ours, so a service playlist whose order already matches is kept as it is. Turning shuffle
     * off only changes the mode field and leaves the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                playingPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist != null) {
                        if (!playingPlaylist.hasSameOrder(playlist)) {
                            playingPlaylist.shuffle();
                        }
                    } else {
                        playingPlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }

    }

    /**
     * Request code 50 is the write-settings screen opened by startWithWriteSettingsPermission. The
     * result code is not used: canWriteSettings() is checked again, and when the user granted
     * access the saved request moves on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    startWithStoragePermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the activity explicitly; CacheSyncTask calls it with its owner and a cache record's
     * fileName. True only when the cache service is set, the key is non-empty and a file exists at
     * the path getCachedPath gives for that key.
     */
    private static boolean isCachedFile(final Audio593753 activity, String cacheKey) {
        return (activity.audioCacheService != null
                && cacheKey != null && cacheKey.length() > 0
                && new File(activity.audioCacheService.getCachedPath(cacheKey)).exists());
    }

    /**
     * True for a non-null id that differs from lastBadHtml; a null id gives false. In
     * onPrepareDialog, false makes a live stream show empty statistics instead of starting a
     * MetadataTask.
     */
    private boolean differsFromLastHtml(final String id) {
        return id != null && !id.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593753_activity_title);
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
    protected boolean isParentReachable() {
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the mini controls. Play gives our playlist to the service and starts it at the
     * playlist's current index (0 without a playlist); pause and stop send the service's own
     * actions. Prev and next move the service when it plays this playlist, and otherwise only move
     * our playlist's cursor and redraw the rows, so nothing starts. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The action strings and class come from the bound instance, so play, pause and stop
            // do nothing until onServiceConnected has set audioService.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist already guarantees a non-null audioService here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without the service on this playlist, only our playlist's current index
                    // moves and the rows are redrawn; the play button later starts from that index
                    // through getCurrentIndex.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Example: from ONE_TRACK a tap stores ALL_TRACKS and shows repeating_all_songs; a
                // further tap returns to OFF.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reuses one Toast created on first use, updating its text and showing it again on every call;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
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

    private Toast toast = null;

    /**
     * Row taps play the tapped index; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the playlist index, which
     * onContextItemSelected reads back. An invalid index leaves the menu empty, and the ringtone
     * entry also needs canSetRingtone, so a device reporting no phone type never sees it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {

                // Set the header
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && canSetRingtone()) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as playlist index; an item id of -1 or an
     * unknown group goes to super. Ringtone groups secure write-settings access and storage
     * permission before setRingtone; download groups act through AudioCacheService or, when it is
     * not set, through start intents for it; pause, stop and rewind act only on the service's
     * current track of this playlist. Every handled group returns true even when its checks let
     * nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {

                // Track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Set as ringtone
                case 1:
                    if (ringtoneEnabled) {
                        // Order of the ringtone chain: write-settings access (explanation dialog
                        // and settings screen when missing), then storage permission, then
                        // setRingtone; groups 2 and 3 follow the same pattern.
                        if (canWriteSettings()) {
                            startWithStoragePermission(1, itemId);
                        } else {
                            startWithWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                // Set as notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startWithStoragePermission(2, itemId);
                        } else {
                            startWithWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                // Set as alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startWithStoragePermission(3, itemId);
                        } else {
                            startWithWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                // Share
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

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

                // Download and play when done
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from IdGenerator for each PendingIntent:
                            // PendingIntents that differ only in extras count as equal, so with
                            // flags 0 a reused code would return an earlier one still carrying its
                            // old track index.
                            int nextId = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            // The play intent waits inside a PendingIntent until the download is
                            // done; it carries the track index, the playlist id, the manager's
                            // action prefix and, when present, the title.
                            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio593753_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                            }

                            // Also add an intent that can be used to load the current playlist
                            Intent loadIntent = Audio593753_PlaylistManager.createLoadIntent(this, "Audio593753_playlist.json");
                            // A second PendingIntent, which reloads this playlist's saved file,
                            // travels inside the play intent as an extra.
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, nextId, intent, 0);
                            if (pi != null) {
                                // With the cache service at hand, download is called directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent is started for that service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent i = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                    i.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pi);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download in the background
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Background download: the same item checks as group 11 but no play
                            // intent, and AUTOPLAY false on the intent path.
                            if (audioCacheService == null) {

                                // Service hasn't started yet. Add the item when the service starts
                                Intent i = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                audioCacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancel a download
                case 13:
                    // Cancelling needs a set cache service; unlike download and delete there is no
                    // intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause the track in place
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current index, so a menu opened on another row does nothing.
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // Stop the track in place
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                // Rewind the track to the start
                case 18:
                    // Rewind: for the service's current track it seeks to 0 and resets the cached
                    // progress; for any other row only the cached progress is reset, which needs
                    // the cache service. The rows are redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean updateCacheStatus = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            }
                            updateCacheStatus = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                            updateCacheStatus = true;
                        }

                        if (updateCacheStatus) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the cached file
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deleting works with or without the cache service: directly, or
                            // through a DELETE intent carrying the uri.
                            if (audioCacheService == null) {

                                // Service hasn't started yet. Delete the item when the service starts
                                Intent i = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Groups not listed here, including those the base class adds, are left to super.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the activity in order: inflate the control stub, attach click handlers, configure
     * the list, restore saved state, read the auto-play extra, then obtain the playlist. When the
     * manager is not already loading or expanding, an expandable playlist is requested from the
     * saved file and a plain one is built from the resource arrays and shown at once; while the
     * manager is busy, its result is awaited by broadcast. Colours come from the theme last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593753_activity_title);

        // Inflate the play controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout
            // instead of the stub's id.
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references controls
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells the RecyclerView that adapter changes never alter its own
        // size, so it need not request a new layout from its parent for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the station ID
        if (stationId == -1) {
            stationId = AppInfo.getNameResId(this);
        }

        boolean trackInfoPending;
        // Keys match onSaveInstanceState. trackInfoPending becomes true if the info dialog was
        // open or an info lookup was in progress, which, for an expandable playlist, makes the
        // load below pass a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Handle the incoming intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        refreshPending = false;
        // While the manager reports a load or expansion in progress, no second job is started and
        // the running job's result is awaited through PlaylistManagerReceiver.
        if (!Audio593753_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio593753_track_types,
                    R.array.Audio593753_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action, and the saved file is requested
                // with a maximum age of 86400000 ms, 24 hours, or 0 when the track-info dialog was
                // showing or pending.
                needRefreshAction = true;

                // Load an existing playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {

                // Plain old, static playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string is given in expandPlaylist, so both routes label the playlist
                // alike.
                builder.id = "Audio593753/playlist_12";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio593753_track_files,
                        R.array.Audio593753_track_titles,
                        R.array.Audio593753_track_descriptions,
                        R.array.Audio593753_track_types);
                // Built with the persisted shuffle and repeat modes, then attached to the list by
                // refreshAdapter, which may also start an auto-play track if the service is
                // already bound.
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the refresh flags are worked out here; after recreation they come
            // from the saved state read above.
            if (savedInstanceState == null) {
                // Determine if we need a refresh option
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio593753_track_types,
                        R.array.Audio593753_track_files);
            }
            // During an expansion the refresh action shows as busy, or is deferred until the menu
            // exists.
            if (Audio593753_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info in a view kept in trackInfoView,
     * so onPrepareDialog and onSaveInstanceState can reach its rows; closing it either way clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * lookup. Their contents are filled in onPrepareDialog, which runs on every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog rather than dismissal, so the next showDialog(3) builds
                            // a new dialog and onPrepareDialog starts a new lookup.
                            removeDialog(3);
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
     * Share is pinned to the action bar or removed according to shareMenuVisible. The refresh item
     * is kept only when needRefreshAction is set, and a showRefreshAction call made before this
     * menu existed is replayed through startProgressPending; otherwise refreshMenuItem is nulled
     * so the show and hide helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, ad);
    }

    /**
     * Cancels a running info lookup and drops the item and service references before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and then re-expands the playlist
     * from resources. Share prefers the service's now-playing text followed by the current item's
     * uri, then our playlist's current item, then the station name. The shuffle items leave
     * handled false, so super also sees them; the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {

                    // Include the title
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder leaves text empty, so only the
                    // uri, if any, is shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Include the URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                } else {

                    // No track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Reached only when the playlist has a current index other than -1;
                        // otherwise text stays empty for the station-name fallback below.
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                }

                // If we don't have any text, just create generic "listening to ____" text using the station name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Remembers the first fully visible row so refreshAdapter can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts the lookup for
     * pendingItem. Live streams use MetadataTask unless their uri matches lastBadHtml; packaged
     * assets use AssetInfoTask on a descriptor opened from the playlist folder; other files use
     * FileMetadataTask. Unless cancelled, each path ends by removing dialog 3 and showing dialog
     * 2; without an item dialog 3 is just removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {
                // The view exists only once dialog 2 has been created. Each row group below
                // (heading, line, text) is shown only when its field is non-empty; otherwise all
                // three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows track_has_no_title instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text has been laid out;
                            // an immediate scrollTo would be clamped to the old content height.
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
                break;
            }

            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastHtml(item.uri)) {
                            pendingItem = item;
                            // The metadata result goes through showTrackInfo, which posts the
                            // dialog switch onto handler.
                            MetadataTask task = new MetadataTask(new MetadataTask.LoadCallback() {
                                @Override
                                public void onLoaded(LoadResult result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // Uri equals lastBadHtml: no request is made and the item is shown
                            // with empty statistics.
                            showTrackInfo(item, LoadResult.emptyStats());
                        }

                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // Called on the main thread: the file's own artist, album and
                                // year are set after the fields are filled, before dialog 2 shows.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                applyTrackInfo(item, LoadResult.emptyStats());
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

                        if (item.isAsset()) {

                            // The file is packaged in the assets
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {

                                // Construct the full path and load the file
                                String directory = playlist != null ? playlist.folder : null;

                                String path = item.uri;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the uri as given.
                                if (directory != null && !"".equals(directory)) {
                                    path = directory + "/" + path;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the catch below still shows the dialog with the
                                // item's basic info.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Unable to open the file
                                pendingTask = null;
                                pendingItem = null;

                                // Posted so dialog 3 is removed only after the showDialog(3) call
                                // that is preparing it has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            applyTrackInfo(item, LoadResult.emptyStats());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Non-asset uris go to FileMetadataTask, sharing the callback above.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);

                        }
                    }
                } else {

                    // Unable to load the audio item
                    if (handler != null) {
                        // Same deferral as above: with no item to look up, dialog 3 is removed
                        // once its showDialog call has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the current shuffle and
     * repeat modes; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Select the correct shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Select the correct repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed by startWithStoragePermission. Only
     * the first result is read, since one permission was asked for; an empty grantResults, as when
     * the request is interrupted, counts as denied. The pending request is cleared afterwards in
     * every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Expandable playlists are revisited when the activity comes back: an EXPANDED status re-runs
     * the expansion and a SAVED status reloads the saved file with the 24-hour limit; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio593753_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {

                // Load an existing playlist
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * it is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START intent; BIND_AUTO_CREATE creates it if needed, and the result
     * arrives in playlistConnection. The three receivers are registered with
     * LocalBroadcastManager, so only broadcasts sent within this process reach them, and each only
     * when its field is null, matching onStop, which unregisters and nulls it. Controls are
     * redrawn at the end from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Start the service and bind to it
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync task, unbinds, unregisters
     * the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is not saved while the manager is busy saving or expanding, so the two
            // jobs do not overlap.
            if (!Audio593753_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service when leaving the activity
        if (serviceBound) {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropped so the next lookups find the views afresh; a null titleView also makes
        // refreshPlaybackControls reload the title from the service.
        titleView = null;

        seekBar = null;

        // Collapses the refresh action and forgets any deferred request, so a new activity start
        // begins without a busy indicator.
        hideRefreshAction();
    }

    /**
     * A profileColor of -1 means none and leaves the controls' background as it is; the status-bar
     * colour then feeds applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int profileColor, int statusBarColor) {
        if (profileColor != -1) {
            toolbarColor = profileColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Name used in error toasts; only the three RingtoneManager types used by this class are
     * accepted, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for TYPE_RINGTONE only, canSetRingtone; each failure shows its own toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        // Can't set a live stream as a ringtone
                        String name = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Save the new sound to a file and set it as a ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String name = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, name, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves our playlist's cursor to the index, then plays it when the adapter has an item there
     * and a service reference is set. titleView is cleared so the next refreshPlaybackControls
     * reloads the title from the service. If the connection has been lost it binds again with the
     * same intent; otherwise it redraws the controls at once. Without a service the cursor still
     * moves but nothing plays.
     */
    private void playTrackAt(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        // recyclerView is dereferenced without a check, so this relies on onCreate having set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemId);
            startService(i);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playlistConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Below API 23 (M) the permission is granted at install, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE. Example: a
     * device reporting PHONE_TYPE_NONE gets false, which hides the ringtone entry and makes
     * setRingtone refuse TYPE_RINGTONE.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Caches the label on first use; stopTimeBlink and the blink callback act only once this cache
     * is set.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Puts the bar and the current-time label back to zero; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) gives false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view or, before the options menu exists, records the
     * request in startProgressPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view when the item exists and drops any deferred request either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Redraws the mini controls from the service, looking the seek bar up afresh on each call.
     * Only when the service is on this playlist does the bar become enabled and show position and
     * duration, the polling loop start while playing, and drag-seeking work; in every other case
     * the controls go to zero with the no_track title, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service when the view was dropped (as
                    // playTrackAt and onStop do), when no text has been set, or when the no_track
                    // placeholder is shown; otherwise text such as an error message stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    int pos = audioService.getPosition();
                    String timeText = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    // A duration of -1 shows "0:00" as the total time.
                    int dur = audioService.getDuration();
                    timeText = "0:00";
                    if (dur != -1) {
                        timeText = TimeFormatter.format(dur);
                    }
                    setTotalTimeText(timeText);

                    // Starts the one-second polling in progressRunnable only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Checked again at drag time, since the service may have switched
                                // playlists; the label follows the drag whenever a service is
                                // held.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches our playlist to the list: the first call creates the PlaylistAdapter with this
     * activity as click and context-menu listener, later calls swap the playlist into it. The
     * saved scroll position is then restored. When both playlist and service exist, a pending
     * auto-play track, or track 0 after a refresh, starts under the same
     * stopped-or-paused-elsewhere rule as onServiceConnected; without a service the auto-play
     * track waits for the connection.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio593753));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Put the recycler view back where it was
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto play a track requested from the notification center
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Neither an auto-play track nor a refresh is pending, so nothing more happens.
                if (!refreshPending) {
                    return;
                }
                // Playlist has been refreshed; start the new content
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when the preferences object is
     * null, because a missing key defaults to OFF; so with nothing stored the result is OFF even
     * if the playlist holds ALL_TRACKS, and the playlist and service values are reached only in
     * that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String key = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name, so renaming a constant affects values already stored.
            repeatMode = Playlist.RepeatMode.valueOf(key);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String key = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with the repeat mode, valueOf throws for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(key);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's preferences, or to row 0 when
     * none is stored.
     */
    private void restoreListPosition() {
        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int itemId = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemId);
            }
        }
    }

    /**
     * Stores the first completely visible row under "listIndex"; -1, returned when no row is fully
     * visible, is stored as 0. The playlist's playerState name and current index are written in
     * the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * The playlist is not put in the intent: it is handed to the manager through the static
     * setCurrentPlaylist before the service is started, and only the file name travels as an
     * extra.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.action.SAVE", null, this, Audio593753_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593753_playlist.json");
        Audio593753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when a service and a playlist exist and isSameAs matches the service's playlist;
     * it gates the controls, seeking, prev and next, and every AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Runs only once the label has been cached; forcing it visible keeps it from staying hidden at
     * the point the blinking stopped.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A playlist built without
     * calling fromResources, carrying the id, load mode and persisted modes, is handed over
     * through the static setCurrentPlaylist; the resource ids and file name travel in the intent,
     * and SAVE_AFTER_EXPANDING asks for the result to be saved. The refresh action shows as busy
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593753_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio593753/playlist_12";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio593753_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593753_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593753_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593753_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593753_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593753_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Background reconciliation of the cache record of each playlist item with the files on disk
     * and the service's playback state. doInBackground returns a boxed Boolean that is true when
     * any record changed, and onPostExecute redraws the rows only in that case and only if not
     * cancelled. Both loops stop early once the task is cancelled, as onStop does to a running
     * task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio593753 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemsSynced = false;

            // If there aren't any tracks loaded yet there isn't anything to do
            if (owner.playlist == null || owner.audioCacheService == null) {
                // Without a playlist or a cache service there is nothing to compare, so false is
                // returned.
                return itemsSynced;
            }

            // Both settings are read once per run, so a change during the loop applies from the
            // next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

            // Get the currently playing track so we can avoid actions that would cause disruption
            if (owner.audioService != null) {
                // When the service is on another playlist, currentItem is AudioItem.empty() rather
                // than the service's item, and that is what each row is compared against through
                // areSame.
                boolean playingKnownPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem currentItem = playingKnownPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int numItems = owner.playlist.size();

                // Update the audio cache status.
                for (int index = 0; index < numItems && !isCancelled(); ++index) {

                    AudioItem audioItem = owner.playlist.getItem(index);
                    if (audioItem != null) {

                        // Sync the items
                        String key = audioItem.uri;
                        boolean isCurrentTrack = AudioItem.areSame(audioItem, currentItem);
                        if (owner.audioCacheService.isItemCached(key)) {
                            CacheItem item = owner.audioCacheService.getCacheItem(key);
                            // A pinned record stays pinned only while the cache is enabled and its
                            // file exists; otherwise the flag is cleared.
                            if (item.pinned) {
                                if (!(cacheEnabled && isCachedFile(owner, item.fileName))) {
                                    // No longer cached
                                    owner.audioCacheService.setItemFlag(key, false);
                                    itemsSynced = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED record whose file exists becomes pinned;
                                // if the file is missing or the cache is disabled it falls back to
                                // NONE. Either way the rows are marked for redraw.
                                if (cacheEnabled && isCachedFile(owner, item.fileName)) {
                                    owner.audioCacheService.setItemFlag(key, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                itemsSynced = true;
                            }

                            // Propagate queued items
                            CacheItem.CacheState state = item.state;
                            // QUEUED records start downloading only if auto-download is allowed
                            // and the item is downloadable and not a live stream; PLAYING or
                            // STREAMING records for any track other than the service's current one
                            // on this playlist become STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadSimple(audioItem.uri);
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingKnownPlaylist || !isCurrentTrack)) {
                                // Stopped item
                                owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                itemsSynced = true;
                            }
                        }

                        // Update playing states if this audio item is in our playlist
                        if (playingKnownPlaylist && isCurrentTrack) {
                            // The service's current track is marked STREAMING or PLAYING according
                            // to isStreaming, or PAUSED, whether or not it had a cache record
                            // before.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                itemsSynced = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                itemsSynced = true;
                            }
                        }
                    }
                }

            } else {

                // Without a service only the file checks run; continue skips records needing no
                // change so they do not mark the rows for redraw.
                int numItems = owner.playlist.size();
                for (int index = 0; index < numItems && !isCancelled(); ++index) {

                    AudioItem audioItem = owner.playlist.getItem(index);
                    if (audioItem != null) {
                        String key = audioItem.uri;
                        if (owner.audioCacheService.isItemCached(key)) {
                            CacheItem item = owner.audioCacheService.getCacheItem(key);
                            if (item.pinned) {
                                if (cacheEnabled && isCachedFile(owner, item.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(key, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && isCachedFile(owner, item.fileName)) {
                                    owner.audioCacheService.setItemFlag(key, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsSynced = true;
                        }
                    }
                }
            }
            return itemsSynced;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean itemsSynced = (Boolean) result;
            if (!isCancelled() && itemsSynced && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. playing is forced false unless the service
     * is on this playlist, so playback of another playlist shows the play button here. Example:
     * Preparing passes true and shows pause before audio starts.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring all of them while the service plays a
     * different playlist. STATE_CHANGED switches the controls per state and redraws the rows,
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR puts its
     * message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // The audio service is playing a different playlist. Ignore
                return;
            }

            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        // Pause shows already while preparing, and the bar and label reset to zero
                        // for the new track.
                        updatePlayPauseVisibility(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseVisibility(false);

                        stopTimeBlink();
                        // A real title is blanked, while the no_track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh here re-reads the duration and restarts the polling loop.
                        refreshPlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        // Blinking elapsed time marks the paused state until Preparing, Stopped or
                        // Playing stops it.
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Don't replace the current status text while the service is stopped
                    if (audioService != null) {
                        // While the service is stopped and the title shows a real track, incoming
                        // text blanks it instead; when the title shows the no_track placeholder,
                        // the new text replaces it.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
                // Display the error message
                String error = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both take the manager's static current
     * playlist, apply the persisted modes, merge the service's position into it and rebind the
     * list; LOADED also saves the file and redraws the controls. NOT_LOADED falls back to
     * expanding from resources. EXPANDED, and an ERROR with status ERROR_EXPANDING, end the busy
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no playlist
                // or its playlist isSameAs the old one, and false without a service, which also
                // keeps the setPlaylist call below from running on null.
                boolean currentPlaylist = false;
                if (audioService != null) {
                    currentPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field, which still holds the old playlist until the
                // assignment below.
                Playlist playlist = Audio593753_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // Always accept the new playlist
                    Audio593753.this.playlist = playlist;
                    // The persisted modes override whatever modes the loaded playlist carried.
                    Audio593753.this.playlist.repeatMode = repeatMode;
                    Audio593753.this.playlist.shuffleMode = shuffleMode;

                    // See if this new playlist matches an existing playlist
                    mergePlaylist(Audio593753.this.playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save it
                    savePlaylistFile();

                    // The service is moved to the new contents when it held the old playlist or
                    // none; mergePlaylist may already have handed them over.
                    if (currentPlaylist) {
                        // Switch the service to the latest playlist contents
                        audioService.setPlaylist(Audio593753.this.playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }

            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist can't be loaded. Create a new one
                expandPlaylist();

            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, made against the playlist shown before this expansion.
                boolean currentPlaylist = false;
                if (audioService != null) {
                    currentPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio593753_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Always accept the new playlist
                    Audio593753.this.playlist = playlist;
                    Audio593753.this.playlist.repeatMode = repeatMode;
                    Audio593753.this.playlist.shuffleMode = shuffleMode;

                    // See if this new playlist matches an existing playlist.
                    mergePlaylist(Audio593753.this.playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike LOADED, no save is started here; the expand intent already asked for
                    // one.
                    if (currentPlaylist) {
                        // Switch the service to the latest playlist contents
                        audioService.setPlaylist(Audio593753.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when no playlist was delivered, so the busy state never outlives the
                // expansion.
                hideRefreshAction();

            } else if (!"com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bravenix.kenangan.indonesia.ngono.Audio593753.PlaylistManager.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (key != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(key);
                    switch (status) {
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

    /**
     * Sets the repeat indicator's drawable and tint: OFF shows the plain icon in activeColor,
     * ONE_TRACK the repeat-one icon in accentColor, and ALL_TRACKS the plain icon in accentColor,
     * since the filter applied after the switch comes last. Any other value takes the plain icon
     * in activeColor and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same scheme for shuffle: SEQUENTIAL sets the plain icon in activeColor, while SHUFFLE keeps
     * whatever drawable is present and only changes the tint to accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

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
     * Carries the service's playback position into a newly delivered playlist and gives that
     * playlist to the service. The caller has already stored newPlaylist in the playlist field, so
     * isIdentical(playlist) compares the service's playlist with the new one. If identical, only
     * playerState is copied; if the same but not identical, the service's track is located in the
     * new list; if not the same, it returns without touching the service. A service without a
     * playlist simply receives the new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {

            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.ensureInitialized();

                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the track currently played by the service in the new playlist
                    int trackIdx = currentPlaylist.getCurrentIndex();
                    // When the index is -1 or, in the new list, no longer points at the item the
                    // service reports as current, the track is searched for in the new playlist,
                    // first as an item and then by its uri alone.
                    if (trackIdx == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIdx), audioService.getCurrentItem())) {
                        AudioItem seekTrack = audioService.getCurrentItem();
                        if (seekTrack != null) {
                            trackIdx = newPlaylist.indexOf(seekTrack);
                            if (trackIdx == -1) {
                                trackIdx = newPlaylist.indexOfUri(seekTrack.uri);
                            }
                        } else {
                            trackIdx = -1;
                        }
                    }

                    // Example: the service is on index 3, but the new list has an extra track in
                    // front, so index 3 holds another item; the service's item is found at 4 and
                    // index 4 becomes current. When both searches give -1, isValidIndex fails and
                    // the new playlist keeps its index as built.
                    if (newPlaylist.isValidIndex(trackIdx)) {
                        newPlaylist.setCurrentIndex(trackIdx);
                    }
                }

                // Update the playlist state
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the playlists match or the service had none; startIndex is reset as
            // with every other hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the task and item at once, then posts the dialog switch onto handler, so it runs on
     * that handler's thread whichever thread delivered the result: dialog 3 goes, the fields are
     * filled, and dialog 2 opens scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, LoadResult result) {
        // The test compares references with the object emptyStats() returns, so only a real result
        // adds the description and the statistics block.
        if (result != null && result != LoadResult.emptyStats()) {
            String newline = System.getProperty("line.separator");
            // Example: title "Live" with description "Jazz" gives "Live", a blank line, then
            // "Jazz", using the platform line separator; an empty description leaves the title
            // alone.
            trackInfoTitle = result.getDescription().length() > 0 ? item.title + newline + newline + result.getDescription() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate, the last without a trailing separator.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared, so onPrepareDialog hides those rows; a file lookup
        // sets them after this fill.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
}
