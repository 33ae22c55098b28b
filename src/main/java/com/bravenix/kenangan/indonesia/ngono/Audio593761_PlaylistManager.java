/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. Results go out two ways: every status change is written to
 * shared preferences, where the static readStatus helpers read it, and outcomes are sent as local
 * broadcasts carrying the file name, playlist id or status. The static currentPlaylist hands work
 * from one request to the next, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or
 * setCurrentPlaylist left there. CANCEL is seen in onStartCommand as soon as it arrives and flags
 * the running loader or expander.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio593761_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and by the static getter and setter; besides setCurrentPlaylist,
    * only a load or expansion that was not cancelled replaces it.
    */
   static private Playlist currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
    * creates and uses the loader; a save also stores its loader here.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its name.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set by a CANCEL and never cleared, so it holds for the rest of this service instance.
    */
   private volatile boolean cancelled;

   public Audio593761_PlaylistManager() {
      super("Audio593761_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds a LOAD request for fileName with a max age of 0, which turns off the age check in
    * load.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.LOAD", null, context, Audio593761_PlaylistManager.class);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist or null. A null from a thrown error or a too-old copy records
    * STALE, NOT_FOUND or ERROR_LOADING, while a cancelled or failed loader leaves the status at
    * LOADING.
    */
   private Playlist load(String fileName, long maxAgeMillis) {
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The clock is read before loading, so the time the load itself takes is not counted
            // in age.
            long age = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the clock
               // reading, age is 90000000, above the limit, so the status becomes STALE and null
               // is returned.
               age -= this.loader.timestamp;
               // A positive maximum age rejects copies that are too old or dated in the future.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               Playlist playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService hears of the playlist here, before onHandleIntent checks for
               // cancellation and stores it as currentPlaylist.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
         }
      }

      return null;
   }

   /**
    * Reads the status from the preferences file that setStatus writes, so callers can check
    * progress without a service instance; with nothing stored it returns UNKNOWN.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager", 0);
      if(preferences != null && preferences.contains("STATUS")) {
         // The stored string must be a PlaylistStatus constant name, since valueOf accepts nothing
         // else.
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist through a loader built around it; a null playlist, a null or empty name,
    * or an IOException ends in ERROR_SAVING and an error broadcast carrying the file name.
    */
   private void save(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Kept in the loader field, where onDestroy sees the SAVING status and leaves it
         // uncancelled.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }
         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, (String)null);
   }

   /**
    * Every status change goes both to the field and to shared preferences, keeping readStatus in
    * step with this instance.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager", 0);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the status is stored before the caller goes on to
            // broadcast.
            editor.commit();
         }
      }

   }

   /**
    * Sends the current status name, so callers must set the failure status first; the file name
    * and playlist id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this manager, so it has to exist before onHandleIntent runs,
      // which the service lifecycle ensures.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running load is marked cancelled, but a loader in use for saving is left
      // alone so a write in progress is not interrupted.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, one day.
            long maxAgeMillis = intent.getLongExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.load(fileName, maxAgeMillis);
               // A cancel seen through the flag, the loader or the expander wins over the result:
               // even a loaded playlist is dropped and reported as CANCELLED_LOADING.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast, so receivers can read
                        // it at once with getCurrentPlaylist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }

                     return;
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The status is whatever load left: STALE, NOT_FOUND, ERROR_LOADING, or
                     // LOADING when the loader failed without throwing.
                     notLoadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", fileName);
                     this.broadcastManager.sendBroadcast(notLoadedIntent);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, (String)null);
                  return;
               }
            } else {
               // A null or empty file name fails here, before any loader is made.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, (String)null);
               return;
            }
         }

         if("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist, the branch is skipped and control falls through to
            // ERROR_EXPANDING below.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               // Each of the four ids must name a string array resource; a missing extra gives 0,
               // which is not a resource id.
               int filesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding;
               Playlist expanded;
               // Saving afterwards needs both the SAVE_AFTER_EXPANDING flag and a file name that
               // is not empty.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, source.id);
                  expanded = null;
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  expanded = null;
                  if(resources != null) {
                     // The expander takes only id and title, so the rest of the metadata is copied
                     // from the source below.
                     this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander newExpander = this.expander;
                        newExpander.author = source.author;
                        newExpander.artwork = source.artwork;
                        newExpander.description = source.description;
                        newExpander.category = source.category;
                        expanded = newExpander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               } else {
                  expanded = null;
               }

               // Checked after expanding, so a cancel that arrived during expansion discards the
               // result.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // The service is given the expanded playlist.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // The expanded playlist becomes current before the broadcast and before any
                     // save, so a later SAVE also writes it.
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     // save reports its own outcome through PLAYLIST_SAVED or an error broadcast.
                     this.save(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }
               return;
            }

            // Reached only when there is no current playlist; the error carries neither a file
            // name nor an id.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError((String)null, (String)null);
            return;
         }

         if("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // save sets SAVING again and reports a null current playlist or a missing file name as
            // ERROR_SAVING.
            this.save(currentPlaylist, intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME"));
            return;
         }

         "com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.CANCEL".equals(action);
      }

   }

   /**
    * Runs on the main thread as each intent arrives, while the worker may still be inside
    * onHandleIntent; that is why the cancel state lives in volatile fields.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel is handled here so it reaches a request that is still being worked on.
      if(intent != null && "com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf leads to onDestroy, which again cancels any loader or expander still pending
         // or running.
         this.stopSelf();
      }

      // The intent, CANCEL included, is still passed on and queued for onHandleIntent like any
      // other.
      return super.onStartCommand(intent, flags, startId);
   }
}
