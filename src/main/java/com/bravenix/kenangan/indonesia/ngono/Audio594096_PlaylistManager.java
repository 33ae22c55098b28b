package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to handle all the work to load, expand and save a playlist
 */
public class Audio594096_PlaylistManager extends IntentService {

  // set when a cancel request has been received
  private volatile boolean cancelled;

  // the loaded playlist
  private static Playlist loadedPlaylist;
  // indicates what the Service is doing currently
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Action IDs for incoming Intents
  private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

  /**
   * Cancel is acted on in onStartCommand, which runs as each intent arrives. onHandleIntent takes
   * queued intents one at a time, so a cancel handled there would only run after the task it
   * should stop.
   */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

  private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

  // Actions of the local broadcasts sent by this Service
  private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  // Keys of the Intent extras
  private static final String EXTRA_PREFIX = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  /**
   * A value of 0 skips the age check. If the extra is missing, DEFAULT_MAX_AGE_MILLISECS applies.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  /**
   * Expanding needs all four resource IDs. A missing one reads as 0, which is not a valid resource
   * ID.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  /**
   * This is read only when the filename extra is not empty. A null filename still reaches
   * savePlaylist, which rejects it with ERROR_SAVING.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  // SharedPreferences store holding the current status
  private static final String PREFS_NAME = "com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager";

  /**
   * The status is stored by its enum name and read back with valueOf. Renaming a PlaylistStatus
   * constant makes an already stored old name throw in readStatus.
   */
  private static final String PREFKEY_STATUS = "STATUS";

  // maximum playlist age used when a load request does not give one (one day)
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  public Audio594096_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio594096_PlaylistManager");
  }

  /**
   * Create an Intent that loads the given playlist file without an age limit
   *
   * @param context  the Context used to address this Service
   * @param filename the filename to load
   * @return Intent the load request
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The max age is 0, so the file is loaded however old it is; without this extra the one-day
    // default would apply.
    final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
      context, Audio594096_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Create the IntentService
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this, so it must be set before any intent is handled.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * Clean up any resources used by this object prior to being destroyed by the system
   */
  @Override
  public void onDestroy() {

    // A loader that is writing during SAVING is left alone. Only a load still in progress is
    // marked cancelled.
    if ((status != PlaylistStatus.SAVING)
      && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null)
      && (expander.isRunning() || expander.isPending())
      ) {
      expander.cancel();
    }

    super.onDestroy();
  }


  /**
   * This method is invoked on the worker thread.
   * (It does its work on a separate thread so the tasks don't block the UI to keep
   * the UX responsive.)
   *
   * @param intent the action and data for the task
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Loads from createLoadIntent pass 0 (no limit). Other callers get one day unless they set
        // the extra.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS);
        // With a null filename the error broadcast carries no filename extra. An empty one is sent
        // as "".
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

          // Cancellation is checked after the load returns, so a cancelled load never broadcasts
          // PLAYLIST_LOADED. An expander cancelled earlier in this service instance also counts,
          // and so does the cancelled flag, which is never cleared.
          if (cancelled
            || ((playlistFile != null) && playlistFile.isCancelled())
            || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // This local shadows the static field. broadcastPlaylistLoaded is what stores it as
            // the loaded playlist.
            if (loadedPlaylist != null) {
              if (loadedPlaylist != null) {
                broadcastPlaylistLoaded(loadedPlaylist, filename);
              }
            } else {
              // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE or
              // NOT_FOUND as set in loadPlaylist.
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        /*
        You must have an existing playlist to expand.
         */
        final Playlist existingPlaylist = loadedPlaylist;
        Playlist newPlaylist = null;
        if (existingPlaylist != null) {
          final String playlistId = existingPlaylist.id;
          /*
          These extras identify the string array resources in the
          Android resources file.
           */
          final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          /*
          Optional extras to specify the filename to save the playlist.
           */
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          // If already cancelled, stop before reading any resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, existingPlaylist.id);
            return;
          } else {
            newPlaylist = null;
            if (existingPlaylist != null) {
              final Resources resources = getResources();
              if (resources != null) {

                // Replacing the field lets onStartCommand and onDestroy cancel this expander
                // rather than an older one.
                expander = new Playlist.PlaylistExpander(
                  existingPlaylist.id, existingPlaylist.folder);

                if (expander != null) {

                  final String[] files = resources.getStringArray(filesResourceId);
                  final String[] titles = resources.getStringArray(titlesResourceId);
                  final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                  final String[] types = resources.getStringArray(typesResourceId);
                  /*
                  The remaining source fields are taken from the existing playlist
                  so the expanded playlist contain the same source values as
                  the existing playlist.
                   */
                  expander.folder = existingPlaylist.folder;
                  expander.filesResId = existingPlaylist.filesResId;
                  expander.titlesResId = existingPlaylist.titlesResId;
                  expander.trackTypesResId = existingPlaylist.trackTypesResId;

                  // A null build result leaves newPlaylist null, which is reported as
                  // ERROR_EXPANDING.
                  final Playlist tempPlaylist
                    = expander.expand(files, titles, descriptions, types).build();

                  if (tempPlaylist != null) {
                    newPlaylist = tempPlaylist;
                  }
                }
              }
            }
          }

          // An expander cancelled during expand or build wins over any playlist it produced.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (newPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(newPlaylist);
              if (newPlaylist != null) {
                // This also makes newPlaylist the static loaded playlist, so later saves and
                // expands use the expanded list.
                broadcastPlaylistExpanded(newPlaylist, playlistId);
              }

              if (saveAfterExpanding) {
                // Saving happens after the EXPANDED broadcast, so receivers see that before SAVING
                // or SAVED.
                savePlaylist(newPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // There is no loaded playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // This saves the static loaded playlist. A null playlist or a null or empty filename gives
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Executed for each Intent delivered using startService
   *
   * @param intent  the action and data for the task
   * @param flags   passed on to the superclass
   * @param startId passed on to the superclass
   * @return int indicates how the system should treat the service
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is never reset, so it stays set for the rest of this service instance.
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued through the superclass. onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * @return String the ID string to identify the Service broadcast action identifier.
   */
  public static String getActionPrefix() {
    // The static constants call this during class initialisation, so it must not depend on
    // instance state.
    return "com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.";
  }

  // the playlist file loader
  private volatile Playlist.PlaylistLoader playlistFile;

  /**
   * Load a playlist from a file
   *
   * @param filename  the filename to load
   * @param maxAgeMillis  playlist files older than this are not loaded.
   *                      Set to 0 to skip the age check.
   * @return Playlist, null if not loaded.
   */
  @SuppressWarnings("SameParameterValue")
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist = null;

    // Kept in a field so onStartCommand and onDestroy can cancel the load from another thread.
    playlistFile = new Playlist.PlaylistLoader();

    if (playlistFile != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the request.
        final long currentTimeMillis = System.currentTimeMillis();

        playlistFile.load(this, filename);

        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          final long playlistAge = currentTimeMillis - playlistFile.timestamp;

          // Example: with the one-day limit, an age of 90000000 ms is over 86400000, so STALE. A
          // negative age is also STALE. A maxAge of 0 or less skips both tests.
          if ((maxAgeMillis > 0) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException fnf) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Get the current playlist status from the SharedPreferences store.
   * Used by methods external to this class to determine what
   * state the Service is currently in from the previous action.
   * This is important since the Service is stopped when any task completes.
   *
   * @param context the Context to get the SharedPreferences
   * @return PlaylistStatus, the current status, if available.
   * Returns {code}PlaylistStatus.UNKNOWN{code} if no status is found.
   *
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // If the key is absent, for example before any status has been written, the result stays
    // UNKNOWN.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(
      PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null)
      && preferences.contains(PREFKEY_STATUS)) {
      result = PlaylistStatus.valueOf(preferences.getString(
        PREFKEY_STATUS,
        PlaylistStatus.UNKNOWN.name()
      ));
    }

    return result;
  }

  // Used to broadcast messages from within the Service
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  /**
   * set the current PlaylistStatus and store it in the SharedPreferences
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because the broadcasts read it. The stored copy lets other components
    // read the status after the Service stops.
    this.status = status;
    writeStatus(PREFKEY_STATUS, status);
  }

  /**
   * Broadcast that a playlist was saved.
   *
   * @param filenameFile where the playlist was saved
   */
  private void broadcastPlaylistSaved(String filenameFile) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filenameFile);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * save a value as a single string in SharedPreferences
   * @param key the preference setting to update
   * @param value the new setting for the preference
   */
  private void writeStatus(String key, PlaylistStatus value) {
    final SharedPreferences preferences = getSharedPreferences(
      PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus made right after sees the new value. This
        // runs on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error with the current status and, if given,
   * the filename and playlist ID involved.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers must call setStatus before this, because the broadcast carries the current status.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Broadcast a playlist.
   *
   * @param playlist the Playlist to broadcast
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String fileUri) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The playlist is stored before broadcasting, so a receiver calling getLoadedPlaylist gets
    // this playlist.
    loadedPlaylist = playlist;
    broadcast.putExtra(EXTRA_FILENAME, fileUri);
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(broadcast);
  }

  // the playlist expander
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Broadcast a playlist.
   *
   * @param playlist the Playlist to broadcast
   */
  private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    loadedPlaylist = playlist;
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(broadcast);
  }

  /**
   * Get the last loaded playlist
   *
   * @return Playlist
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Set the loaded playlist to external code
   *
   * @param playlist the Playlist loaded by external code to set for this class.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    // This does not change or store the status.
    Audio594096_PlaylistManager.loadedPlaylist = playlist;
  }

  /**
   * The stored status keeps its last value after the Service stops.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING)
      || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING)
    || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * save a playlist to a file
   * @param playlist the playlist to save
   * @param fileUri the URI (path and file name of output file).
   */
  private void savePlaylist(Playlist playlist, String fileUri) {
    if ((playlist == null) || (fileUri == null) || ("".equals(fileUri)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileUri, null);
    } else {
      // SAVING is set again because the expand path arrives here with status EXPANDED.
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field. onDestroy does not cancel it while the status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlist);

      if (playlistFile == null) {
        return;
      } else {
        try {
          playlistFile.save(this, fileUri);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileUri);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileUri, null);
        }
      }
    }
  }
}
