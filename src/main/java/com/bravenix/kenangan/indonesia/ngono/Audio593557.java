/*
 * Runs a playlist audio screen: it builds or loads the track list, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors the service's state in a seek bar,
 * time labels, play and pause buttons and shuffle and repeat indicators. Playlist work goes
 * through Audio593557_PlaylistManager: the activity sends LOAD, EXPAND or SAVE intents, and
 * PlaylistManagerReceiver reacts to the local broadcasts that come back, while
 * AudioServiceReceiver turns playback broadcasts into UI updates. Most playback UI is gated on
 * isPlayingCurrent, so views follow the service only while it holds a playlist that isSameAs the
 * activity's. Shuffle and repeat modes persist in shared preferences and are pushed to both the
 * activity's and the service's playlist. Track info is fetched when the progress dialog is
 * prepared, and callbacks fill the fields that the info dialog displays; receivers and the
 * playback binding are set up in onStart and released in onStop.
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

/**
 * The activity is its own click listener and the playlist adapter's item-click and context-menu
 * listener, so row taps arrive in onItemClick, long presses in onCreateContextMenu, and control
 * buttons in onClick, which dispatches on view id.
 */
public class Audio593557 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////

    private String getNowPlayingText(AudioItem item) {

        // Builds the share text for one item as "title (album, artist, year)", leaving out empty
        // parts, then appends the URI when the item has one. Example: title "Song", no album,
        // artist "A", year "1999" gives "Song (A, 1999)", then a space and the URI. A null item
        // leaves the text empty before it is wrapped in the listening_to string.
        String text = "";
        String artist = "";
        String album = "";
        String year = "";
        String url = "";
        String title = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        // With a null item all of the locals keep their empty defaults, so only the resource
        // string's own text remains.
        if (item != null) {
            url = item.uri;
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty; with none of them the text is the bare title.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    // The parts keep the fixed order album, artist, year and are joined by
                    // COMMA_SPACE; a missing part is simply skipped, so no doubled comma appears,
                    // e.g. album "B" and year "2001" give "(B, 2001)".
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + COMMA_SPACE + artist;
                        }
                        if (hasYear) {
                            text = text + COMMA_SPACE + year;
                        }
                    } else {
                        if (hasArtist) {
                            text = text + artist;
                            if (hasYear) {
                                text = text + COMMA_SPACE + year;
                            }
                        } else {
                            if (hasYear) {
                                text = text + year;
                            }
                        }
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                // The URI follows the title after a single SPACE; the length check avoids a
                // leading space, although a non-empty title makes the text non-empty here.
                if (item.hasUri()) {
                    if (text.length() > 0)
                        text += SPACE;
                    text += item.uri;
                }
            } else if (url != null && url.length() > 0) {
                // With no title, the URI alone is used, and album, artist and year are ignored
                // even when set.
                text = item.uri;
            }
        }
        // The assembled text is passed as the format argument of listening_to, so the result
        // carries that string's fixed wording around it.
        return getString(R.string.listening_to, text);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void checkStoragePermission(int requestType, int selectedItem) {
        // The pending request type and row are stored first, so that onRequestPermissionsResult
        // and onActivityResult can finish the job after the system round trip; the value -1 in
        // both fields means nothing is pending.
        permissionRequestType = requestType;
        permissionTrackIndex = selectedItem;
        // Storage permission is needed before SetRingtoneService is asked to set a track as a
        // sound; when it is already granted the work runs at once.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees a confirm
            // dialog; only its OK button leads to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request type doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio593557.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    // Cancel, any other button, and dismissing the dialog all
                                    // clear the pending request, so a later result cannot act on a
                                    // stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested directly; the answer arrives in
                // onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already held: the request code is mapped to a sound type. The two sets
            // differ, for example RCODE_SET_ALARM_SOUND is 3 while ALARM_SOUND is 4, so the code
            // itself cannot be passed to setAsSound.
            switch (requestType) {
                case RCODE_SET_RINGTONE:
                    setAsSound(selectedItem, Audio593557.RINGTONE);
                    break;
                case RCODE_SET_NOTIFICATION_SOUND:
                    setAsSound(selectedItem, Audio593557.NOTIFICATION_SOUND);
                    break;
                case RCODE_SET_ALARM_SOUND:
                    setAsSound(selectedItem, Audio593557.ALARM_SOUND);
                    break;
            }
            // The pending state is cleared here because no asynchronous callback will follow when
            // the work ran immediately.
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private String getTypeName(int type) {
        // Maps a sound type to its display name for toasts. Only RINGTONE, NOTIFICATION_SOUND and
        // ALARM_SOUND are accepted; anything else, such as the request code 3, throws
        // IllegalArgumentException.
        switch (type) {
            case Audio593557.RINGTONE:
                return getString(R.string.ringtone);
            case Audio593557.NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case Audio593557.ALARM_SOUND:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // Asks the playlist manager service to load the saved playlist file; the manager answers
        // with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver
        // handles, the latter by expanding the playlist from resources.
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.action.LOAD",
                null, this, Audio593557_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The age limit goes to the manager as MAX_AGE_MILLISECS; onCreate passes 0 when track
        // info is being shown or restored and one day otherwise, and onRestart passes one day.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        this.startService(intent);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void showTrackInfo(final AudioItem item, final LoadResult data) {
        // The task and item are cleared first, so the progress dialog's cancel handler finds no
        // task and onSaveInstanceState no longer stores a pending item.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the activity's Handler, which was created with the
            // activity, so it runs on the main thread whichever thread delivered onLoaded.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastText = "";
                    // A null result and the emptyStats instance, compared by reference, both lead
                    // to a title-only dialog without the listener statistics.
                    if (data != null && data != LoadResult.emptyStats()) {
                        String s = System.getProperty("line.separator");
                        // A non-empty stream description is appended to the title after one blank
                        // line, built from two line separators.
                        if (data.getDescription().length() > 0)
                            trackInfoTitle = item.title + s + s + data.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // The online flag is an int here; any non-zero value selects the online
                        // wording.
                        String status = getString(((data.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        // The statistics block is five lines: status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each line from
                        // a formatted string resource.
                        shoutcastText =
                                status + s +
                                        getString(R.string.metadata_current_listeners,
                                                data.currentListeners, data.uniqueListeners) +
                                        s +
                                        getString(R.string.metadata_peak_listeners, data.peakListeners) +
                                        s +
                                        getString(R.string.metadata_max_listeners, data.maxListeners) +
                                        s +
                                        getString(R.string.metadata_bitrate, data.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // An empty statistics string makes onPrepareDialog hide that section, which is
                    // what the title-only branch relies on.
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // a file's lookup sets them in LocalInfoCallback.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new info dialog opens at the top instead of
                    // where a previous one was left.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // skips filling the views when it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's playlist gets the new mode first, and switching to SHUFFLE reorders it at
        // once rather than on the next advance.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist instance, so the mode is also applied there when a
        // service is bound.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when hasSameOrder does not report the
                // activity's list. After onServiceConnected the two can be the same object, which
                // was already shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator tint follows the requested mode even when neither playlist exists, since
        // the preference below still records it.
        updateShuffleIcon(shuffleMode);
        // The mode is saved as its enum name under PREFS_PLAYLIST_MODE_KEY; readShufflePref turns
        // it back with valueOf, so the stored name must match a constant.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Only SHUFFLE gets the active tint and keeps whatever drawable is set; SEQUENTIAL and any
        // other mode reset the plain shuffle icon and take the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            // SRC_IN paints the icon's opaque pixels in the chosen color, so the drawable's own
            // black is replaced.
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
        // the repeat icon active; the chosen color is applied after the switch.
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter while the activity's playlist field is
        // written directly; both are updated so either side can drive playback.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        // Stored as the enum name under PREFS_REPEAT_MODE_KEY and read back by readRepeatPref with
        // valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel, so it must distinguish them by the button
        // constant; back or outside touches go to the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////

    private void updatePlayButtons(boolean playing) {
        // Playing only counts when the service is playing this activity's playlist; otherwise the
        // play button shows even if the service plays another list. Exactly one of the two buttons
        // is visible.
        boolean isPlayingCurrent = (playing && isPlayingCurrent());
        // The buttons are looked up lazily and cached, so this also works before onCreate has
        // wired their listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private boolean isDifferentFromLastBad(String url) {
        // Returns false for a null URL, and true when the URL differs from lastBadHtml, the stream
        // URI that RemoteInfoCallback recorded after a failed fetch. onPrepareDialog uses it to
        // avoid asking a stream that just failed again.
        boolean different = false;
        if (url != null) {
            different = !url.equals(lastBadHtml);
        }
        return different;
    }

    ///////////////////////////////////////////////////////////////////////////

    private boolean isCacheFileExisting(String path) {
        // Needs a bound cache service and a non-empty path; the path is resolved through
        // getCachedPath before the file is checked, and CacheSyncTask calls this from its
        // background thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    ///////////////////////////////////////////////////////////////////////////

    private void requestSettingsPermission(int requestType, int selectedItem) {
        // The pending request is stored before the dialog, because the system settings screen
        // returns through onActivityResult, which reads these fields to continue.
        permissionRequestType = requestType;
        permissionTrackIndex = selectedItem;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the platform's write-settings screen for this package;
                                // onActivityResult then rechecks canWriteSettings under
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            // Declining in any way clears the pending request, so returning from
                            // elsewhere cannot resume it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    ///////////////////////////////////////////////////////////////////////////

    private void showToast(String message) {
        // One Toast instance is reused, so a new message replaces the text of the visible toast
        // instead of queueing another one; null and empty messages are ignored.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void applyColors(int activeColorToUse) {
        // -1 means no explicit color: the text color of the toolbar theme is used, and when that
        // theme attribute is missing the previous activeColor stays.
        if (activeColorToUse == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            activeColor = activeColorToUse;
        }
        // The inactive color starts equal to the active one and is then dimmed by getInactiveColor
        // when the toolbar theme exists.
        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
        }
        // Transport buttons, title and time labels take the active color, while shuffle and repeat
        // start inactive; updateShuffleIcon and updateRepeatIcon later re-tint those two from the
        // current modes.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void setAsSound(int position, int type) {
        // Storage must be mounted before any other check; otherwise the toast names the sound type
        // via getTypeName.
        if (isStorageMounted()) {
            int index = position;
            AudioItem item = null;
            if (playlist != null) {
                // The row index is validated first, so an out-of-range index reaches the error
                // toast instead of getItem.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot become sounds and are refused with a toast that names
                    // the type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are also allowed on devices without phone service.
                        if (hasPhoneService() || (type != Audio593557.RINGTONE)) {
                            // The actual work is handed to SetRingtoneService with the item, the
                            // playlist folder and the sound type; it is started, not bound, so it
                            // continues without the activity.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    ///////////////////////////////////////////////////////////////////////////

    class RemoteInfoCallback implements MetadataTask.LoadCallback {

        /**
         * The item the info was requested for; its URI is what gets recorded in lastBadHtml when
         * the fetch fails.
         */
        protected AudioItem item;
        protected Audio593557 activity;

        /**
         * Holds the activity and item explicitly, and every call on the activity goes through the
         * stored reference.
         */
        public RemoteInfoCallback(Audio593557 act, AudioItem itm) {
            activity = act;
            item = itm;
        }

        public void notifyStarting() {
        }

        /**
         * NO_ANSWER and HTTP_ERROR count as failures. A successful code with any non-null body,
         * empty or not, clears lastBadHtml; a failure or a null body records this item's URI, so
         * the next info request for that stream skips the network and shows the title only.
         */
        public void onResponse(String html, int resultCode) {
            boolean exceptionOccurred = resultCode == MetadataTask.NO_ANSWER || resultCode == MetadataTask.HTTP_ERROR;
            int length = html != null ? html.length() : 0;
            if (!exceptionOccurred && html != null && length > 0) {
                this.activity.lastBadHtml = null;
            } else {
                if (!exceptionOccurred && html != null && length <= 0) {
                    this.activity.lastBadHtml = null;
                } else {
                    this.activity.lastBadHtml = this.item.uri;
                }
            }
        }

        /**
         * Results go to showTrackInfo, which posts the dialog work to the main thread.
         */
        public void onLoaded(LoadResult data) {
            this.activity.showTrackInfo(this.item, data);
        }

    }

    ///////////////////////////////////////////////////////////////////////////

    class LocalInfoCallback implements TrackInfoCallback {

        /**
         * Info callback for local files and assets. The info is shown with the file's own artist,
         * album and year, without stream statistics; a file whose info could not be read posts
         * the error toast.
         */
        protected AudioItem item;
        /**
         * The activity whose track-info fields are filled and whose dialogs are shown.
         */
        protected Audio593557 activity;

        /**
         * The item supplies the title and description; the task's TrackInfo supplies artist, album
         * and year.
         */
        public LocalInfoCallback(Audio593557 act, AudioItem itm) {
            activity = act;
            item = itm;
        }

        public void notifyStarting() {
        }

        public void onTrackInfo(TrackInfo data) {
            if (data != null) {
                // Called on the main thread: the file's own artist, album and year are set
                // before the info dialog shows.
                this.activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                // Clearing the task and item means a later cancel of the progress dialog finds
                // nothing to cancel, and rotation no longer restarts the lookup.
                this.activity.trackInfoTask = null;
                this.activity.trackInfoItem = null;
                this.activity.trackInfoTitle = this.item.title;
                // No stream statistics exist for files, so the empty string hides that section.
                this.activity.trackInfoShoutcast = "";
                this.activity.trackInfoArtist = data.artist;
                this.activity.trackInfoAlbum = data.album;
                this.activity.trackInfoYear = data.year;
                this.activity.trackInfoDescription = this.item.description;
                this.activity.trackInfoScrollY = 0;
                this.activity.showingTrackInfo = true;
                this.activity.showDialog(DIALOG_TRACK_INFO);
            } else {
                // Null info means the file could not be read; the error is posted to the handler,
                // which removes the progress dialog and shows a toast with the item's URI.
                this.activity.trackInfoTask = null;
                this.activity.trackInfoItem = null;
                if (this.activity.handler != null) {
                    this.activity.handler.post(new InfoErrorPoster(activity, this.item));
                }
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////

    class InfoErrorPoster implements Runnable {

        /**
         * Posted to the handler after a failed lookup, so the dialog removal and toast run on the
         * main thread.
         */
        protected Audio593557 activity;
        protected AudioItem item;

        public InfoErrorPoster(Audio593557 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // The progress dialog is removed before the toast; removing, not dismissing, makes the
            // next showDialog recreate it and run onPrepareDialog again.
            this.activity.removeDialog(Audio593557.DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(this.activity, getString(R.string.error_could_not_read_metadata_for,
                    item.uri), Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    class InfoCancelPoster implements Runnable {

        /**
         * Posted when the progress dialog is prepared without a pending item, for example after a
         * restore that did not carry one.
         */
        protected Audio593557 activity;

        public InfoCancelPoster(Audio593557 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The dialog is removed, and a toast says getting track info was canceled.
            this.activity.removeDialog(Audio593557.DIALOG_TRACK_INFO_PROGRESS);
            Toast.makeText(this.activity, getString(R.string.getting_track_info_canceled),
                    Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reaches the playlist and both services through this reference, so it has
         * to be set before execute.
         */
        Audio593557 activity;

        /**
         * Nothing is done on cancel; the loop checks isCancelled, and onPostExecute skips the
         * adapter refresh when cancelled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist on a background thread, bringing cache records in line with files on
         * disk and, when a service is bound, with the playback state, and returns a boxed Boolean
         * saying whether rows need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listNeedsUpdate = false;
            // Both the playlist and the bound cache service are required; otherwise the result is
            // false and nothing changes.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Both cache settings are read once, so a change during the walk only applies on
                // the next run.
                boolean cached = CacheSettings.isCacheEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Playback states are only touched when the service plays this activity's
                    // playlist. Otherwise current is an empty item rather than null, so
                    // areSame below still has something to compare against.
                    boolean playing = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playing) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    // The size is read once; the loop also stops early when the task is cancelled.
                    int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); ++j) {
                        AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            // found marks the row the service reports as current; with the empty
                            // placeholder item it is expected to match no row.
                            boolean found = AudioItem.areSame(item, current);
                            // Only items the cache service knows about are reconciled; other rows
                            // are left untouched.
                            if (this.activity.cacheService.isItemCached(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned item is unpinned when caching is off or its file is
                                // gone, e.g. a file deleted outside the app.
                                if (cacheItem.pinned) {
                                    if (!(cached && this.activity.isCacheFileExisting(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        listNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED item is pinned again when its file
                                    // exists, otherwise reset to NONE; both outcomes mark the list
                                    // for redraw.
                                    if (cached && this.activity.isCacheFileExisting(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdate = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED item starts downloading, but
                                // only when it is downloadable and not a live stream.
                                if (download && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (!playing || !found)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current item of this playlist is set to STOPPED, e.g. after
                                    // the service moved on to another track.
                                    this.activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    listNeedsUpdate = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playing && found) {
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming())
                                        status = CacheItem.CacheState.STREAMING;
                                    else
                                        status = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        // A current row that is neither playing nor paused keeps
                                        // its recorded status, and the list is not marked for
                                        // redraw on its account.
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(url, status);
                                listNeedsUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin and download reconciliation runs;
                    // playback statuses are not touched.
                    int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); ++j) {
                        AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isItemCached(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cached && this.activity.isCacheFileExisting(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        listNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cached && this.activity.isCacheFileExisting(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned as Object because the task is a raw AsyncTask; onPostExecute casts it back
            // to Boolean.
            return listNeedsUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean listNeedsUpdate = (Boolean) result;
            // The adapter refresh happens here, on the main thread, and is skipped when the task
            // was cancelled or nothing changed.
            if (!isCancelled() && listNeedsUpdate) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text = "";

            // Every broadcast is dropped unless the service plays this activity's playlist, so
            // another screen's playback cannot change these views.
            if (!isPlayingCurrent())
                return;

            // The STATE extra carries a PlaybackState name; valueOf throws for an unknown name and
            // for a missing extra.
            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {

                text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    // Preparing shows the service's title, switches to the pause button, starts
                    // the time label blinking and resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and blinks; the title is cleared unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgressViews();
                        updatePlayButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes the whole playback UI, which also restarts the
                    // once-a-second progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    // Paused keeps the last position but stops the blinker, unlike the other
                    // states, which start it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;
                }
                // Every state change redraws the rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 and drives both the seek bar and the
                    // formatted current time.
                    int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track; when the service is stopped and a real
                // title is displayed, the title is cleared instead of replaced.
                text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The LOADED and EXPANDED branches share one pattern: adopt the manager's playlist,
            // restore modes, hand it to the service, redraw and update indicators.
            boolean playAfterRefresh = false;
            String action = intent.getAction();
            // playAfterRefresh is computed before the playlist field is replaced, so it compares
            // the service with the old list: true when the service has no playlist or one that
            // isSameAs the old list.
            if ("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playAfterRefresh = audioService != null &&
                        ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false);
                // Modes come from preferences first, so a freshly loaded playlist takes the user's
                // saved shuffle and repeat settings rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static holder rather than the intent;
                // nothing changes when the holder is empty.
                Playlist lPlaylist = Audio593557_PlaylistManager.getLoadedPlaylist();
                if (lPlaylist != null) {
                    Audio593557.this.playlist = lPlaylist;
                    Audio593557.this.playlist.repeatMode = repeatMode;
                    Audio593557.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromBroadcast(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // The loaded playlist is saved back through the manager, which also places it
                    // in the static holder again.
                    savePlaylistToFile();
                    // When the service was following the old list, it is pointed at the new
                    // instance, with startIndex reset to 0.
                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this list stops the blinking time label after the UI
                    // refresh.
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from resources by expanding it,
                // which shows the refresh spinner.
                expandPlaylist();
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving here, since expandPlaylist asked the
                // manager to save after expanding, and without a full playback UI refresh.
                playAfterRefresh = audioService != null &&
                        ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lPlaylist = Audio593557_PlaylistManager.getLoadedPlaylist();
                if (lPlaylist != null) {
                    Audio593557.this.playlist = lPlaylist;
                    Audio593557.this.playlist.repeatMode = repeatMode;
                    Audio593557.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromBroadcast(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the holder was empty, so a failed expansion does
                // not leave it running.
                hideRefresh();
            } else if ("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                // hiding the spinner.
                String statusText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service instance is taken from the binder's reference; later checks allow it to
            // be null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound lets playTrack and onStop know whether bindService or unbindService
            // applies.
            serviceBound = true;
            updatePlaybackUi();

            // A service paused on this list stops the blinker right after the UI refresh.
            if (audioService != null && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.stop();
                }
            }

            // Playlist hand-over and auto-play need both sides; with either missing only the
            // indicators are updated.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs this one, the
                // activity adopts the service's instance, so both share one object and one current
                // row. Otherwise the service is given the activity's list with auto-play off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset and auto-resume turned off whenever the activity
                        // gives or shares a playlist with the service.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter is repointed to the shared instance, so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // With no playlist or an empty one in the service, the activity's list is
                    // installed there.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // Computed after the hand-over, so it is true only when the service kept a
                // different non-empty playlist of its own.
                boolean replacingService = !playlist.isSameAs(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or is paused on a list
                // this one replaces; a service playing another list is left alone.
                boolean canAutoPlay = audioService.isStopped() || (replacingService && audioService.isPaused());
                // A row from the launching intent wins over the fresh-launch default of row 0.
                // Both requests are cleared even when not played, so a later reconnection does not
                // start playback.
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
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference, so null checks alone
            // do not tell whether the service is still connected.
            serviceBound = false;
        }

    };

    ///////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is reached the same way as the playback service, through the
            // binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the private one is merged into it and
            // deleted, so the private entries end up in the selected cache.
            cacheService.selectCache(Audio593557.DEFAULT_CACHE_FILENAME);
            cacheService.mergeAndDelete(Audio593557.PRIVATE_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The loader is cleared along with the flag; cacheService keeps its reference.
            cacheBound = false;
            playlistLoader = null;
        }

    };

    ///////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Toggles the current-time label between visible and invisible on each tick; the flag
        // flips after being applied, so successive ticks alternate.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    ///////////////////////////////////////////////////////////////////////////

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Polls the service for its position. -1 is passed to the seek bar unchanged while the
            // label shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(time);
                    // Reposts itself after one second only while the service plays, and onStop
                    // sets seekBar to null, so the loop ends on the next run after stopping.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    final static String SAVED_LIST_POSITION = "listIndex";
    /**
     * These three keys live in the activity's own preferences file, written by saveScroll, not in
     * the PREFS_NAME file that holds the modes.
     */
    final static String SAVED_PLAYER_STATE = "playerState";
    final static String SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Preference keys whose values are enum names of ShuffleMode and RepeatMode.
     */
    final static String PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    final static String PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * SPACE and COMMA_SPACE are the separators used by getNowPlayingText and the share menu.
     */
    final static String SPACE = " ";
    final static String COMMA_SPACE = ", ";
    /**
     * Bundle keys for the info dialog and refresh state, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private final static String STATE_TRACK_INFO_TASK_ITEM = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String STATE_STATUS_TEXT = "StatusText";
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Named preferences file for the shuffle and repeat modes, opened in private mode by getPrefs.
     */
    private final static String PREFS_NAME = "com.bravenix.kenangan.indonesia.ngono.AudioActivity";
    /**
     * Playlist file name passed to the manager for LOAD, SAVE and EXPAND.
     */
    private final static String PLAYLIST_FILENAME = "Audio593557_playlist.json";
    /**
     * Managed dialog ids for the info dialog and its progress dialog, used with showDialog,
     * onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Permission request codes, separate from the sound types below; checkStoragePermission and
     * onRequestPermissionsResult translate one into the other.
     */
    private final static int RCODE_SET_RINGTONE = 1;
    private final static int RCODE_SET_NOTIFICATION_SOUND = 2;
    private final static int RCODE_SET_ALARM_SOUND = 3;
    /**
     * Activity result code for the system write-settings screen.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound types passed to SetRingtoneService and getTypeName.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;
    /**
     * Cache files: the shared one is selected, and the private one is merged into it on
     * connection.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    private static final String PRIVATE_CACHE_FILENAME = "Audio593557_cache.dat";

    // Group ids of the track context menu items
    private static final class ContextMenuGroup {
        /**
         * Context menu groups. Each menu item's id is the row position, so onContextItemSelected
         * dispatches on the group and reads the row from the id.
         */
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int TELL_FRIEND = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD = 11;
        static final int CACHE = 12;
        static final int CAN_CACHE = 13;
        static final int PLAY_NOW = 14;
        static final int PLAY_ANYWAY = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int MARK_PLAYED = 18;
        static final int DELETE_CACHE = 19;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private String statusText;
    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered on this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receivers are non-null only while registered; onStart registers when null and onStop
     * unregisters and nulls, so the calls stay paired.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with a fixed style name.
        return sHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or missing volume makes setAsSound refuse.
     */
    private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * -1 until onCreate resolves the app name's resource id; the share fallback text names that
     * resource.
     */
    int stationId = -1;
    /**
     * Row to play from the launching intent, -1 for none; consumed by whichever of
     * refreshPlaylistView or onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 in both fields means no permission flow is pending; they are set before dialogs and
     * cleared after every outcome.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced in applyColors once the theme or toolbar swatch is known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceStartRequested stops onStart and playTrack from calling bindService again while a
     * bind is still pending; onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags decide both which entries onCreateContextMenu adds and whether the matching
     * handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; the info callbacks
     * rely on it for dialog work.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int displayRotation = -1;

    ///////////////////////////////////////////////////////////////////////////

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only while the service plays this playlist; otherwise the whole
            // player area is reset.
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                // With no track the bar shows zero, yet the seek listener below is still
                // installed.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when none is shown or it reads no_track, so an
                    // error message or custom text stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position -1 means unknown: progress 0 and "0:00".
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    // Duration is read again for the total label, with -1 shown as "0:00".
                    duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(time);
                    // Starts the progress polling only when the service is actually playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // thumb in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrent())
                                    audioService.seekTo(progress);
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Nothing of this playlist is playing: controls are reset, the title reads
                // no_track, the time label blinks and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    boolean showingTrackInfo;
    /**
     * True while the info dialog is meant to be open; cleared by OK or cancel and carried across
     * recreation in the saved bundle.
     */
    int trackInfoScrollY;
    /**
     * Track-info fields filled by the callbacks and read by onPrepareDialog; an empty or null
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is saved so
     * recreation restarts it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen on another without further locking.
     */
    volatile String lastBadHtml;

    ///////////////////////////////////////////////////////////////////////////

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether the playlist comes through the manager (load or expand) or is built directly
     * from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not started from the notification; it requests playing row 0 once the
     * service and playlist are both ready.
     */
    private boolean autoPlayPending;
    /**
     * Set while the configuration is being retained and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Null when the menu has no refresh item; showRefresh then only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request that arrived before the menu item existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshInProgress;
    /**
     * Whether the menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Inflated once with the info dialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * May be swapped for the service's instance in onServiceConnected, or for the manager's in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheBinding playlistLoader;

    ///////////////////////////////////////////////////////////////////////////

    private SeekBar seekBar;
    /**
     * Views cached by lazy lookup; titleView and seekBar are nulled in onStop, and titleView also
     * in playTrack, to force a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    ///////////////////////////////////////////////////////////////////////////

    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set on connection and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private static boolean sFirstLaunch = true;

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593557_activity_title);

        // The player controls are inflated from a ViewStub; with an inflated id of -1, the
        // platform's NO_ID, the inflated root keeps its own id from the layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Every control button reports to onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        final ImageButton indicatorRepeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, which lets the layout skip remeasuring on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager lm = new LinearLayoutManager(this);
        layoutManager = lm;
        recyclerView.setLayoutManager(lm);

        // Resolved once; stationId only changes from -1.
        if (stationId == -1)
            stationId = AppInfo.getNameResId(this);

        boolean showingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            // A restored pending item means a lookup was running, so the playlist load below uses
            // a max age of 0.
            this.trackInfoItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_TASK_ITEM);
            if (this.trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title goes through setTrackTitle so statusText and the view agree.
            if (statusText != null)
                setTrackTitle(statusText);
            // The pending spinner request is restored and replayed once the options menu exists.
            refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack defaults to -1 (none); fromNotification marks launches from the player
            // notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of row 0 happens only on a fresh launch that did not come from the
        // notification, so rotation or returning from the notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // A new load is requested only when the manager is idle; otherwise its running job's
        // broadcast will deliver the playlist.
        if (!Audio593557_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593557_track_types, R.array.Audio593557_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists load from the saved file; the max age is 0 when the info
                // dialog was showing or pending, one day otherwise.
                this.requestPlaylistLoad(this.showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built right away from the files, titles,
                // descriptions and types arrays, with the same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio593557.this);
                expander.id = "Audio593557/playlist_6";
                expander = expander.fromResources(Audio593557.this, R.array.Audio593557_track_files, R.array.Audio593557_track_titles, R.array.Audio593557_track_descriptions,
                        R.array.Audio593557_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                Audio593557.this.playlist = expander.build();
                // Shows the rows; any auto-play waits until the service is connected.
                refreshPlaylistView();
            }
        } else {
            // Manager busy: expandability is recomputed only on a fresh launch, because a restore
            // already brought it back from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio593557_track_types, R.array.Audio593557_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // The spinner shows while the manager saves or expands, and hides when
            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Audio593557_PlaylistManager.isSavingOrExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // The display rotation is recorded once, at creation.
            this.displayRotation = d.getRotation();
        }

        // Colors start from the theme; onToolbarSwatchReady may recolor with the toolbar's text
        // color later.
        applyColors(-1);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // disabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; a request that came before
        // the menu starts the spinner now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, because other code compares it with
        // no_track and saves it across recreation.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void startBlinking() {
        // The blinker starts only once the current-time view has been looked up; the view is made
        // visible so blinking begins from the shown state.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Rebuilds the playlist from resources through the manager. An empty playlist carrying the
        // id, modes and owner is put into the manager's static holder first, then the resource
        // array ids are sent with EXPAND.
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio593557_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio593557.this);
        expander.id = "Audio593557/playlist_6";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio593557_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593557_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593557_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593557_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593557_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING makes the manager write the result, which is why the EXPANDED
        // branch of the receiver does not save.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefresh();
    }

    ///////////////////////////////////////////////////////////////////////////

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, and the group selects the action in
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroup.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(ContextMenuGroup.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(ContextMenuGroup.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ContextMenuGroup.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(ContextMenuGroup.TELL_FRIEND, position, 0, R.string.audio_context_menu_share);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode readShufflePref() {
        // A missing key yields SEQUENTIAL; null is returned only when no preferences are
        // available, and a stored name that is not a ShuffleMode makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String def = Playlist.ShuffleMode.SEQUENTIAL.name();
            String active = prefs.getString(PREFS_PLAYLIST_MODE_KEY, def);
            shuffleMode = Playlist.ShuffleMode.valueOf(active);
        }
        return shuffleMode;
    }

    ///////////////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode getShuffleMode() {
        // Fallback chain: preference, then the activity's playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(Audio593557.PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    ///////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode readRepeatPref() {
        // Same as readShufflePref, with OFF as the default when the key is missing.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String def = Playlist.RepeatMode.OFF.name();
            String active = prefs.getString(PREFS_REPEAT_MODE_KEY, def);
            repeatMode = Playlist.RepeatMode.valueOf(active);
        }
        return repeatMode;
    }

    ///////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode getRepeatMode() {
        // Fallback chain: preference, then the activity's playlist, then the service, then OFF.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    ///////////////////////////////////////////////////////////////////////////

    private void restoreScroll() {
        // getPreferences opens this activity's own file, not PREFS_NAME; the saved index defaults
        // to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(SAVED_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void refreshPlaylistView() {
        // The adapter is created once, with the activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio593557));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scroll is restored after every playlist change, using the position saveScroll stored.
        restoreScroll();
        // Auto-play needs both the playlist and the service; otherwise it is left to
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean replacingService = !playlist.isSameAs(audioService.getPlaylist());
                // Starts playback only if the service is stopped, or if it is paused on a
                // different playlist that this one would replace.
                if (audioService.isStopped() || (replacingService && audioService.isPaused()))
                    playTrack(autoPlayTrack);
                // The intent's row is consumed whether or not playback started.
                autoPlayTrack = -1;
            } else {
                // No pending request: the method returns without touching autoPlayPending.
                if (!autoPlayPending)
                    return;
                boolean replacingService = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (replacingService && audioService.isPaused()))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void updateIndicators() {
        // Both indicators are re-tinted from the effective modes, preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    ///////////////////////////////////////////////////////////////////////////

    private void saveScroll() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example one row taller than the screen; row 0
            // is stored instead.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_POSITION, firstVisibleItem);
                    if (playlist != null) {
                        // The playlist's player state name and current index are written along
                        // with the scroll position.
                        editor.putString(SAVED_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private boolean isPlayingCurrent() {
        // True only when both exist and the service's playlist isSameAs this one. Most UI updates
        // are gated on this.
        if (audioService != null && playlist != null)
            return (playlist.isSameAs(audioService.getPlaylist()));
        else
            return false;
    }

    ///////////////////////////////////////////////////////////////////////////

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true; from API 23 on,
        // Settings.System.canWrite decides.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);
        return allowed;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593557_activity_title);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onUserLeaveHint() {
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ///////////////////////////////////////////////////////////////////////////

    private boolean hasPhoneService() {
        // A missing telephony service counts as having one; PHONE_TYPE_NONE, e.g. on a Wi-Fi-only
        // tablet, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    ///////////////////////////////////////////////////////////////////////////

    private void showRefresh() {
        // Expanding the refresh action view shows the spinner; without the item the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void hideRefresh() {
        // The pending request is dropped as well, so a later menu creation does not restart the
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // -1 means no primary swatch and leaves the control bar's background as it was; the title
        // color goes to applyColors, where -1 also means theme-derived.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylistToFile() {
        // The current playlist is placed in the manager's static holder and a SAVE request is sent
        // with the file name.
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.action.SAVE", null, this,
                Audio593557_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio593557_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout after the superclass's delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void applyPlaylistFromBroadcast(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this very instance, its current row is kept as
                // is.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A different list that is not isSameAs the new one is left alone: the service
                    // keeps playing its own playlist and nothing is handed over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is kept only if, in the new list, it points at the service's
                    // current item. Otherwise the item is looked up in the new list, first with
                    // indexOf, then by URL. Example: the service says row 3, but the reloaded list
                    // holds that track at row 5, so index becomes 5.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found leaves the new list's current row unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied, so the rows show playing or paused as the service
                // reports.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private void resetProgressViews() {
        // Only the progress and current-time label are reset; the total time and title stay.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    ///////////////////////////////////////////////////////////////////////////

    private void playTrack(final int position) {
        // The current row is set first, so the adapter and service see the new selection.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        Intent intent;
        // The item is looked up through the adapter; without an adapter or service nothing more
        // than the index change happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist with startIndex 0 and auto-resume off, then a
                // play action with the row as TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", position);
                startService(intent);
                // titleView is nulled so the next title update looks the view up again.
                titleView = null;
                // An unbound activity binds with the same play intent; the UI refresh then waits
                // for onServiceConnected.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play resumes from the playlist's current row, or row 0 without a playlist, after
                // installing the playlist in the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX",
                            (int) (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this list; otherwise the
                // selection moves locally and the rows redraw.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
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
                // The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newShuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode = repeatMode;
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the row position; -1 marks an entry not created by onCreateContextMenu
        // and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Showing the progress dialog starts the lookup, because onPrepareDialog reads
            // trackInfoItem and launches the task.
            case ContextMenuGroup.TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case ContextMenuGroup.TELL_FRIEND:
                if (shareEnabled) {
                    int textId = 0;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // Fallback share text names the app when the track text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                break;
            // Setting a sound needs write-settings access first, then storage permission; each
            // step continues into the next when granted.
            case ContextMenuGroup.NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(RCODE_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsPermission(RCODE_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case ContextMenuGroup.RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(RCODE_SET_RINGTONE, position);
                    } else {
                        requestSettingsPermission(RCODE_SET_RINGTONE, position);
                    }
                }
                break;
            case ContextMenuGroup.ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(RCODE_SET_ALARM_SOUND, position);
                    } else {
                        requestSettingsPermission(RCODE_SET_ALARM_SOUND, position);
                    }
                }
                break;
            // Without a bound cache service the download is requested by starting the service with
            // DOWNLOAD and auto-play off.
            case ContextMenuGroup.CACHE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            // Deletion likewise goes through a started service when none is bound.
            case ContextMenuGroup.DELETE_CACHE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound service; otherwise nothing happens.
            case ContextMenuGroup.CAN_CACHE:
                if (this.cacheService != null && this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Download-then-play: a play intent for the row is wrapped in a PendingIntent for the
            // cache service to fire after the download, together with a pending LOAD intent for
            // this playlist.
            case ContextMenuGroup.DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep the two PendingIntents from
                        // being matched to and reused as earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String filename = audioItem.title;
                        intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX",
                                (int) (position));
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio593557_PlaylistManager.getActionPrefix());
                        if (filename != null && !filename.isEmpty()) {
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", filename);
                        }
                        Intent loadIntent = Audio593557_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService == null) {
                                intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            } else {
                                // With the service bound, download is called directly with the
                                // pending play intent.
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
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
            case ContextMenuGroup.PLAY_NOW:
            case ContextMenuGroup.PLAY_ANYWAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and mark-played act only when the service plays this list and the row is
            // valid.
            case ContextMenuGroup.PAUSE:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isValidIndex(position);
                    if (playingCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ContextMenuGroup.STOP:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isValidIndex(position);
                    if (playingCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ContextMenuGroup.MARK_PLAYED:
                boolean updatedView = false;
                if (this.audioService != null && this.playlist != null) {
                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isValidIndex(position);
                    if (playingCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        // Marking as played rewinds the current track and resets the cached
                        // progress for the row's URI.
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(position), 0);
                        }
                        updatedView = true;
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(position), 0);
                            updatedView = true;
                        }
                    }
                    if (updatedView) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true so the menu stops dispatching.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; trackInfoView is kept for
        // onPrepareDialog to fill.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // The progress dialog is indeterminate; cancelling it aborts the running task and
                // removes the dialog, so the next show recreates it and starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the views reflect the current field values each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to track_has_no_title.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                // Artist, album, year, statistics and description follow one pattern: an empty
                // value hides the heading, separator and text, a non-empty one shows them.
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                } else {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, because
                        // scrolling before layout has no effect.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            // Preparing this dialog is what starts the lookup, so each showDialog for it launches
            // one task.
            case DIALOG_TRACK_INFO_PROGRESS:
                AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // Streams use a remote metadata fetch unless their URI matches the last failed
                    // one, in which case a title-only dialog appears at once.
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (isDifferentFromLastBad(url)) {
                            this.trackInfoItem = item;
                            MetadataTask.LoadCallback callback = new RemoteInfoCallback(this, item);
                            MetadataTask downloader = new MetadataTask(callback);
                            this.trackInfoTask = downloader;
                            downloader.execute(new String[] {url});
                        } else {
                            showTrackInfo(item, LoadResult.emptyStats());
                        }
                    } else {
                        this.trackInfoItem = item;
                        TrackInfoCallback callback = new LocalInfoCallback(this, item);
                        // Assets are opened from the playlist folder: folder "music" and URI
                        // "a.mp3" give "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String path = this.playlist != null ? this.playlist.folder : null;
                                if (path != null && !"".equals(path))
                                    filename = path + "/" + filename;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new InfoErrorPoster(this, item));
                                }
                            }
                        } else {
                            // Other files are read by FileMetadataTask from the item's URI.
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            this.trackInfoTask = fileTask;
                            fileTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Without a pending item, a cancel message is posted and the dialog removed.
                    if (this.handler != null) {
                        this.handler.post(new InfoCancelPoster(this));
                    }
                }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; the stored row is used because the request code
        // carries only the type.
        switch (requestCode) {
            case RCODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, Audio593557.RINGTONE);
                }
                break;
            case RCODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, Audio593557.NOTIFICATION_SOUND);
                }
                break;
            case RCODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, Audio593557.ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including codes passed to the
        // superclass.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the playlist from resources.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text prefers the service's current track with its URI, then the playlist's
            // current item, then the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += SPACE;
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat options need a playlist; without one they fall through to the superclass.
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
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu checks follow the effective modes each time the menu opens.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                final MenuItem shuffleItem = shuffleModeMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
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
                final MenuItem repeatItem = repeatModeMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED one
        // reloads with a one-day age.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio593557_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues the sound flow when access was
        // granted and a request is pending; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.permissionRequestType != -1 && this.permissionTrackIndex != -1) {
                        checkStoragePermission(this.permissionRequestType, this.permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        // Scroll and current row are saved on every pause.
        super.onPause();
        saveScroll();
        retainingConfig = false;
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        // The running lookup is cancelled, and the service reference dropped, before the
        // superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // The pending item is saved only while a lookup runs; the scroll offset only while the
        // info dialog is showing.
        super.onSaveInstanceState(saveState);
        if (this.trackInfoItem != null)
            saveState.putParcelable(STATE_TRACK_INFO_TASK_ITEM, this.trackInfoItem);
        saveState.putString(STATE_LAST_BAD_7HTML, this.lastBadHtml);
        saveState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                saveState.putInt(STATE_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        saveState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        saveState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        saveState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        saveState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        saveState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        saveState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        // Refresh and expandability flags are saved so onCreate can skip recomputing them after
        // recreation.
        saveState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.refreshInProgress);
        saveState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        saveState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        saveState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start cycle; the START action and player type 0 go with the
        // bind intent.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when null, matching the nulling in onStop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                this.broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593557.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The UI is refreshed now, and again when the service connects.
        updatePlaybackUi();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is still expanding, which saves on its
        // own.
        if (this.playlistExpandable) {
            if (!Audio593557_PlaylistManager.isExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The flags are reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar also ends the progress polling on its next run.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the configuration is being retained; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
