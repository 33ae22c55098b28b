/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, downloads through AudioCacheService, and playlist loading, expanding and saving
 * through a playlist manager service reached by intents. onCreate either builds the playlist
 * directly from resource arrays or asks the manager to load the saved json file.
 * PlaylistManagerReceiver then installs the returned list, passes it to the player when the player
 * holds this list or none, and refreshes the adapter. onStart binds the player and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat
 * modes are stored in shared preferences and copied into both the local and the service playlists.
 * Context menu actions set ringtones through a two-step permission flow, share, manage the cache,
 * or show track info using managed dialogs 3 (loading) and 2 (info).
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
 * This activity is its own click listener for the control buttons, and it is also the adapter's
 * item-click and context-menu listener, so refreshAdapter passes this for all three roles.
 */
public class Audio593799 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Assigned in onCreate before onStart uses it. All three receivers are registered through this
    * local manager, so only broadcasts sent in-process through LocalBroadcastManager reach them.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so every instance shares one helper; within this class only isParentReachable uses
    * it.
    */
   private static AndromoActivity.ActivityHelper themeChecker =
            new AndromoActivity.ActivityHelper();

   // The RecyclerView and its layout manager.
   protected RecyclerView recyclerView;
   /**
    * Used by restoreListPosition to scroll and by saveListPosition to read the first fully visible
    * row, stored under the listIndex key.
    */
   protected LinearLayoutManager layoutManager;

   private static boolean flagEnabled = true;

   // Id passed to AppInfo.getName() for the default share text.
   int sourceId = -1;

   // Whether the playlist can be expanded by the playlist manager.
   private boolean playlistExpandable;

   // Whether to start the first track once the player is ready.
   private boolean refreshPending;

   // The menu item for the refresh action.
   private MenuItem refreshMenuItem;

   // Whether the activity is being recreated rather than stopped.
   private boolean retainingConfig;

   // Whether a refresh menu action is required.
   private boolean refreshNeeded;

   // Whether to start showing a progress spinner in a refresh menu action
   // as soon as it's available on the menu.  In some cases the activity
   // knows it can show a progress indicator when the action isn't actually
   // available on the menu yet.  This lets the creation of the action know
   // that as soon as the refresh action is available it can show a progress
   // indicator.
   private boolean progressWhenReady;

   // A task for loading/merging the CacheItems.
   private Audio593799.CacheSyncTask cacheTask;

   // The music player service.
   private AudioService audioService;

   // The audio cache service.
   private AudioCacheService cacheService;

   // Bound to the external AudioService.
   private boolean serviceBound = false;

   // Bound to the external AudioCacheService.
   private boolean cacheBound;

   // Whether a bind to the AudioService is in progress.
   private boolean bindPending = false;

   private CacheBinding adState;

   // Receivers for broadcasts from the services.
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Each receiver field is non-null only while its receiver is registered. onStart creates and
    * registers it only when the field is null, and onStop unregisters it and sets it back to null,
    * so repeated onStart calls never register the same receiver twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   // Whether ringtones are allowed.
   private boolean ringtoneAllowed = true;

   // Whether notification sounds are allowed.
   private boolean notificationAllowed = true;

   // Whether alarm sounds are allowed.
   private boolean alarmAllowed = true;

   // Whether sharing is allowed.
   private boolean shareAllowed = true;

   // Whether the share option should be shown in the options menu.
   private boolean shareMenuShown = true;

   // The current playlist.
   private Playlist playlist;

   // The play button.
   private ImageButton playButton;

   // The pause button.
   private ImageButton pauseButton;

   // The seek bar for the selected song.
   private SeekBar progressBar;

   // The view for displaying the current time.
   private TextView currentTimeView;

   // The text view for displaying the total time.
   private TextView totalTimeView;

   // The view for displaying the title.
   private TextView titleView;

   // The player type from the podcast preferences.
   private PlayerType playerType = PlayerType.STREAM;

   // The item whose track info is being loaded.
   AudioItem pendingItem;

   // The task loading track info, null otherwise.
   TrackInfoTask loadTask;

   // The view from the inflater.
   private View infoView;

   // Whether the TrackInfo dialog is being shown.
   boolean showingTrackInfo;

   // Media URL for which the metadata is not fetched again.
   volatile String lastBadHtml;

   // Dialog fields (saved and restored on configuration change).
   int infoScrollY;
   /**
    * These strings are filled by showTrackInfo or by the file TrackInfoCallback, read by
    * onPrepareDialog for dialog 2, and saved in onSaveInstanceState so that a recreated activity
    * can redraw the dialog without loading the metadata again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   // Handler for status updates.
   private final Handler handler = new Handler();

   // Shared Toast used for short messages.
   private Toast toast = null;

   // Color to use for accents when a swatch is not available.
   private int accentColor = -536870913;

   // Color to use for tints when a swatch is not available.
   private int tintColor = -536870913;

   // The text to describe the item of audio being played.
   private String statusText;

   // Background color of the music controls.
   private int toolbarColor;

   // Rotation (device orientation).
   private int rotation = -1;

   /**
    * Track index taken from the AutoPlayTrack extra of the launching intent, -1 for none. It is
    * used once, by whichever of refreshAdapter or onServiceConnected first sees both a playlist
    * and a service, and is then reset to -1.
    */
   private int autoPlayTrack = -1;

   // For requesting the runtime permission WRITE_SETTINGS etc.
   private int requestCode = -1;
   /**
    * Works together with requestCode. requestCode holds the action group (1 ringtone, 2
    * notification, 3 alarm) and this field holds the playlist position, so the permission
    * callbacks can finish the action. Both are -1 when no request is outstanding.
    */
   private int pendingTrackIndex = -1;

   // Connection to the audio player (music) service.
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder baton) {
         // The service instance is taken from the binder's serviceRef; the checks below still
         // allow it to be null.
         audioService = (AudioService)((ServiceBinder)baton).serviceRef.get();
         // onStop unbinds only while this flag is set. bindPending is left as it is here, and
         // onStop clears both flags together.
         serviceBound = true;

         // Update the progress so it shows the correct state.
         updateControls();

         // If the player service is paused set the blinker so it shows
         // blinking time for the paused player.
         if (audioService != null && isPlayingCurrentPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         // When the service already holds a non-empty playlist that isSameAs the local one, the
         // local field switches to the service's instance. Both then share one current index and
         // player state, and the adapter is pointed at that instance.
         if (playlist != null && audioService != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null && current.size() != 0) {
               if (playlist.isSameAs(current)) {
                  playlist = current;
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(current);
                  }
               }
            }
            else { // The service has no playlist yet.
               // An absent or empty service playlist is replaced by the local one, so later play
               // intents have a list to index into; after this, matchingPlaylist below is true.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoResume(false);
            }

            // Autoplay happens only when the player is stopped, or paused on a different list.
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 starts.
            // If the service is paused on this same list, nothing starts, but the request is still
            // dropped.
            boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean canAutoPlay = audioService.isStopped() ||
                (audioService.isPaused() && !matchingPlaylist);
            // An explicit track from the intent takes priority over refreshPending. Both are
            // cleared whether or not playback started, so a later reconnect does not start
            // anything.
            if (autoPlayTrack >= 0) {
               if (canAutoPlay) {
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               refreshPending = false;
            }
            else if (refreshPending) {
               if (canAutoPlay) {
                  playTrackAt(0);
               }
               refreshPending = false;
            }
         }

         // The indicators are redrawn from the getters, which prefer the stored preferences, so
         // they agree with the options menu even before a playlist has loaded.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag changes here; audioService keeps its last reference until onDestroy sets
         // it to null.
         serviceBound = false;
      }
   };

   // Connection to the audio cache service.
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className,
                                           IBinder baton) {
         // selectCache runs before mergeAndDelete, so the merge of the activity-specific cache
         // file is applied to the cache that was just selected.
         cacheService = (AudioCacheService)((ServiceBinder)baton).serviceRef.get();
         cacheBound = true;
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio593799_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         adState = null;
      }
   };

   // Builds the share text describing the specified track.
   private String describeTrack(AudioItem a) {

      // desc stays empty for a null item, or for one with neither a title nor a uri. Either way it
      // is passed through the listening_to string at the end.
      String desc = "";
      if (a != null) {

         String title = a.title;
         String album = a.album;
         String artist = a.artist;
         String year = a.year;
         String file = a.uri;

         // A title is required for the structured form. Example: title T, artist R, year Y and no
         // album gives "T (R, Y)"; with only a title the result is just "T".
         if (title != null && title.length() > 0) {
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Album comes first, then artist, then year, separated by commas. A missing album
            // moves the artist to the front, and year alone gives "T (Y)".
            if (hasAlbum || hasArtist || hasYear) {
               desc = title + " (";
               if (hasAlbum) {
                  desc += album;
                  if (hasArtist) {
                     desc += ", " + artist;
                  }
                  if (hasYear) {
                     desc += ", " + year;
                  }
               }
               else if (hasArtist) {
                  desc += artist;
                  if (hasYear) {
                     desc += ", " + year;
                  }
               }
               else if (hasYear) {
                  desc += year;
               }
               desc += ")";
            }
            else {
               desc = title;
            }

            // Add the file or stream name.
            if (a.hasUri()) {
               // hasUri decides whether the location is appended, separated by one space, so items
               // without a uri get only their metadata.
               if (desc.length() > 0) {
                  desc += " ";
               }

               desc += a.uri;
            }
         }
         else if (file != null && file.length() > 0) {
            // An untitled item falls back to its uri string when that string is non-empty. hasUri
            // is not consulted in this branch.
            desc = a.uri;
         }
      }

      // Add base description text.
      desc = getString(R.string.listening_to, desc);
      return desc;
   }

   // Sets the specified item of audio as the ringtone, notification sound
   // or alarm sound by handing it to the SetRingtoneService.
   private void setRingtoneOrSound(final int position, int type) {

      // Without mounted external storage the sound can't be set.
      if (!isExternalStorageMounted()) {
         // Each guard shows a long Toast and returns. The service starts only when storage is
         // mounted, a playlist and a valid item exist, the item is not a live stream and, for
         // ringtones, the device has telephony.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                           getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
         return;
      }

      // Make sure we have a playlist since that'll be the source playlist
      // for the AudioItem.
      if (playlist == null) {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      // Get the specified item of audio from the playlist.
      AudioItem audio = null;
      // An out-of-range position leaves audio null and ends in the same Toast as a null item.
      if (playlist.isValidIndex(position)) {
         audio = playlist.getItem(position);
      }
      if (audio == null) {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      // We can't set a live stream for a ringtone, notification, or alarm.
      if (audio.type.isLiveStream()) {
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                           getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
         return;
      }

      // We can't set a ringtone on a device without telephony,
      // for example a Wi-Fi only device, so show an error.
      if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
         return;
      }

      // Launch the set ringtone service to operate on it.
      Intent intent = new Intent(this, SetRingtoneService.class);
      // The item, the playlist folder and the RingtoneManager type constant travel as extras.
      // Results come back as RINGTONE_SET or ERROR broadcasts, which SetRingtoneReceiver is
      // registered for.
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", audio);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   // Returns the name to use to describe the specified ringtone type
   // (Ringtone, Notification, Alarm).
   private String getRingtoneTypeLabel(int type) {
      // Only the three RingtoneManager types map to labels; any other value throws
      // IllegalArgumentException. Every caller in setRingtoneOrSound passes one of the three.
      int id = 0;
      switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      return getString(id);
   }

   // Plays the item clicked in the list.
   @Override
   public final void onItemClick(int position) {
      // Negative positions are ignored before playTrackAt can make them the current index.
      if (position < 0) {
         return;
      }
      playTrackAt(position);
      getEventPrefix();
      getActivityTitleForAnalytics();
   }

   // Fills the context menu for an item in the list.
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      // Every added entry uses the playlist position as its item id and the action as its group id
      // (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected decodes the
      // entries in exactly that way.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; a null item gets only the generic
            // header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires telephony, matching the check in setRingtoneOrSound,
         // so Wi-Fi-only devices never see it.
         if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Handles a click on an item of the context menu of a track.
    *
    * @param item  the selected item
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // The menu item id is the playlist position, because onCreateContextMenu passes the
      // position as the item id. The group id selects the action.
      int index = item.getItemId();
      // An id of -1 carries no position, so it skips the switch and goes to the superclass.
      if (index != -1) {
         switch (item.getGroupId()) {
            // Groups 1 to 3 pass their group number unchanged as the type code that
            // setRingtoneWithPermission and the permission callbacks expect. Without
            // system-settings write access, the settings-page request runs first and
            // onActivityResult resumes from there.
            case 1:
               if (ringtoneAllowed) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(1, index);
                  }
                  else {
                     requestWriteSettingsPermission(1, index);
                  }
               }
               // true is returned even when the action is disabled, so the superclass never
               // handles these groups.
               return true;
            case 2:
               if (notificationAllowed) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(2, index);
                  }
                  else {
                     requestWriteSettingsPermission(2, index);
                  }
               }
               return true;
            case 3:
               if (alarmAllowed) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(3, index);
                  }
                  else {
                     requestWriteSettingsPermission(3, index);
                  }
               }
               return true;

            case 4:
               // intent stays null on every failure path, so startActivity runs only after a
               // description has been built.
               Intent intent = null;
               if (shareAllowed) {
                  if (playlist != null) {
                     AudioItem current = playlist.getItem(index);
                     if (current != null) {
                        String desc = describeTrack(current);
                        // If the description comes back empty, the fallback text names the app
                        // through AppInfo and sourceId.
                        if (desc.length() == 0) {
                           desc = getString(R.string.listening_to,
                                    AppInfo.getName(this, sourceId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                     }
                     else {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               return true;

            case 6:
               if (playlist != null) {
                  final AudioItem current = playlist.getItem(index);
                  if (current != null) {
                     pendingItem = current;
                     // This opens progress dialog 3. Its onPrepareDialog starts the metadata load
                     // for pendingItem, and the result later replaces it with dialog 2.
                     showDialog(3);
                  }
               }
               return true;

            case 11:
               // Download the track to the cache and play it when it's done.
               if (playlist != null) {
                  AudioItem current = playlist.getItem(index);
                  if (current != null) {
                     if (current.isDownloadable() && !current.type.isLiveStream()) {
                        // This local shadows the requestCode field. A fresh IdGenerator value
                        // keeps this PendingIntent separate from others, because PendingIntents
                        // with equal intents and request codes are shared.
                        int requestCode = IdGenerator.next();
                        Playlist source = playlist;
                        String title = current.title;

                        // The PLAY intent for the service carries the track index, playlist id,
                        // manager prefix and an optional title. It is wrapped below in a
                        // PendingIntent and handed to the cache download.
                        Intent mainIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
                              null, Audio593799.this, AudioService.class);
                        mainIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);
                        mainIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

                        if (source != null) {
                           mainIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID",
                                 source.id);
                        }
                        mainIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio593799_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                           mainIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                        }

                        // A second PendingIntent, with its own IdGenerator code, wraps a load of
                        // the saved playlist file and is attached as PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio593799_PlaylistManager.createLoadIntent(this,
                              "Audio593799_playlist.json");
                        mainIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, IdGenerator.next(),
                              loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                              requestCode, mainIntent, 0);
                        if (pendingIntent != null) {
                           // A bound cache service receives the call directly. Otherwise the same
                           // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                           // PendingIntent attached, which also starts the service.
                           if (cacheService != null) {
                              cacheService.download(current.uri, false, true,
                                 pendingIntent);
                           }
                           else {
                              Intent cu = new Intent(
                                    "com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                              cu.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI",
                                    current.uri);
                              cu.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                              cu.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                              startService(cu);
                           }
                           getEventPrefix();
                           getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio593799.this,
                                     R.string.error_unable_to_start_audio_service,
                                     Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               return true;

            case 12:
               // Queue a download of the track to the cache without playing it.
               if (playlist != null) {
                  final AudioItem current = playlist.getItem(index);
                  if (current != null) {
                     if (current.isDownloadable() && !current.type.isLiveStream()) {
                        // Same direct-call-or-intent split as group 11, but with AUTOPLAY false
                        // and no PendingIntent.
                        if (cacheService == null) {
                           Intent cu = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                           cu.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", current.uri);
                           cu.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                           startService(cu);
                        }
                        else {
                           cacheService.downloadSimple(current.uri);
                        }
                     }
                  }
               }
               return true;

            case 13:
               if (playlist != null) {
                  // Cancelling needs a bound cache service; without one, nothing happens.
                  if (cacheService != null) {
                     final AudioItem current = playlist.getItem(index);
                     if (current != null) {
                        cacheService.cancelDownload(current.uri);
                     }
                  }
               }
               return true;

            case 14:
            // Groups 14 and 15 share the same play path as a normal row click.
            case 15:
               playTrackAt(index);
               getEventPrefix();
               getActivityTitleForAnalytics();
               return true;

            case 16:
               // Pause the clicked track if it's the one being played.
               if (audioService != null && playlist != null
                     && playlist.isSameAs(audioService.getPlaylist())
                     && playlist.isCurrentIndex(index)) {
                  // Pause and stop act only when the clicked row is the current index of the list
                  // the player holds. startIndex and auto-resume are reset first, as on every
                  // other play path.
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass()));
               }
               return true;

            case 17:
               // Stop the clicked track if it's the one being played.
               if (audioService != null && playlist != null
                     && playlist.isSameAs(audioService.getPlaylist())
                     && playlist.isCurrentIndex(index)) {
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass()));
               }
               return true;

            case 18:
               // Rewind the clicked track.
               if (audioService != null) {
                  if (playlist != null) {
                     boolean changed = false;

                     if (playlist.isSameAs(audioService.getPlaylist())
                           && playlist.isCurrentIndex(index)) {
                        // On the playing track, the player seeks to 0 and the cached progress is
                        // reset. On any other track, only the cached progress is reset, which
                        // needs the cache service. Either change redraws the whole list.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                           cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                     }
                     else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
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
               return true;

            case 19:
               if (playlist != null) {
                  AudioItem current = playlist.getItem(index);
                  if (current != null) {
                     // Delete goes directly to the bound cache service, or is sent as a DELETE
                     // intent that starts it when unbound.
                     if (cacheService == null) {
                        Intent cu = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                        cu.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", current.uri);
                        startService(cu);
                     }
                     else {
                        cacheService.deleteCache(current.uri);
                     }
                  }
               }
               return true;
         }
      }

      // Unknown groups, and an id of -1, are passed to the superclass.
      return super.onContextItemSelected(item);
   }

   // Sets the ringtone once the storage permission has been granted,
   // asking for it first if necessary.
   private void setRingtoneWithPermission(int type, int index) {

      // Remember the position so we can try again later if the user says yes.
      requestCode = type;
      // The type code also serves as the runtime request code, so cases 1 to 3 in
      // onRequestPermissionsResult map back to ringtone, notification and alarm.
      pendingTrackIndex = index;

      // Without WRITE_EXTERNAL_STORAGE, the method asks and returns, and
      // onRequestPermissionsResult finishes the job using pendingTrackIndex. The explanation
      // dialog appears only when shouldShowRequestPermissionRationale returns true.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String permRequest = getString(R.string.file_save_permission_request);
            showConfirmDialog(permRequest,
                new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int which) {
                      switch (which) {
                         case DialogInterface.BUTTON_POSITIVE:
                            // Ok. Show the Android request page.
                            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // This reads the requestCode field, which still holds the type stored
                            // above, because the OK click happens later.
                            ActivityCompat.requestPermissions(
                               Audio593799.this, perms, requestCode);
                            break;

                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                            // Cancel.  Don't continue.
                            requestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                      }
                   }
                },
                new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialogInterface) {
                      // Same as No.
                      requestCode = -1;
                      pendingTrackIndex = -1;
                   }
                });
         } else {
            // The user is directly asked by Android.
            String[] requestPerms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The type parameter is used directly as the request code.
            ActivityCompat.requestPermissions(this, requestPerms, type);
         }
         return;
      }

      // Permission was already granted, so proceed with the real work.
      switch (type) {
         // Type codes 1, 2 and 3 map to the RingtoneManager constants; any other code does nothing
         // before the fields are cleared.
         case 1:
            setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
            break;
      }

      // Clear the code so if we get callback without asking it won't match.
      requestCode = -1;
      pendingTrackIndex = -1;
   }

   // Requests permission to change system settings (ringtone etc.).
   private void requestWriteSettingsPermission(final int type, final int index) {

      // Remember the position so we can try again later if the user says yes.
      requestCode = type;
      // Unlike the storage flow, this always shows the explanation dialog first. OK opens the
      // system page with request code 50, and onActivityResult continues from there.
      pendingTrackIndex = index;

      String permRequest = getString(R.string.write_settings_permission_request);

      // Both buttons share one listener and are told apart by which; back-button cancellation goes
      // to the separate cancel listener.
      showConfirmDialog(permRequest,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface,
                                      int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Ok.  Show the Android settings page.
                        Intent intent = new Intent(
                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects which app's toggle the settings page shows, so
                        // it must match this application's package.
                        intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                        startActivityForResult(intent, 50);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cancel.  Don't continue.
                        requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  // Same as No.
                  requestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   // Resumes the clicked action after the user returns from the settings page.
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      switch (requestCode) {
         case 50:   // Write settings page.
            // resultCode is not consulted; access is checked again directly. When granted, the
            // stored type and index go back through setRingtoneWithPermission, which may still ask
            // for storage permission.
            if (canWriteSettings()) {
               if (this.requestCode != -1 && pendingTrackIndex != -1) {
                  setRingtoneWithPermission(this.requestCode,
                     pendingTrackIndex);
               }
            }
            else { // User declined permission.
               this.requestCode = -1;
               pendingTrackIndex = -1;
            }
            break;
      }

      // Every request code, including 50, is still passed on to the superclass.
      super.onActivityResult(requestCode, resultCode, data);
   }

   // Resumes the clicked action after the user responds
   // to a runtime permissions request.
   @Override
   public void onRequestPermissionsResult(int requestCode,
                           String[] permissions, int[] grantResults) {

      // Cases 1 to 3 match the type codes used as request codes. A denial, or an empty grant array
      // from a cancelled request, does nothing before both fields are cleared.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // pendingTrackIndex is read here, before the end of this method resets it to -1.
               setRingtoneOrSound(pendingTrackIndex,
                  RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOrSound(pendingTrackIndex,
                  RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOrSound(pendingTrackIndex,
                  RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions,
               grantResults);
            break;
      }

      // Always clear the code so if we get callback without asking it won't match.
      this.requestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager to load the saved json playlist with a maximum age in milliseconds.
    * onCreate passes 86400000 (24 hours), or 0 while track info is being restored, and onRestart
    * passes 86400000. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
    * PLAYLIST_NOT_LOADED triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {

      Intent loadIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.action.LOAD", null,
                    this, Audio593799_PlaylistManager.class);

      // Set the extras for the playlist manager service.
      loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                          "Audio593799_playlist.json");

      // Set the maximum age for the saved playlist.
      loadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      // Enqueue the playlist manager intent.
      startService(loadIntent);
   }

   // Shows the track info dialog with the loaded metadata.
   private void showTrackInfo(final AudioItem item, final LoadResult results) {

      // We're not getting track info any more.
      loadTask = null;
      // Clearing these first means a later configuration change saves no GettingTrackInfo, so
      // onCreate does not treat the load as still running.
      pendingItem = null;

      // Posting to the handler, which was created on the main thread with the activity, keeps the
      // dialog calls on that thread whatever thread delivered the results.
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {

               // Remove the progress dialog now that we're about to show the
               // track info dialog.
               removeDialog(3);

               String icyMetadata;
               // The comparison with LoadResult.emptyStats() is by reference. Only that shared instance
               // counts as having no metadata.
               if (results != null && results != LoadResult.emptyStats()) {

                  // Get the line-separator for splitting lines in the UI.
                  final String SEP = System.getProperty("line.separator");

                  // getDescription must not return null, since its length is read directly.
                  if (results.getDescription().length() > 0) {
                     // Example: title T with description D gives T, two line separators, then D;
                     // an empty description leaves just T.
                     trackInfoTitle = item.title
                        + SEP + SEP + results.getDescription();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  // A non-zero online flag is shown as online and 0 as offline.
                  icyMetadata = getString((results.online != 0)
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline) + SEP
                               + getString(R.string.metadata_current_listeners,
                                     results.currentListeners, results.uniqueListeners) + SEP
                               + getString(R.string.metadata_peak_listeners, results.peakListeners) + SEP
                               + getString(R.string.metadata_max_listeners, results.maxListeners) + SEP
                               + getString(R.string.metadata_bitrate, results.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  icyMetadata = "";
               }

               // Streams blank the artist, album and year, so onPrepareDialog hides those rows and
               // shows only the title, stream statistics and description.
               trackInfoShoutcast = icyMetadata;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // A new dialog starts at the top; a non-zero offset comes only from
               // onSaveInstanceState.
               infoScrollY = 0;

               // We're showing the track info dialog for this item.
               showingTrackInfo = true;
               // Dialog 2 is built once in onCreateDialog and filled by onPrepareDialog each time
               // it is shown.
               showDialog(2);

               differsFromLastBad(item.uri);
            }
         });
      }
   }

   // Returns true if the specified mediaUrl differs from the last found
   // not working.
   private boolean differsFromLastBad(final String mediaUrl) {
      // A null url counts as not different, so an item without a uri skips the stream metadata
      // fetch and gets the empty result.
      return (mediaUrl != null && !mediaUrl.equals(lastBadHtml));
   }

   /**
    * One listener handles both buttons, so callers switch on the which argument; the back key or a
    * touch outside goes to cancelListener instead.
    */
   private void showConfirmDialog(final String message,
                                  final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {

      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create().show();
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

      ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         // SHUFFLE only recolors the button with the accent and keeps whatever drawable it already
         // has. Every other mode resets the shuffle icon and applies the inactive tint.
         switch (shuffleMode) {
            case SEQUENTIAL:

               // It's not shuffling so set that icon without color.
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:     // Color it accent to show we're shuffling.
               button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            default:

               // Just set the default icon without color.
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the local playlist, the service playlist, the indicator and the
    * preferences, in that order. Button clicks pass a toast message; menu choices pass null and
    * show nothing.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

      // Update the local playlist.
      if (playlist != null) {
         playlist.shuffleMode = mode;

         // If we're mixing them up now, we need to reshuffle.
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // Update the playlist of the service too.
      Playlist activePlaylist;
      if (audioService != null) {
         activePlaylist = audioService.getPlaylist();
      }
      else {
         activePlaylist = null;
      }
      if (activePlaylist != null) {
         activePlaylist.shuffleMode = mode;

         // Reshuffle unless it already has the order of our playlist.
         if (mode == Playlist.ShuffleMode.SHUFFLE
               && (playlist == null || !activePlaylist.hasSameOrder(playlist))) {
            // The service list is reshuffled only when there is no local list, or when
            // hasSameOrder reports an order different from the one just shuffled locally, so one
            // shuffle serves both when they already agree.
            activePlaylist.shuffle();
         }
      }

      updateShuffleIndicator(mode);

      // Save the shuffle mode in shared preferences.
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stored as the enum name and read back with valueOf in readStoredShuffle, so a
            // renamed constant would make a stored value fail to parse.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Show a Toast so they know it worked.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * ALL_TRACKS and ONE_TRACK use the accent color with the repeat or repeat-one icon; OFF and any
    * other value use the plain repeat icon with the inactive tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         switch (repeatMode) {
            case ALL_TRACKS:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case OFF:
            default:

               // Just set the default icon without color.
               repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Unlike shuffle, the service is told through setRepeatMode instead of by editing its playlist
    * directly; the local list, the indicator and the preferences follow.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {

      // Update the service.
      if (audioService != null) {
         // A null service is skipped; the stored preference still makes getRepeatMode return the
         // new mode for a later connection.
         audioService.setRepeatMode(mode);
      }

      // Update the local playlist too.
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);

      // Save the repeat mode in shared preferences.
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Read back with valueOf in readStoredRepeat, so this must remain an exact constant
            // name.
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      // Show a Toast so they know it worked.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * One Toast is reused, so rapid clicks replace its text instead of queueing several toasts.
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
    * Exactly one of play and pause is visible. Pause shows only when playing is true and the
    * service holds this playlist, so a player busy with another list still shows play here.
    */
   private void updatePlayPauseButtons(boolean playing) {

      boolean isPlaying = (playing && isPlayingCurrentPlaylist());
      if (playButton == null) {
         // Both buttons are looked up lazily and cached; onStop does not clear them, unlike
         // titleView and progressBar.
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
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
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Applies the specified main toolbar swatch to the content area.
    *
    * @param swatch   the swatch color, -1 to use the theme's color
    */
   private void applyToolbarTheme(int swatch) {

      // Derive the color to display this activity's theme visually.
      if (swatch == -1) {
         // With -1, the accent comes from the toolbar theme's text color; if the theme attribute
         // is unset, the previous accentColor stays.
         int themeType = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (themeType != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeType));
         }
      }
      else {
         accentColor = swatch;
      }
      // The tint starts as the accent and, when a toolbar theme exists, becomes its inactive
      // version of the accent. The shuffle and repeat indicators use the tint, and every other
      // control here uses the accent.
      tintColor = accentColor;
      int themeType = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeType != 0) {
         tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeType),
             accentColor);
      }

      // Set the accent color in the play/pause button.
      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      // Set the accent color in the text views.
      TextView content = (TextView)findViewById(R.id.track_title);
      if (content != null) {
         content.setTextColor(accentColor);
      }
      content = (TextView)findViewById(R.id.time_current);
      if (content != null) {
         content.setTextColor(accentColor);
      }

      image = (ImageView)findViewById(R.id.prev);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.next);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.indicator_shuffle);
      if (image != null) {
         image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null) {
         image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      content = (TextView)findViewById(R.id.time_total);
      if (content != null) {
         content.setTextColor(accentColor);
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
    * to the json file. The reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and either
    * one hides the refresh progress started at the end.
    */
   private void expandPlaylist() {

      Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(),
                                    Audio593799_PlaylistManager.class);

      // Hand the playlist manager an empty playlist with the current modes.
      Playlist.PlaylistExpander newList =
         new Playlist.PlaylistExpander(this);

      // The same id string is used when onCreate builds the list directly from resources.
      newList.id = "Audio593799/playlist_22";
      newList.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
      newList.shuffleMode = this.getShuffleMode();
      newList.repeatMode = this.getRepeatMode();
      newList.ownerName = this.getClass().getName();

      // The empty list carrying the id, load mode, current modes and owner name is installed
      // through the manager's static setter, not passed as an extra.
      Audio593799_PlaylistManager.setCurrentPlaylist(newList.build());
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio593799_track_files);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio593799_track_titles);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio593799_track_descriptions);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          R.array.Audio593799_track_types);

      // Set the extras for the playlist manager service.
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                          "Audio593799_playlist.json");
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Enqueue the playlist manager intent.
      startService(intent);

      // Show the refresh menu item progress spinner.
      showRefreshProgress();
   }

   // Creates or refreshes the adapter, scrolls to the last saved position
   // and starts a pending playback.
   private void refreshAdapter() {

      // If there's no recycler view, we can't do anything.
      if (recyclerView == null) {
         return;
      }

      // The first call creates the adapter with this activity as every listener. Later calls only
      // swap its playlist, so the RecyclerView keeps the same adapter.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(
                              this,
                              this, this,
                              playlist,
                              R.layout.audio_list_row_audio593799));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // The saved first-visible row is restored on every refresh, including after a reload or an
      // expansion.
      restoreListPosition();

      // The autoplay part needs both a playlist and a service. Otherwise autoPlayTrack and
      // refreshPending are kept for onServiceConnected, which applies the same rule.
      if (playlist != null && audioService != null) {

         if (autoPlayTrack >= 0) {
            boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Start the track if the player is stopped or paused on
            // another playlist.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !matchingPlaylist)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            if (!refreshPending) {
               // Without a pending refresh, the method returns here without touching the flags.
               return;
            }

            boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !matchingPlaylist)) {
               playTrackAt(0);
            }
         }

         // It's no longer pending.
         refreshPending = false;
      }
   }

   // Returns the SharedPreferences for the audio activities.
   private SharedPreferences getAppPreferences() {
      // A named file shared by the audio activities for the modes, separate from the per-activity
      // getPreferences file that holds the list position.
      return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity",
         Context.MODE_PRIVATE);
   }

   // Gets the repeat mode from the preferences, else from the playlist,
   // else from the media player service.
   private Playlist.RepeatMode getRepeatMode() {

      // readStoredRepeat falls back to the name of OFF when nothing is stored, so it returns null
      // only when the preferences object itself is null. The playlist and service fallbacks apply
      // only in that case.
      Playlist.RepeatMode repeatMode = readStoredRepeat();

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   // Gets the shuffle mode from the preferences, else from the playlist,
   // else from the media player service.
   private Playlist.ShuffleMode getShuffleMode() {

      // As with repeat, the stored value, defaulting to SEQUENTIAL, decides whenever preferences
      // are available.
      Playlist.ShuffleMode shuffleMode = readStoredShuffle();

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   // Gets the repeat mode from the SharedPreferences.
   private Playlist.RepeatMode readStoredRepeat() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         String repeat = prefs.getString("REPEAT_MODE",
             Playlist.RepeatMode.OFF.name());
         // valueOf throws IllegalArgumentException if the stored string is not the name of a
         // constant.
         repeatMode = Playlist.RepeatMode.valueOf(repeat);
      }

      return repeatMode;
   }

   // Gets the shuffle mode from the SharedPreferences.
   private Playlist.ShuffleMode readStoredShuffle() {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null) {
         String shuffle = prefs.getString("PLAYLIST_MODE",
             Playlist.ShuffleMode.SEQUENTIAL.name());
         // The default is the name of SEQUENTIAL, so a first run reads SEQUENTIAL rather than
         // null.
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
      }

      return shuffleMode;
   }

   private void restoreListPosition() {
      // Per-activity preferences. saveListPosition writes listIndex in onPause and before a
      // refresh; 0 is used when nothing has been saved.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * True only when the service's playlist isSameAs the local one; a null service or a null
    * playlist gives false.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null && playlist != null
              ? playlist.isSameAs(audioService.getPlaylist())
              : false);
   }

   // Returns whether the app may change system settings.
   private boolean canWriteSettings() {
      // Before API 23 the write-settings permission is granted at install, so true is returned;
      // from API 23 the user grants it on a system settings page.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   // Returns whether the device has telephony (or it can't be determined).
   private boolean hasTelephony() {
      TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
      // none.
      return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      // Only the fully writable MEDIA_MOUNTED state counts; a read-only mount returns false.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   // Returns whether the cached file for the specified name exists.
   private boolean isCachedFileAvailable(String fileName) {
      // Short-circuiting keeps a null service or an empty name from reaching getCachedPath.
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Updates components with information from the active player.
    */
   private void updateControls() {
      // The seek bar is looked up again on every call, because onStop sets the field to null.
      progressBar = (SeekBar)findViewById(R.id.seekbar);
      if (progressBar != null) {

         // If something is playing and it's coming from our playlist.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            progressBar.setEnabled(true);

            // Set the position for the progress bar and text display.
            if (audioService.hasTrack()) {
               // The bar's maximum is the service's duration, and setProgress and seekTo use the
               // same position values, so the handle maps directly to the playback position.
               progressBar.setMax(audioService.getDuration());

               // The title is taken from the service only when none is shown or it still reads
               // no_track, so a newer title from a broadcast is kept.
               if (titleView == null
                     || statusText == null
                     || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();
               String currentTime = "";
               // -1 means no position is known, so the bar resets and the label shows 0:00; a
               // duration of -1 is handled the same way below.
               if (position != -1) {
                  progressBar.setProgress(position);
                  currentTime = TimeFormatter.format(position);
               }
               else {
                  progressBar.setProgress(0);
                  currentTime = "0:00";
               }
               setCurrentTime(currentTime);
               int duration = audioService.getDuration();
               String totalTime = "";
               if (duration != -1) {
                  totalTime = TimeFormatter.format(duration);
               }
               else {
                  totalTime = "0:00";
               }
               setTotalTime(totalTime);

               // Start the progress update timer while playing.
               if (audioService.isPlaying()) {
                  // progressUpdater reposts itself every second while the player keeps playing,
                  // and a pause or stop ends the chain.
                  progressBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               progressBar.setProgress(0);
            }

            // Let the user seek by moving the handle.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar,
                              final int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) { }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else { // No player or the player isn't playing our playlist.
            // For a missing or foreign player, everything resets to zero and no_track, any
            // blinking stops, and the list is redrawn.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeDisplay();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   // Saves the current playlist to disk.
   private void savePlaylist() {
      // The manager replies with PLAYLIST_SAVED, which the receiver accepts without further
      // action.
      Intent saveIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.action.SAVE",
                    null, Audio593799.this,
                    Audio593799_PlaylistManager.class);

      // Set the extras for the playlist manager service.
      saveIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",
                          "Audio593799_playlist.json");
      // The local playlist is installed as the manager's current one before the SAVE intent is
      // sent, so the request writes this list.
      Audio593799_PlaylistManager.setCurrentPlaylist(playlist);

      startService(saveIntent);
   }

   private void setTrackTitle(String title) {
      // statusText is updated even when the view is missing, because updateControls and the
      // broadcast handlers compare it with no_track.
      statusText = title;

      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void setCurrentTime(String time) {

      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time) {

      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private void resetTimeDisplay() {
      // Stops the blinking and forces the time to be visible, since stopping halfway through could
      // leave it hidden. currentTimeView must already have been looked up, which setCurrentTime
      // does lazily.
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   // Blinks the current time while paused.
   private BlinkTimer blinker =
      new BlinkTimer(new Runnable() {
         @Override
         public void run() {
            // Each tick flips visibility, and blinkVisible holds the state to apply on the next
            // tick.
            if (currentTimeView != null) {
               currentTimeView.setVisibility(
                  blinkVisible ? View.VISIBLE : View.INVISIBLE);
               blinkVisible = !blinkVisible;
            }
         }
      });

   /**
    * The blink Runnable reads this only when it ticks, after field initialization has finished.
    */
   private boolean blinkVisible = false;

   private Runnable progressUpdater = new Runnable() {
      /**
       * Periodically updates the position displayed in the seek bar.
       */
      @Override
      public void run() {
         if (audioService != null && progressBar != null) {
            int position = audioService.getPosition();
            // setProgress clamps -1 to the bar's minimum, so the bar and the 0:00 label agree.
            if (position != -1) {
               progressBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            else {
               progressBar.setProgress(position);
               setCurrentTime("0:00");
            }

            // Reposts only while playing, so the chain ends on pause or stop.
            if (audioService.isPlaying()) {
               progressBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   private static String getEventPrefix() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Returns the title of the activity.
    *
    * @return      the title
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio593799_activity_title);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Returns the toolbar enabled flag.
    */
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return themeChecker.isParentReachable(this, "material");
   }

   /**
    * Returns the parent class names defined in the configuration.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Must be set before onStart, which registers the receivers through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio593799_activity_title);

      // Inflate the music controls into their placeholder.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps whatever id the inflated layout's root has, so onToolbarSwatchReady's
         // lookup of music_controls finds the inflated layout instead of the stub.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Every control button, including shuffle and repeat, is routed to onClick through this
      // activity.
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
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's content
      // changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (sourceId == -1) {
         sourceId = AppInfo.getNameResId(this);
      }

      // Restore the saved state, noting whether track info is being shown
      // or loaded.
      boolean trackInfoActive;
      if (savedInstanceState != null) {
         // ShowingTrackInfo means dialog 2 was open, and a saved GettingTrackInfo item means a
         // load was running. Either one makes trackInfoActive true, so the playlist is loaded with
         // a maximum age of 0.
         trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoActive;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            trackInfoActive = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // The saved title is written to the view immediately, so it is not blank before the
            // service binds.
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoActive = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // A non-negative AutoPlayTrack is played once a playlist and a service are both
         // available.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      refreshPending = false;

      // When the manager is idle, an expandable playlist is loaded from the saved file and
      // installed by the reply, while a fixed one is built here from resources and shown at once.
      // When the manager is busy, the reply to its current request will arrive through
      // PlaylistManagerReceiver, so only the flags and the spinner are set.
      if (!Audio593799_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio593799_track_types,
               R.array.Audio593799_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // 86400000 ms is 24 hours. The maximum age becomes 0 when track info was shown or
            // being loaded before recreation.
            loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
         }
         else {
            // Build the playlist directly from the resources.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio593799/playlist_22";
            Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio593799_track_files,
                  R.array.Audio593799_track_titles,
                  R.array.Audio593799_track_descriptions,
                  R.array.Audio593799_track_types);
            loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            loaded.ownerName = getClass().getName();
            playlist = loaded.build();
            refreshAdapter();
         }
      }
      else {
         if (savedInstanceState == null) {
            // On a cold start the flags come from the resources; after recreation, the values
            // restored from the bundle above are kept.
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio593799_track_types, R.array.Audio593799_track_files);
         }
         if (Audio593799_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         rotation = defaultDisplay.getRotation();
      }
      // -1 applies theme-derived colors until onToolbarSwatchReady supplies real swatches.
      applyToolbarTheme(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStart() {
      super.onStart();

      // Remember which type of playback the user wants.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the player service, creating it if necessary.
      if (!serviceBound && !bindPending) {
         // bindPending prevents a second bind while the first is still connecting; onStop clears
         // it only when the bind had completed.
         bindPending = true;

         Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this,
            AudioService.class);
         intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service if needed; the intent reaches its onBind, not
         // onStartCommand.
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Get notifications when the player has something to tell us.
      if (audioServiceReceiver == null) {
         // Covers the five player broadcasts that AudioServiceReceiver tells apart.
         IntentFilter filter =
            new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
         filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
         filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
         filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(
               audioServiceReceiver, filter);
         }
      }

      // Get notifications when the ringtone service has something to tell us.
      if (ringtoneReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(
               ringtoneReceiver, filter);
         }
      }

      // Get notifications when the playlist manager has something to tell us.
      if (playlistReceiver == null) {
         // The manager's five replies: loaded, not loaded, saved, expanded and error.
         IntentFilter f =
            new IntentFilter(
               "com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_LOADED");
         f.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         f.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_SAVED");
         f.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         f.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.ERROR");
         f.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(
               playlistReceiver, f);
         }
      }

      // Refreshes the controls with whatever service is already bound; onServiceConnected
      // refreshes them again once binding completes.
      updateControls();
   }

   @Override
   public void onPause() {
      super.onPause();

      // Remember the place in the list for the next time.
      saveListPosition();
      retainingConfig = false;
   }

   // Saves the current position in the list and the state of the playlist
   // so it can be restored.
   private void saveListPosition() {
      if (layoutManager != null) {
         // -1 means no row is completely visible, for example with an empty list, so 0 is stored
         // instead.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (playlist != null) {
                  // playerState and currentTrack are written next to listIndex; within this class
                  // only listIndex is read back.
                  editor.putString("playerState",
                     playlist.playerState.name());
                  editor.putInt("currentTrack",
                     playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Save the current playlist if the playlist manager hasn't saved it.
      if (playlistExpandable) {
         // Skipped while the manager is saving or expanding, so this write does not overlap with
         // that request's own save.
         if (!Audio593799_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // Stop loading cache information.
      if (cacheTask != null) {
         // cancel(true) sets isCancelled, which the task's loops check for each item, and prevents
         // onPostExecute from running.
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound) {
         // After unbinding, the service keeps running only if something else started or bound it;
         // audioService itself stays set until onDestroy.
         unbindService(playerConnection);
         serviceBound = false;
         bindPending = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Force looking the views up again.
      titleView = null;
      progressBar = null;
      // Collapses any refresh spinner; onRestart may start a new expansion and show it again.
      hideRefreshProgress();
   }

   @Override
   public void onDestroy() {

      // A running metadata load is cancelled and its item dropped before the superclass tears the
      // activity down.
      if (loadTask != null) {
         loadTask.cancel(true);
         loadTask = null;
      }
      pendingItem = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         // Saved only while a load is running; onCreate treats its presence as a track-info
         // restore and loads the playlist with a maximum age of 0.
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      // The key LastBad7Html must match the one read in onCreate exactly.
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read from the live dialog view. When the dialog is hidden no offset
      // is saved, and onCreate restores 0.
      if (showingTrackInfo && infoView != null) {
         View scrollView = infoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            infoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", infoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {

      // Indicate that we want to keep our stuff.
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Refresh the content when we restart.
      if (playlistExpandable) {
         AdManager.refresh();

         // EXPANDED status triggers a new expansion, and SAVED triggers a reload with the 24-hour
         // limit; any other status changes nothing.
         PlaylistStatus status = Audio593799_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Show the share action unless it's disabled.
      if (shareMenuShown) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // There's a refresh menu action if it's still needed.
      if (refreshNeeded) {
         // refreshMenuItem is kept so that showRefreshProgress and hideRefreshProgress can expand
         // or collapse its action view. A spinner requested before the menu existed is started
         // now.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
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

      // Set the proper checkbox state for the shuffle mode.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            // Any mode other than SEQUENTIAL checks the on item.
            MenuItem modeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }

      // Set the proper checkbox state for the repeat mode.
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            // OFF, and any value not listed, keeps the default off item.
            int menuId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  menuId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  menuId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }

            item = sub.findItem(menuId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles a click on an item of the options menu.
    *
    * @param item  the selected item
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;
      int itemId = item.getItemId();
      switch (itemId) {
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            // The repeat choices need a playlist; without one nothing changes and the item goes to
            // the superclass.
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

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         case R.id.refresh:
            // Save the scroll position so we can restore it after updating the data.
            saveListPosition();

            // The position is saved first, so refreshAdapter's restoreListPosition returns to the
            // same row when the expanded list arrives.
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.share:
            // Order of preference: the player's current track, then the playlist's current item
            // through describeTrack, then the app name.
            String trackDesc = "";

            // If there's a prepared player, describe what it plays.
            if (audioService != null && audioService.hasTrack()) {

               // With a prepared player, the text uses its now-playing title, skipping the
               // no_track placeholder, then appends the current item's uri when it has one.
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  if (!title.equals(getString(R.string.no_track))) {
                     trackDesc = getString(R.string.listening_to, title);
                  }
               }

               // Add a link to the audio track if it's external.
               AudioItem current = audioService.getCurrentItem();
               if (current != null && current.hasUri()) {
                  if (trackDesc.length() > 0) {
                     trackDesc += " ";
                  }
                  trackDesc += current.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // Reached only without a prepared player, and only when the playlist has a current
               // index.
               trackDesc = describeTrack(playlist.getCurrentItem());
            }

            // Set the description text, defaulting to a generic message if necessary.
            if (trackDesc.length() == 0) {
               trackDesc = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
            }

            Intent intent =
               new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDesc);
            startActivity(intent);

            handled = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               // The stop is sent as a startService command rather than a direct method call, so
               // it goes through the service's command handling.
               startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
            handled = true;
            break;
      }

      if (handled) {
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onClick(View view) {

      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               if (audioService != null) {
                  // Play first hands the local playlist to the service, so TRACK_INDEX refers to
                  // this list; with no playlist the index sent is 0.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  Intent intent = new Intent(audioService.getPlayAction(), null, this,
                     audioService.getClass());

                  // Play the current track of the playlist.
                  intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX",
                      this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                  startService(intent);

                  getEventPrefix();
                  getActivityTitleForAnalytics();
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  startService(new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass()));
               }
               break;

            case R.id.stop:
               if (audioService != null) {
                  startService(new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass()));
               }
               break;

            case R.id.prev:
               // With the player on this list, previous and next go to the service. Otherwise only
               // the local current index moves and the list redraws, without starting playback.
               if (isPlayingCurrentPlaylist()) {
                  startService(new Intent(audioService.getPreviousAction(), null, this,
                     audioService.getClass()));
               }
               else if (playlist != null) {

                  // The player isn't running this playlist, so just
                  // move the playlist's position.
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.next:
               if (isPlayingCurrentPlaylist()) {
                  startService(new Intent(audioService.getNextAction(), null, this,
                     audioService.getClass()));
               }
               else if (playlist != null) {

                  // The player isn't running this playlist, so just
                  // move the playlist's position.
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.indicator_shuffle:

               // If it's not shuffling.
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                  // Turn on shuffling.
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
               }
               else { // We're shuffling now.  Return to sequential.
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
               }
               break;

            case R.id.indicator_repeat:
               // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
               // new mode.
               Playlist.RepeatMode repeat = getRepeatMode();
               switch (repeat) {
                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                     break;
                  default:
                     break;
               }
               break;
         }
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {

      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2:   // Track info dialog.
            // Fills dialog 2 from the trackInfo fields, not from the item, so a recreated activity
            // can redraw it from saved state. Each optional field shows its heading, divider line
            // and text only when the field is non-empty.
            if (showingTrackInfo && infoView != null) {
               TextView textView = (TextView)
                  infoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty or null title shows track_has_no_title.
                  textView.setText((trackInfoTitle != null
                        && trackInfoTitle.length() > 0
                     ? trackInfoTitle
                     : getString(R.string.track_has_no_title)));
               }

               // Show the track's artist if it has one.
               View heading =
                  infoView.findViewById(R.id.artist_heading);
               View line =
                  infoView.findViewById(R.id.artist_line);
               textView = (TextView)
                  infoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null
                     && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show the track's album if it has one.
               heading =
                  infoView.findViewById(R.id.album_heading);
               line =
                  infoView.findViewById(R.id.album_line);
               textView = (TextView)
                  infoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null
                     && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show the track's year if it has one.
               heading =
                  infoView.findViewById(R.id.year_heading);
               line =
                  infoView.findViewById(R.id.year_line);
               textView = (TextView)
                  infoView.findViewById(R.id.year_text);
               if (trackInfoYear != null
                     && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show track's shoutcast info if it has any.
               heading =
                  infoView.findViewById(R.id.shoutcast_heading);
               line =
                  infoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)
                  infoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null
                     && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               // Show the track's description if it has one.
               heading =
                  infoView.findViewById(R.id.description_heading);
               line =
                  infoView.findViewById(R.id.description_line);
               textView =
                  (TextView)infoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null
                     && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // Restore the scroll position of the dialog.
                     final ScrollView scrollView =
                        (ScrollView)infoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height; scrolling earlier could be cut short by an
                        // unmeasured height.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, infoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case 3:   // Progress dialog while getting track info.
         {
            // Dialog 3 starts the load when it is shown. The chosen task is kept in loadTask so
            // that cancelling the dialog can cancel the task.
            final AudioItem item = pendingItem;
            if (item != null) {

               // Live streams get their metadata from the stream.
               if (item.type.isLiveStream()) {

                  // If this isn't a bad track, get the metadata.
                  if (differsFromLastBad(item.uri)) {

                     // Live streams whose uri differs from lastBadHtml are queried by
                     // MetadataTask; otherwise showTrackInfo receives the shared empty result and
                     // shows only the title and description.
                     pendingItem = item;
                     MetadataTask.LoadCallback callback =
                        new MetadataTask.LoadCallback() {
                           @Override
                           public void onLoaded(LoadResult results) {
                              showTrackInfo(item, results);
                           }
                        };

                     MetadataTask shoutcastTask =
                        new MetadataTask(callback);
                     loadTask = shoutcastTask;
                     shoutcastTask.execute(new String[] { item.uri });
                  }
                  else { // No need to get metadata.
                     showTrackInfo(item, LoadResult.emptyStats());
                  }
               }
               else { // Handle files.
                  pendingItem = item;
                  TrackInfoCallback callback =
                     new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo results) {
                           // Called on the main thread: the file's own artist, album and year
                           // are set here before the info dialog shows.
                           loadTask = null;
                           // Mirrors showTrackInfo but runs directly without a handler post, and
                           // fills the artist, album and year from the file's tags.
                           pendingItem = null;
                           removeDialog(3);
                           trackInfoTitle = item.title;
                           trackInfoShoutcast = "";
                           // A null result leaves all three tags empty, which hides their rows.
                           trackInfoArtist = results != null ? results.artist : "";
                           trackInfoAlbum = results != null ? results.album : "";
                           trackInfoYear = results != null ? results.year : "";
                           trackInfoDescription = item.description;
                           infoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     };

                  // Use the AssetInfoTask if it's an asset, else use
                  // FileMetadataTask.
                  if (item.isAsset()) {
                     AssetInfoTask assetTask =
                        new AssetInfoTask(callback);
                     loadTask = assetTask;
                     try {
                        String assetFilename = item.uri;
                        // Assets are opened relative to the playlist folder when it is set.
                        // Example: folder music and uri a.mp3 open music/a.mp3, while a null or
                        // empty folder opens a.mp3 as it is.
                        String subfolder = playlist != null ? playlist.folder : null;
                        if (subfolder != null && !"".equals(subfolder)) {
                           assetFilename = subfolder + "/" + assetFilename;
                        }

                        // openFd throws for a missing asset or one stored compressed; the catch
                        // then clears the load state and removes dialog 3.
                        assetTask.execute(new AssetFileDescriptor[] {
                           getAssets().openFd(assetFilename) });
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                              }
                           });
                        }
                     }
                  }
                  else {
                     FileMetadataTask fileTask =
                        new FileMetadataTask(callback);
                     loadTask = fileTask;
                     // Non-asset items pass their uri to FileMetadataTask.
                     fileTask.execute(new String[] { item.uri });
                  }
               }
            }
            else { // Nothing to load.
               // With no pending item there is nothing to load, so dialog 3 is removed on a later
               // pass of the message loop rather than during its own preparation.
               if (handler != null) {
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

   @Override
   protected Dialog onCreateDialog(int which) {
      Dialog result = null;
      switch (which) {

         case 2:   // Track info dialog.
         {
            LayoutInflater factory = LayoutInflater.from(this);
            // infoView is kept in a field because onPrepareDialog and onSaveInstanceState read its
            // child views.
            infoView =
               factory.inflate(R.layout.audio_track_info, null);

            result = new AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(infoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog,
                                         int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // bring the dialog back.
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
         case 3:   // Progress dialog while getting track info.
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     // Cancelling while a task runs stops the task and drops the item;
                     // removeDialog makes the next showDialog(3) build a new dialog.
                     if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        pendingItem = null;
                        removeDialog(3);
                     }
                  }
               }
            );
            result = dialog;
         }
            break;
         default:
            result = super.onCreateDialog(which);
            break;
      }
      return result;
   }

   /**
    * Called when the toolbar swatches are known.
    *
    * @param dominantSwatch the dominant swatch to use for the content,
    * -1 to use the default
    * @param prominentSwatch the prominent swatch to use for the content,
    * -1 to use the default
    */
   @Override
   protected void onToolbarSwatchReady(int dominantSwatch,
                                       int prominentSwatch) {

      // Theme the music controls if it exists.
      if (dominantSwatch != -1) {

         // The background is recolored only for a real dominant swatch; -1 leaves the controls as
         // they are.
         toolbarColor = dominantSwatch;
         LinearLayout music = (LinearLayout)findViewById(R.id.music_controls);
         if (music != null) {
            music.setBackgroundColor(toolbarColor);
         }
      }

      // Set the accent color in the controls.
      applyToolbarTheme(prominentSwatch);
   }

   // Plays the track at the specified position of the playlist.
   private void playTrackAt(int position) {

      // Update the playlist so it knows what's currently playing.
      if (playlist != null) {
         // The index is set on the local list before the service receives it, so the list's
         // current row follows the click even if playback cannot start.
         playlist.setCurrentIndex(position);
      }

      // Get the audio item we're trying to play.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter at the same position; a missing adapter, item or service
      // skips playback entirely.
      AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

      // If we got a selection, play it and update now playing info.
      if (item != null && audioService != null) {
         audioService.setPlaylist(this.playlist);
         audioService.startIndex = 0;
         audioService.setAutoResume(false);
         Intent intent = new Intent(audioService.getPlayAction(), null,
               this, audioService.getClass());
         // Sent with startService, so the service keeps running after an unbind; TRACK_INDEX
         // indexes the playlist just handed over.
         intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", position);
         startService(intent);
         // Dropping the cached title view makes updateControls look it up again and set the title
         // from the service.
         titleView = null;
         // When not bound, the same intent is used to bind, and the controls update in
         // onServiceConnected instead.
         if (!serviceBound) {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateControls();
      }
   }

   // Hands the new playlist to the player, keeping the track it plays.
   private void syncServicePlaylist(Playlist newList) {
      // Carries the player's position from its old list into newList before installing it. When
      // the service's list is not identical to the local one, newList's current index is set to
      // the item the player reports, found by index, then by identity, then by uri.
      if (audioService != null && newList != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.ensureInitialized();
            // A service list identical to the local one skips the index search. A list that
            // differs and is not isSameAs newList installs nothing.
            if (!current.isIdentical(playlist)) {
               if (!current.isSameAs(newList)) {
                  return;
               }
               // First trust the service playlist's own index, but only while the new list's item
               // there is the item the player reports as current.
               int index = current.getCurrentIndex();
               // Example: the player reports item X at index 4 of its list. If newList also has X
               // at 4, 4 is kept; otherwise indexOf or indexOfUri finds X's new position, and -1
               // leaves newList's index unchanged.
               if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = newList.indexOf(item);
                     if (index == -1) {
                        index = newList.indexOfUri(item.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }
            // The player state is copied whenever the service has a list, so the new list's
            // playerState matches the player.
            newList.playerState = audioService.getState();
         }
         audioService.setPlaylist(newList);
         audioService.startIndex = 0;
      }
   }

   // Actions for showing and hiding progress in the refresh action on the menu.

   private void showRefreshProgress() {

      // If there's no refresh action to show a progress for yet,
      // show it when the action is available.
      if (refreshMenuItem != null) {
         // Expanding the action view shows the spinner, and the flag is cleared because the
         // request has been met.
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else {
         // Deferred until onCreateOptionsMenu finds the refresh item and calls back here; the flag
         // survives recreation through the saved state.
         progressWhenReady = true;
      }
   }

   private void hideRefreshProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   // Handles broadcasts from the player service.
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts are ignored unless the player is on this activity's playlist, so playback of
         // another list leaves these controls alone.
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         // The playback state changed.
         if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
            String state =
               intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
            intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

            // A missing STATE extra makes valueOf throw NullPointerException, and an unknown name
            // makes it throw IllegalArgumentException.
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  // Preparing already shows the pause button, before playback has actually
                  // started.
                  updatePlayPauseButtons(true);
                  resetTimeDisplay();
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  // Initialize the progress bar for next time.
                  if (progressBar == null) {
                     progressBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  // Show play button.
                  updatePlayPauseButtons(false);
                  resetTimeDisplay();

                  // A stopped player clears the title unless it already reads no_track.
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // Playing goes through updateControls, which also starts the one-second progress
                  // updates.
                  updateControls();
                  updatePlayPauseButtons(true);
                  resetTimeDisplay();
                  break;

               case Paused:
                  // Show play button.
                  updatePlayPauseButtons(false);

                  // Blink while paused.
                  if (blinker != null) blinker.start();
                  break;

               default:
                  break;
            }

            // Every state change redraws the list, so the rows can show the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         // The playback position changed.
         if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               int position =
                  intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
               // The position defaults to 0 when the SEEK_POSITION extra is absent.
               progressBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         // The now playing text changed, e.g. because of metadata on a stream.
         if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying =
               intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
            // Non-empty text is shown, except that a stopped player with a title other than
            // no_track on screen blanks the title; empty or missing text shows no_track.
            if (nowPlaying != null && nowPlaying.length() != 0) {

               // A stopped player keeps no title unless none is shown.
               if (audioService != null && audioService.getState() ==
                     AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            }
            else {
               nowPlaying = getString(R.string.no_track);
            }
            setTrackTitle(nowPlaying);
            return;
         }

         // The track changed.
         if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)) {
            return;
         }

         // Some kind of error occurred.
         if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
            String error =
               intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
            if (error != null) {
               // The error text replaces the title and stays until the next title change.
               setTrackTitle(error);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // Handles responses from the playlist manager.
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_LOADED"
               .equals(action)) {

            // Only hand the new playlist to a player that plays ours or none.
            boolean syncPlaylist = true;
            // Decided before the playlist field is replaced below, because isSameAs has to compare
            // the service's playlist with the old local one. Moving this check after the
            // assignment would compare against the new list.
            if (audioService == null
                  || audioService.getPlaylist() != null
                  && !audioService.getPlaylist().isSameAs(playlist)) {
               syncPlaylist = false;
            }

            // Keep the shuffle and repeat mode for the new list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Both modes are read before the new list replaces playlist, so the getters' playlist
            // fallback still refers to the old list.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Get the loaded playlist.
            Playlist newList = Audio593799_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // syncServicePlaylist runs after playlist already points at newList, so its
               // identity check compares the service's list with the new one.
               syncServicePlaylist(playlist);

               // Update the current list adapter.
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The freshly loaded list is written back to the manager's file immediately.
               savePlaylist();

               if (syncPlaylist) {
                  // syncPlaylist is true only when a service exists, so audioService is non-null
                  // here.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateControls();

               // Blink the time if the player is paused on our playlist.
               if (audioService != null && isPlayingCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
            return;
         }
         else if ("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {

            // Load failed.  Have the service expand the playlist.
            expandPlaylist();
            return;
         }
         else if ("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {

            // Only hand the new playlist to a player that plays ours or none.
            boolean syncPlaylist = true;
            // This branch repeats the LOADED steps but does not save the list back, and it hides
            // the refresh spinner even when no list was returned.
            if (audioService == null
                  || audioService.getPlaylist() != null
                  && !audioService.getPlaylist().isSameAs(playlist)) {
               syncPlaylist = false;
            }

            // Keep the shuffle and repeat mode for the new list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Get the expanded playlist.
            Playlist newList = Audio593799_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               // Update the current list adapter.
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (syncPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // It's no longer pending.
            hideRefreshProgress();
            return;
         }
         else if ("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)) {
            return;
         }
         else if ("com.bravenix.kenangan.indonesia.ngono.Audio593799.PlaylistManager.broadcast.ERROR".equals(
                     action)) {
            String statusStr =
               intent.getStringExtra(
                     "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               // Only ERROR_EXPANDING is acted on; valueOf throws IllegalArgumentException for an
               // unknown status name.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   // Brings the cache states of the playlist's items up to date.
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      /**
       * Read by doInBackground and onPostExecute but set by no constructor, so whoever creates the
       * task must assign it before execute.
       */
      Audio593799 activity;

      @Override
      protected final Boolean doInBackground(Void... params) {
         boolean changed = false;
         // Runs off the main thread and reads the activity's playlist and services directly. Every
         // change goes through cacheService, and the result says whether any row needs redrawing.
         if (activity.playlist != null && activity.cacheService != null) {

            // isCacheEnabled gates the file-existence checks. When it is false, every pinned item
            // loses its flag and every unpinned DOWNLOADED item is reset to NONE.
            final boolean autoRemoveOld = CacheSettings.isCacheEnabled();
            final boolean autoPlayQueued = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {

               final boolean isPlaylist =
                  activity.playlist.isSameAs(activity.audioService.getPlaylist());

               // When the player holds another list, AudioItem.empty() is compared instead, so no
               // row counts as current.
               final AudioItem currentAudioItem = (isPlaylist
                  ? activity.audioService.getCurrentItem()
                  : AudioItem.empty());

               final int itemCount = activity.playlist.size();
               for (int index = 0; index < itemCount; ++index) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     String audioFilename = item.uri;

                     // If this is the current item.
                     boolean currentAudio =
                        (AudioItem.areSame(item, currentAudioItem));

                     if (activity.cacheService.isItemCached(audioFilename)) {
                        CacheItem cacheItem =
                           activity.cacheService.getCacheItem(audioFilename);

                        // A pinned entry whose file cannot be found loses its flag.
                        if (cacheItem.pinned) {
                           boolean isAsset = autoRemoveOld
                              && activity.isCachedFileAvailable(cacheItem.fileName);

                           // If it's missing, mark it as missing.
                           if (!isAsset) {
                              activity.cacheService.setItemFlag(audioFilename, false);
                              changed = true;
                           }
                        }
                        else {

                           // An unpinned DOWNLOADED entry is flagged when its file is present and
                           // reset to NONE otherwise; both cases count as a change.
                           if (cacheItem.state
                                 == CacheItem.CacheState.DOWNLOADED) {

                              boolean streamExists = autoRemoveOld &&
                                 activity.isCachedFileAvailable(cacheItem.fileName);

                              if (streamExists) {
                                 activity.cacheService.setItemFlag(audioFilename, true);
                              }
                              else {
                                 activity.cacheService.setItemStatus(audioFilename,
                                    CacheItem.CacheState.NONE);
                              }
                              changed = true;
                           }
                        }

                        // Start downloading queued tracks if allowed.
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, QUEUED downloadable non-stream items start
                        // downloading. Otherwise, PLAYING or STREAMING entries that are not the
                        // player's current item are set to STOPPED.
                        if (autoPlayQueued
                              && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.cacheService.downloadSimple(item.uri);
                           }
                        }

                        // If the cache item is playing or streaming and this
                        // isn't the current item then set it to stopped.
                        else if ((state == CacheItem.CacheState.PLAYING ||
                                 state == CacheItem.CacheState.STREAMING)
                              && (!isPlaylist || !currentAudio)) {
                           activity.cacheService.setItemStatus(audioFilename,
                              CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // Reflect the player's state on the current item.
                     if (isPlaylist && currentAudio) {
                        // The current item's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused. A stopped player leaves the entry
                        // unchanged.
                        if (activity.audioService.isPlaying()) {
                           boolean isStream = activity.audioService.isStreaming();

                           CacheItem.CacheState newState = (isStream
                              ? CacheItem.CacheState.STREAMING
                              : CacheItem.CacheState.PLAYING);

                           activity.cacheService.setItemStatus(audioFilename, newState);
                           changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(audioFilename, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else { // There's no active player.
               // Without a player, the same pinned and downloaded checks run, but no states come
               // from playback and no downloads are started.
               final int itemCount = activity.playlist.size();
               for (int index = 0; index < itemCount; ++index) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     String audioFilename = item.uri;

                     if (activity.cacheService.isItemCached(audioFilename)) {
                        CacheItem cacheItem =
                           activity.cacheService.getCacheItem(audioFilename);

                        if (cacheItem.pinned) {
                           boolean isAsset = autoRemoveOld
                              && activity.isCachedFileAvailable(cacheItem.fileName);

                           // If it's missing, mark it as missing.
                           if (!isAsset) {
                              activity.cacheService.setItemFlag(audioFilename, false);
                              changed = true;
                           }
                        }
                        else {
                           if (cacheItem.state
                                 == CacheItem.CacheState.DOWNLOADED) {

                              boolean streamExists = autoRemoveOld &&
                                 activity.isCachedFileAvailable(cacheItem.fileName);

                              if (streamExists) {
                                 activity.cacheService.setItemFlag(audioFilename, true);
                              }
                              else {
                                 activity.cacheService.setItemStatus(audioFilename,
                                    CacheItem.CacheState.NONE);
                              }
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) { // No cache service.
            AudioCacheService service = activity.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean changed) {

         if (isCancelled()) {
            return;
         }

         // Only a reported change redraws the list.
         if (changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

}
