/*
 * Shows one playlist of audio tracks with playback controls, a seek bar and per-track context
 * actions such as ringtone, share, download and track info. onCreate builds the playlist from
 * resource arrays or asks Audio593827_PlaylistManager to load or expand it, and that manager's
 * broadcasts later replace the playlist. onStart binds AudioService and registers local broadcast
 * receivers; onStop saves, unbinds and unregisters them again. The playlist and audioService
 * fields are shared by every handler, and most UI updates only apply while the service holds a
 * playlist that isSameAs this one. Track info is fetched by background tasks whose results come
 * back through a delegate that posts dialog work to the main-thread handler.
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

import com.bravenix.kenangan.indonesia.ngono.Playlist.AdvanceReason;
import com.bravenix.kenangan.indonesia.ngono.Playlist.RepeatMode;
import com.bravenix.kenangan.indonesia.ngono.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the rows; refreshList passes this instance to PlaylistAdapter for all three roles.
 */
public class Audio593827 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	private static boolean controlsEnabled = true;
	/**
	 * Static, so every instance shares one helper; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();
	/* package */ int stationId                      = -1;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a ringtone request once the user returns.
	 */
	private static final int MANAGE_WRITE_SETTINGS = 50;
	/**
	 * The pending track index and request type (1 ringtone, 2 notification, 3 alarm) survive the
	 * permission dialogs in these fields; -1 means nothing is pending, and every path that ends a
	 * request resets both to -1.
	 */
	private int pendingRequestTrack = -1;
	private int pendingRequestType = -1;

	/**
	 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; onStart registers it
	 * and onStop unregisters it through the local broadcast manager.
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
	 * Turns AudioService broadcasts into control updates: state changes, seek position,
	 * now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this activity's playlist, so
			// playback started from another playlist never changes these controls.
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
				intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws if the STATE extra is missing or names no constant,
				// so the service has to send a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						// The seek bar is looked up again here because onStop clears the cached
						// reference.
						if (seekBar == null) {
                            seekBar = (SeekBar) Audio593827.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetProgressBlink();
						// On stop the title is blanked, except when it already shows the no-track
						// text, which is left in place.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current time blink; Playing and Preparing call
						// resetProgressBlink so the time is left steadily visible.
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Playing:
						// updateControls reloads the duration, position and title and schedules
						// the one-second progress updates.
						updateControls();
						updatePlayPauseButtons(true);
						resetProgressBlink();
						break;
					case Preparing:
						// Preparing shows the service's now-playing text at once and resets the
						// position to 0:00 until the first position broadcast arrives.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Rows are refreshed after every state change so each row can redraw its playing
				// or paused state; recyclerView is assumed set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position uses the same units as the seek bar maximum, which
					// updateControls takes from getDuration, and is formatted by TimeFormatter.
					int seekTime = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTime);
					setCurrentTimeText(TimeFormatter.format(seekTime));
				}
			}
			else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
				// A non-empty text received while the service is stopped becomes blank unless the
				// title currently reads the no-track text. Example: stopped, title "Song A", text
				// "Song B" gives an empty title; a null or empty text shows the no-track string.
				if ((trackTitle != null) && (trackTitle.length() != 0)) {
					if ((audioService != null) &&
					    (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) &&
						    (!statusText.equals(getString(R.string.no_track)))) {
							trackTitle = "";
						}
					}
				}
				else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
			}
			else if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here; the message replaces the title and a null
				// message leaves the title unchanged.
				String error = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while registered: onStart creates and registers it
	 * only when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and with the service's playback state. It returns a Boolean telling whether
	 * any record changed, and onPostExecute then refreshes the rows. It reads all state through
	 * its activity field, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio593827 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a cache flag or status is changed, so the list is redrawn only when
			// something actually changed.
			boolean updated = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// When caching is disabled, cached is false for every item below, so every pinned
				// item loses its flag and every DOWNLOADED item is reset to NONE.
				boolean cacheCellular = CacheSettings.isCacheEnabled();
				boolean downloadCellular = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// If the service plays another playlist, an empty item stands in as current so
					// no track of this playlist matches it.
					boolean currentIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem = (currentIsPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int track = 0; track < count; track++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String name = item.uri;
							boolean isCurrent = AudioItem.areSame(item, currentAudioItem);
							if (activity.audioCacheService.isItemCached(name)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(name);
								// A pinned item keeps its flag only while its cache file still
								// exists; otherwise the flag is cleared.
								if (cacheItem.pinned) { // If user marked "keep" ...
									boolean cached = (cacheCellular && activity.isCachedOnDisk(cacheItem.fileName));
									if (!cached) {
										activity.audioCacheService.setItemFlag(name, false); // ... but file is not cached on disk, clear "keep" flag
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // If we think file is cached ...
									boolean cached = (cacheCellular && activity.isCachedOnDisk(cacheItem.fileName));
									if (cached) {
										activity.audioCacheService.setItemFlag(name, true); // ... and file was found in the cache, set "keep" flag
									}
									else {
										activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.NONE); // ... and file was not found in the cache, clear cached status
									}
									updated = true;
								}
								// The status checked next is read from the cacheItem fetched
								// above, before any flag or status change made in this pass.
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED items are downloaded only with auto-download enabled and
								// only when downloadable and not a live stream.
								if (downloadCellular && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.audioCacheService.downloadSimple(item.uri);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING status left on a track that is no
									// longer the service's current one is reset to STOPPED.
									if (!currentIsPlaylist || !isCurrent) {
										activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its status as it
							// is.
							if (currentIsPlaylist && isCurrent) { // Set the playing status for this track
								if (activity.audioService.isPlaying()) { // If the AudioService is playing
									if (activity.audioService.isStreaming()) { // If we are streaming
			                            activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.STREAMING);
		                            }
									else {
			                            activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.PLAYING);
		                            }
		                            updated = true;
		                        }
		                        else if (activity.audioService.isPaused()) {
		                            activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.PAUSED);
		                            updated = true;
		                        }
	                        }
                        }
					}
				}
				else {
                    // Without a bound audio service only the disk reconciliation runs; no playback
                    // statuses are set.
                    int count = activity.playlist.size();
                    for (int track = 0; track < count; track++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(track);
						if (item != null) {
							String name = item.uri;
							if (activity.audioCacheService.isItemCached(name)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(name);
								if (cacheItem.pinned) { // If user marked "keep" ...
									boolean cached = (cacheCellular && activity.isCachedOnDisk(cacheItem.fileName));
									if (!cached) {
										activity.audioCacheService.setItemFlag(name, false); // ... but file is not cached on disk, clear "keep" flag
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // If we think file is cached ...
									boolean cached = (cacheCellular && activity.isCachedOnDisk(cacheItem.fileName));
									if (cached) {
										activity.audioCacheService.setItemFlag(name, true); // ... and file was found in the cache, set "keep" flag
									}
									else {
										activity.audioCacheService.setItemStatus(name, CacheItem.CacheState.NONE); // ... and file was not found in the cache, clear cached status
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService temp = activity.audioCacheService;
				}
			}
			// Autoboxed to Boolean so onPostExecute can unbox it.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean updated = (Boolean)obj;
			// Rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && (updated == true) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {}
	}

    /**
     * Can be called from any thread: it clears the pending task references at once and posts the
     * dialog work to the main-thread handler. There the progress dialog 3 is removed, the info
     * fields filled, the scroll reset and info dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        pendingTask = null;   // Clean up references to background threads we started
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                // This is so it can be run from any thread
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, loadResult);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

	/**
	 * Fills the info dialog fields from an item and optional stream statistics; passing
	 * LoadResult.emptyStats() (compared by identity) or null leaves the statistics text empty.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult loadResult) {
		String shoutcastText;
		if ((loadResult != null) && (loadResult != LoadResult.emptyStats())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a description the title reads "Title", a blank line, then the description;
			// without one it is the item title alone.
			infoTitle = (loadResult.getDescription().length() > 0)
					? item.title + lineSeparator + lineSeparator + loadResult.getDescription() : item.title;
			// Statistics block: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString((loadResult.online != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate))).toString();
		}
		else {
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		// Artist, album and year are blank on this path, so onPrepareDialog hides those sections;
		// a file lookup sets them after this fill.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		// Copied from the playlist item itself, not from the statistics.
		infoDescription = item.description;
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * When true, track 0 starts once both the service and the playlist are ready;
	 * onServiceConnected and refreshList consume and clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Each tick flips the current time between visible and invisible; it runs only between start
	 * and stop calls made by the playback handlers.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
	 * until the info dialog has been created.
	 */
	private View infoDialogView;
	/**
	 * The info dialog text fields are saved and restored across configuration changes so the
	 * dialog can be rebuilt with the same content.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose info is being fetched; while non-null it is saved as "GettingTrackInfo" so
	 * onCreate knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Volatile so a write from any thread is seen by the next read; isNewBadHtml compares a stream
	 * uri against it and it is saved across configuration changes.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
	 * after the description is set.
	 */
	int infoScrollY;
	/**
	 * True while info dialog 2 is open; its OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	private CacheBinding cacheBinding;
	private CacheSyncTask cacheSyncTask;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceStarting stops onStart from binding a second time while a bind is still pending;
	 * onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;

	/**
	 * Track to start automatically, taken from the "AutoPlayTrack" intent extra; -1 means none,
	 * and it is cleared after one use.
	 */
	private int autoPlayTrack = -1;
	private int toolbarColor;
	private boolean retainingInstance;

	private Playlist playlist;
	/**
	 * True when the playlist comes from the playlist manager (loaded or expanded) rather than
	 * being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation request made before the refresh menu item exists, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needsRefresh;

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Connection to AudioService; on connect it shares the playlist with the service and runs any
	 * pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder's serviceRef may yield null, which is why later steps check audioService
			// before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A service already paused on this playlist makes the time blink straight away, as a
			// Paused broadcast would.
			if ((audioService != null) && isCurrentPlaylistPlaying()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			// If the service already holds the same playlist, its instance is adopted so the index
			// and state stay shared; if it holds none, this playlist is handed over. A different
			// non-empty playlist stays with the service.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				boolean capturedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay may take over only a stopped service or one paused on another playlist.
				// Example: paused on this playlist means no autoplay; paused on another playlist
				// means the requested track starts.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !capturedPlaylist);
				// An explicit autoplay track wins over the pending request to start at track 0;
				// both are consumed here whether or not playback starts.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; it selects the shared cache file before merging the
	 * per-activity file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio593827_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

    /**
     * For manager-backed playlists this refreshes ads and reloads by the manager's status:
     * EXPANDED expands again, SAVED loads the saved copy.
     */
    @Override
    protected void onRestart() {
	    super.onRestart();
	    if (playlistExpandable) {
		    AdManager.refresh();
		    PlaylistStatus playlistStatus = Audio593827_PlaylistManager.readStatus(this);
		    if (playlistStatus == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
			    return;
		    }
		    if (playlistStatus == PlaylistStatus.SAVED) {
			    // The maximum age passed to the manager is 86400000 ms, one day.
			    loadPlaylist(86400000L);
		    }
        }
    }

    @Override
    protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return sHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Stores the pending request, asks for confirmation and opens the system write-settings screen
	 * for this package on OK; the outcome arrives in onActivityResult. Cancel, any other button or
	 * dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int track) {
		pendingRequestType = requestType;
		pendingRequestTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open for this app's own entry.
						intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
						startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		});
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * -1 means use the text color of the toolbar theme; any other value is used directly as the
	 * tint. accentTint is the theme's inactive variant and marks shuffle or repeat as off. If the
	 * theme attribute resolves to 0, the tints keep their previous values.
	 */
	private void applyThemeColors(int backgroundColor) {
		if (backgroundColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			toolbarTint = backgroundColor;
		}
		accentTint = toolbarTint;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), toolbarTint);
		}

		// Each control is looked up and tinted only if present, since a layout may leave some out.
		ImageView imageView = (ImageView) Audio593827.this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) Audio593827.this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) Audio593827.this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
		}

		textView = (TextView) Audio593827.this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTint);
        }

        imageView = (ImageView) Audio593827.this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) Audio593827.this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) Audio593827.this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) Audio593827.this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) Audio593827.this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
		}
	}

	/**
	 * Sets the playlist index, hands the playlist to the service and sends a play intent carrying
	 * the track index. If the adapter, item or service is missing, only the index changes;
	 * recyclerView must already be set.
	 */
	private void playTrackAt(int track) {
		if (playlist != null) playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(track)) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio593827.this, audioService.getClass());
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", track);
			startService(intent);
			// Clearing titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// When not yet bound, it binds with the play intent and returns; onServiceConnected
			// then calls updateControls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
        }
    }

	/**
	 * Applies the repeat mode to the service and playlist, updates the indicator and saves
	 * REPEAT_MODE, which getRepeatMode reads ahead of either source; a non-empty message is shown
	 * as a toast.
	 */
	private void setRepeatMode(RepeatMode repeat, String verbose) {
        if (audioService != null) audioService.setRepeatMode(repeat);
        if (playlist != null) playlist.repeatMode = repeat;
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	            editor.putString("REPEAT_MODE", repeat.name());
	            editor.commit();
            }
        }
        if ((verbose != null) && (verbose.length() > 0)) {
            showToast(verbose);
        }
    }

	/**
	 * Shuffles this playlist, then the service's playlist only when its order differs. Example:
	 * when the service holds this same instance, it was just shuffled and hasSameOrder is true, so
	 * it is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode mode, String verbose) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
            }
		}
		Playlist currentServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentServicePlaylist != null) {
			currentServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!currentServicePlaylist.hasSameOrder(playlist))) {
					currentServicePlaylist.shuffle();
				}
            }
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	            // The shuffle mode is stored under the PLAYLIST_MODE key, which getShuffleMode
	            // reads first.
	            editor.putString("PLAYLIST_MODE", mode.name());
	            editor.commit();
            }
        }
        if ((verbose != null) && (verbose.length() > 0)) {
            showToast(verbose);
        }
    }

    /**
     * Without storage permission it shows a rationale dialog or requests directly, using the
     * request type as request code so onRequestPermissionsResult cases 1 to 3 finish the job. With
     * permission it applies the sound at once and clears the pending request.
     */
    private void requestStoragePermissionAndSave(int requestType, int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
			            switch (which) {
				            case DialogInterface.BUTTON_NEGATIVE:
					            pendingRequestType = -1;
					            pendingRequestTrack = -1;
					            break;
				            case DialogInterface.BUTTON_POSITIVE:
					            // The stored type is reused as request code, matching the direct
					            // request below.
					            ActivityCompat.requestPermissions(Audio593827.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
					            break;
				            default:
					            pendingRequestType = -1;
					            pendingRequestTrack = -1;
					            break;
			            }
		            }
	            }, new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
			            pendingRequestType = -1;
			            pendingRequestTrack = -1;
		            }
	            });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else {
	        // Type 1 maps to ringtone, 2 to notification and 3 to alarm; any other value does
	        // nothing.
	        switch (requestType) {
		        case 1:
			        setAsRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
			        break;
		        case 2:
			        setAsRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
			        break;
		        case 3:
			        setAsRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
			        break;
	        }
            pendingRequestType = -1;
	        pendingRequestTrack = -1;
	    }
    }

	/**
	 * Receives metadata task results. It holds the activity weakly so a running task does not keep
	 * a finished activity alive, and isFirstCall lets only the first of onLoaded, onTrackInfo and
	 * onCancelled act.
	 */
	private static class TrackInfoTaskDelegate implements MetadataTask.LoadCallback, TrackInfoCallback {

		private WeakReference<Audio593827> activityRef;

		private boolean onResultAvailableCalled = false;
		private boolean onCancelledCalled = false;
		private AudioItem item;

		/**
		 * Records which callback came first. Example: onLoaded returns true and sets its flag; a
		 * later onCancelled or onTrackInfo then returns false and does nothing.
		 */
		private boolean isFirstCall(boolean onResultAvailable) {
            if (onResultAvailable) {
                if (onResultAvailableCalled || onCancelledCalled) return false;
                onResultAvailableCalled = true;
                return true;
            }
            else {
                if (onCancelledCalled || onResultAvailableCalled) return false;
                onCancelledCalled = true;
                return true;
            }
        }

		private TrackInfoTaskDelegate(Audio593827 activity, AudioItem audioItem) {
			this.activityRef = new WeakReference<Audio593827>(activity);
			this.item = audioItem;
		}

		@Override
		public void onLoaded(final LoadResult loadResult) {
			if (item != null) {
				Audio593827 activity = activityRef.get();
				if (activity != null) {
					if (isFirstCall(true)) {
						if (loadResult != null) {
							activity.showTrackInfo(item, loadResult);
						}
						else {
							activity.showTrackInfo(item, LoadResult.emptyStats());
                        }
					}
				}
			}
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			// Called on the main thread: the file's own artist, album and year are set after the
			// fields are filled, before the info dialog shows.
			Audio593827 activity = activityRef.get();
			if (item != null && activity != null && isFirstCall(true)) {
				// Clearing the pending references first keeps onSaveInstanceState from saving this
				// item as still loading.
				activity.clearPendingFields();
				activity.removeDialog(3);
				activity.fillTrackInfo(item, LoadResult.emptyStats());
				if (trackInfo != null) {
					activity.infoArtist = trackInfo.artist;
					activity.infoAlbum = trackInfo.album;
					activity.infoYear = trackInfo.year;
				}
				activity.infoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}
		}

		@Override
		public void onCancelled() {
			final Audio593827 activity = activityRef.get();
			if (activity != null) {
				if (isFirstCall(false)) {
					activity.clearPendingFields();
					if (activity.uiHandler != null) {
						activity.uiHandler.post(new Runnable() {
							@Override
							public void run() {
								activity.removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * From API 23 writing system settings needs Settings.System.canWrite; earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= 23) {
		    return Settings.System.canWrite(this);
	    }
	    else {
	    	return true;
	    }
	}

	/**
	 * SEQUENTIAL uses the shuffle icon with the accent tint and SHUFFLE keeps the current icon
	 * with the toolbar tint; any other value falls back to the accent tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffle) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffle) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentTint;
					break;
				case SHUFFLE:
					color = toolbarTint;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon with the accent tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both with the toolbar tint; other values get the accent tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeat) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentTint;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = toolbarTint;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = toolbarTint;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onItemClick(int playlistIndex) {
        if (playlistIndex < 0) return;
        playTrackAt(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Both buttons are looked up lazily and exactly one is shown. Playing counts only when the
	 * service holds this playlist, so playback of another playlist leaves the play button showing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing &= isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

	/**
	 * Last text passed to setTrackTitle, saved as "StatusText" and compared with the no-track
	 * string by the receivers and updateControls.
	 */
	private String statusText;
	private TextView titleView;

	/**
	 * Stops blinking and makes the time visible, so it is never left hidden mid-blink.
	 */
	private void resetProgressBlink() {
		if ((progressBlinker != null) && (currentTimeView != null)) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks no playback state: true whenever the service holds a playlist that isSameAs this one,
	 * whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * False for a missing cache service or an empty file name; otherwise true only when the cache
	 * path exists.
	 */
	private boolean isCachedOnDisk(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
	 * type.
	 */
	private String getTypeLabel(int type) {
		int stringId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringId);
	}

	/**
	 * Checks external storage, a valid item, that it is not a live stream and, for ringtones, the
	 * phone-type check, then starts SetRingtoneService with the item, folder and type. Each failed
	 * check shows a toast and stops.
	 */
	private void setAsRingtoneOrSound(final int track, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
        }
		if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
            if (item != null) {
	            if (item.type.isLiveStream()) {
		            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
	            // Only ringtones are refused when isCellularPhoneIdle is false, that is, when
	            // TelephonyManager reports no phone type.
	            if (!isCellularPhoneIdle() && (type == RingtoneManager.TYPE_RINGTONE)) {
		            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		            return;
	            }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
	            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queuing behind it.
	 */
	private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
	            toast.setText(s);
	            toast.show();
            }
        }
    }
	private Toast toast = null;

	/**
	 * The same click listener serves both buttons, and each caller tells them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

	/**
	 * Builds the share text. Example: title "Song", artist "A", year "1999", no album, uri "x.mp3"
	 * gives "Song (A, 1999) x.mp3" inside the listening_to format. Without a title the uri alone
	 * is used, and a null item formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistExists = ((artist != null) && (artist.length() > 0));
				boolean albumExists = ((album != null) && (album.length() > 0));
				boolean yearExists = ((year != null) && (year.length() > 0));
				if (artistExists || albumExists || yearExists) {
					title += " (";
					if (artistExists) {
						title += artist;
						if (albumExists) title += ", " + album;
						if (yearExists) title += ", " + year;
					}
					else if (albumExists) {
						title += album;
						if (yearExists) title += ", " + year;
					}
					else if (yearExists) title += year;
					title = title + ")";
				}
				s = item.hasUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else {
				String trackName = item.uri;
				if ((trackName != null) && (trackName.length() > 0)) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	private void setCurrentTimeText(String text) {
		// Looked up on first use and cached.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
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
	 * statusText is recorded even when the view is absent, so later comparisons still see the
	 * latest title.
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
	private TextView currentTimeView;
	private TextView totalTimeView;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
		if (selectedItem != -1) {
			int group = item.getGroupId();
			Intent intent;
			switch (group) {
				default:
					return super.onContextItemSelected(item);
				// Play the selected track from its row.
				case 14:
				case 15:
					playTrackAt(selectedItem);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service holds this playlist and the selected
				// track is its current one.
				case 16:
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(selectedItem)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, Audio593827.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(selectedItem)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, Audio593827.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restart seeks to 0 when the track is current on the service and resets its
				// cached progress to 0 when the cache service is bound; either case refreshes the
				// rows.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean restartedThis = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem));
						if (restartedThis) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
						}
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(selectedItem), 0);
							restartedThis = true;
						}
						if (restartedThis) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Write-settings access is checked before storage permission; without it the user
				// is first sent to the settings screen.
				case 1:
                    if (showRingtoneOption) {
					    if (canWriteSettings()) {
						    requestStoragePermissionAndSave(1, selectedItem);
					    }
					    else {
                            requestWriteSettingsPermission(1, selectedItem);
					    }
                    }
					break;
				case 2:
                    if (showNotificationOption) {
					    if (canWriteSettings()) {
						    requestStoragePermissionAndSave(2, selectedItem);
					    }
					    else {
                            requestWriteSettingsPermission(2, selectedItem);
					    }
                    }
					break;
				case 3:
                    if (showAlarmOption) {
					    if (canWriteSettings()) {
						    requestStoragePermissionAndSave(3, selectedItem);
					    }
					    else {
						    requestWriteSettingsPermission(3, selectedItem);
					    }
                    }
					break;
				// Showing dialog 3 with pendingItem set makes onPrepareDialog start the info
				// lookup for this item.
				case 6:
					AudioItem audioItem = (playlist != null) ? playlist.getItem(selectedItem) : null;
					if (audioItem != null) {
						pendingItem = audioItem;
                        showDialog(3);
					}
					break;
				// Shares the item's now-playing text, or a text naming the app when that is empty;
				// toasts report a missing item or playlist.
				case 4:
					if (showShareOption) {
						intent = null;
						if (playlist != null) {
                            AudioItem capturedItem = playlist.getItem(selectedItem);
							if (capturedItem != null) {
                                String nowPlayingText = buildNowPlayingText(capturedItem);
                                String text = (nowPlayingText.length() != 0) ? nowPlayingText :
                                        getString(R.string.listening_to, AppInfo.getName(this, stationId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Downloads without autoplay: directly if the cache service is bound, otherwise by
				// starting it with a DOWNLOAD intent.
				case 12:
					if (playlist != null) {
						AudioItem capturedItem = playlist.getItem(selectedItem);
						if ((capturedItem != null) &&
								capturedItem.isDownloadable() &&
								(!capturedItem.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadSimple(capturedItem.uri);
							}
							else {
								intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", capturedItem.uri);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Download then play: a PendingIntent to AudioService's PLAY action carries the
				// track index, playlist id, manager prefix, title and a nested intent that reloads
				// the saved playlist, and it goes to the cache service as the autoplay intent.
				case 11:
					if (playlist != null) {
						AudioItem capturedItem = playlist.getItem(selectedItem);
						if ((capturedItem != null) && capturedItem.isDownloadable() && (!capturedItem.type.isLiveStream())) {
							// IdGenerator supplies distinct request codes so the two
							// PendingIntents are not matched to and replaced by earlier ones.
							int downloadId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
                            String title = capturedItem.title;
							Intent playAudioItemIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
									null, this, AudioService.class);
							playAudioItemIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", selectedItem);
							playAudioItemIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playAudioItemIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
							}
							playAudioItemIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
									Audio593827_PlaylistManager.getActionPrefix());
							if ((title != null) && (!title.isEmpty())) {
								playAudioItemIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Audio593827_PlaylistManager.createLoadIntent(
									this, PLAYLIST_FILENAME);
							PendingIntent loadPlaylistPendingIntent =
									PendingIntent.getService(this, IdGenerator.next(),
											loadPlaylistIntent, 0);
							playAudioItemIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
									loadPlaylistPendingIntent);
		                    PendingIntent pendingIntent = PendingIntent.getService(this, downloadId,
                                    playAudioItemIntent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(capturedItem.uri, false, true, pendingIntent);
								}
								else {
									intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", capturedItem.uri);
									intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
									intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
                // Deletes the cached file, directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem capturedItem = playlist.getItem(selectedItem);
                        if (capturedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(capturedItem.uri);
                            }
                            else {
                                intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", capturedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download only works while the cache service is bound.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem capturedItem = playlist.getItem(selectedItem);
                            if (capturedItem != null) {
                                audioCacheService.cancelDownload(capturedItem.uri);
                            }
                        }
                    }
                    break;
			}
			// Every group reached here counts as handled, including ones whose conditions were not
			// met.
			return true;
		}
        return super.onContextItemSelected(item);
    }

	/**
	 * -1 means no title bar color, which leaves the control strip background unchanged; the body
	 * text color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int bodyTextColor) {
		if (titleBarColor != -1) {
			toolbarColor = titleBarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
            }
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	public void onClick(View v) {
        Intent intent;
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over on every press, so play also takes over a
                    // service that was playing another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio593827.this, audioService.getClass());
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
	                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
			}
			else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio593827.this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio593827.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio593827.this, audioService.getClass());
                    startService(intent);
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
			else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, Audio593827.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
            else if (viewId == R.id.indicator_shuffle) {
	            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
		            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
	                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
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
			case 3: // Getting Track Info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels the lookup task and clears its
				// references, so no info dialog appears later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
                            pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
                if (showingTrackInfo && (infoDialogView != null)) {
					TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
					if (titleView != null) {
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            titleView.setText(infoTitle);
                        }
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
					View artistLine = infoDialogView.findViewById(R.id.artist_line);
					TextView artistDetailView = (TextView) infoDialogView.findViewById(R.id.artist_text);
					if ((infoArtist != null) && (infoArtist.length() > 0)) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistDetailView != null) {
							artistDetailView.setText(infoArtist);
							artistDetailView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistDetailView != null) artistDetailView.setVisibility(View.GONE);
					}

					View albumHeading = infoDialogView.findViewById(R.id.album_heading);
					View albumLine = infoDialogView.findViewById(R.id.album_line);
					TextView albumDetailView = (TextView) infoDialogView.findViewById(R.id.album_text);
					if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumDetailView != null) {
							albumDetailView.setText(infoAlbum);
							albumDetailView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumDetailView != null) albumDetailView.setVisibility(View.GONE);
					}

					View yearHeading = infoDialogView.findViewById(R.id.year_heading);
					View yearLine = infoDialogView.findViewById(R.id.year_line);
					TextView yearDetailView = (TextView) infoDialogView.findViewById(R.id.year_text);
					if ((infoYear != null) && (infoYear.length() > 0)) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearDetailView != null) {
							yearDetailView.setText(infoYear);
							yearDetailView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearDetailView != null) yearDetailView.setVisibility(View.GONE);
					}

					View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastDetailView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
					if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastDetailView != null) {
							shoutcastDetailView.setText(infoShoutcast);
							shoutcastDetailView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastDetailView != null) shoutcastDetailView.setVisibility(View.GONE);
					}

					View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
					View descriptionLine = infoDialogView.findViewById(R.id.description_line);
					TextView descriptionDetailView = (TextView) infoDialogView.findViewById(R.id.description_text);
					if ((infoDescription != null) && (infoDescription.length() > 0)) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionDetailView != null) {
							descriptionDetailView.setText(infoDescription);
							descriptionDetailView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog lays out its new
							// text.
							final ScrollView scrollView = ((ScrollView) infoDialogView.findViewById(R.id.scrollview));
							if (scrollView != null) {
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
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionDetailView != null) descriptionDetailView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Live streams use MetadataTask only when isNewBadHtml allows it and otherwise
				// show empty statistics; assets use AssetInfoTask on an opened file descriptor;
				// anything else uses FileMetadataTask.
				final AudioItem capturedItem = pendingItem;
				if (capturedItem != null) {
					if (capturedItem.type.isLiveStream()) {
						if (isNewBadHtml(capturedItem.uri)) {
							pendingItem = capturedItem;
							TrackInfoTaskDelegate delegate = new TrackInfoTaskDelegate(this, capturedItem);
							MetadataTask task = new MetadataTask(delegate);
							pendingTask = task;
							task.execute(new String[]{capturedItem.uri});
						}
						else {
                            showTrackInfo(capturedItem, LoadResult.emptyStats());
						}
					}
					else {
	                    pendingItem = capturedItem;
						TrackInfoTaskDelegate delegate = new TrackInfoTaskDelegate(this, capturedItem);
						if (capturedItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(delegate);
							pendingTask = task;
							try {
								AssetFileDescriptor fileDescriptor;
	                            String path = capturedItem.uri;
                                // The playlist may be null on restore. The asset path is prefixed
                                // with its folder when one is set.
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
	                            fileDescriptor = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{fileDescriptor});
							}
							catch(IOException ex) {
							    ex.printStackTrace();
								pendingTask = null;
                                pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(capturedItem, LoadResult.emptyStats());
										}
									});
								}
							}
						}
						else {
							FileMetadataTask task = new FileMetadataTask(delegate);
							pendingTask = task;
							task.execute(new String[]{capturedItem.uri});
						}
					}
				}
				else if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

    /**
     * True for a non-null uri that differs from lastBadHtml; null is never new.
     */
    private boolean isNewBadHtml(String from) {
        return ((from != null) && (!from.equals(lastBadHtml)));
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (showShareAction) {
		    MenuItem shareMenuItem = menu.findItem(R.id.share);
		    if (shareMenuItem != null) {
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

		if (needsRefresh) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshAnimating) {
		        startRefreshAnimation();
            }
        }
		else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Without a menu item yet, the request is only remembered in refreshAnimating.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshAnimating = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    String shareText;
		int itemId = item.getItemId();
	    switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				shareText = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(!trackTitle.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.hasUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getName(this, stationId));
				}
	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
	            break;
            // handled is false after applying the mode, so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
				else {
					handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
	            else {
		            handled = false;
	            }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
	            else {
		            handled = false;
	            }
                break;
            case R.id.refresh:
	            saveListPosition();
	            expandPlaylist();
	            getEventName();
	            getActivityTitleForAnalytics();
	            break;
            case R.id.stop:
	            if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio593827.this, audioService.getClass()));
	            }
	            break;
			default:
				handled = false;
	    }
		return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, the pending request continues only if writing is now
		// allowed and both pending values are set; otherwise it is dropped.
		if (requestCode == MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
					requestStoragePermissionAndSave(pendingRequestType, pendingRequestTrack);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static boolean isExternalStorageMounted() {
		// True only when the external storage state equals MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isCellularPhoneIdle() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the device reports a phone type other than
		// PHONE_TYPE_NONE.
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from worker threads run on
	 * the main thread.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	public void onPause() {
		super.onPause();
        // The first fully visible row is saved on every pause so refreshList can scroll back to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

	/**
	 * Name of the file the playlist manager loads, saves and expands into.
	 */
	private static final String PLAYLIST_FILENAME = "Audio593827_playlist.json";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
	/**
	 * Updates the seek bar and time each second and posts itself again only while the service
	 * plays; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		RepeatMode repeatMode;
		int repeatItemId;
		ShuffleMode shuffleMode;
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem item2 = subMenu.findItem(
		            (shuffleMode == ShuffleMode.SEQUENTIAL) ?
			            R.id.shuffle_mode_off : R.id.shuffle_mode_on
	            );
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            subMenu = item2.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
	                case ONE_TRACK:
		                repeatItemId = R.id.repeat_mode_single;
		                break;
	                case ALL_TRACKS:
		                repeatItemId = R.id.repeat_mode_all;
		                break;
	                default:
		                repeatItemId = R.id.repeat_mode_off;
		                break;
                }
                MenuItem item3 = subMenu.findItem(repeatItemId);
                if (item3 != null) {
	                item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593827_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so the control views are found by their
            // ids.
            stub.setInflatedId(View.NO_ID);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in the layout; later handlers call getAdapter on it without
        // checking.
        recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (stationId == -1) stationId = AppInfo.getNameResId(this);

	    boolean gettingTrackInfo = false;
	    if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means an info lookup was interrupted; the managed dialog 3 is
            // restored by the Activity and onPrepareDialog then restarts the lookup.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

	    Intent intent = getIntent();
	    if (intent != null) {
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
	    }

	    autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded with a maximum age of 0 if
		// the info dialog was open or loading, otherwise one day; a non-expandable one is built
		// directly from the resource arrays.
		if (!Audio593827_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio593827_track_types, R.array.Audio593827_track_files);
			if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L));
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	            // Uses the same id as expandPlaylist, so both ways of building produce playlists
	            // identified alike.
	            builder.id = "Audio593827/playlist_26";
	            builder = builder.fromResources(this, R.array.Audio593827_track_files, R.array.Audio593827_track_titles, R.array.Audio593827_track_descriptions, R.array.Audio593827_track_types);
	            builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
	            builder.shuffleMode = getShuffleMode();
	            builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
		        playlist = builder.build();
		        refreshList();
			}
		}
		else {
	        // While the manager is busy, its broadcast delivers the playlist later; only a fresh
	        // start recomputes the expandable flags here.
	        if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593827_track_types, R.array.Audio593827_track_files);
                needsRefresh = playlistExpandable;
	        }
		    if (Audio593827_PlaylistManager.isExpanding(this)) {
			    startRefreshAnimation();
		    }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bannerLayout);

	    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
		    lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

	@Override
	public void onDestroy() {
		// A running info lookup is cancelled so it cannot report to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
        }
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int playlistIndex) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(playlistIndex)) return;
        AudioItem item = playlist.getItem(playlistIndex);
		if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		// The ringtone entry appears only when the phone-type check passes, matching the check in
		// setAsRingtoneOrSound.
		if (showRingtoneOption && isCellularPhoneIdle()) {
	        contextMenu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
	        contextMenu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
	        contextMenu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
            contextMenu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
        pendingRequestTrack = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, accepting a saved copy no older than the given
	 * age; the result arrives as a PlaylistManagerReceiver broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistManagerIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.action.LOAD", null, this, Audio593827_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistManagerIntent);
    }

    /**
     * Applies playlist manager results: LOADED and EXPANDED adopt the new playlist, NOT_LOADED
     * triggers an expansion and an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        if ("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Computed before the field is replaced, so it compares the service's playlist
		        // with the old one.
		        boolean canCompareTrackIndices = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
		        // The current modes are captured before the swap and copied onto the new playlist
		        // so the user's choices carry over.
		        RepeatMode capturedRepeatMode = getRepeatMode();
		        ShuffleMode capturedShuffleMode = getShuffleMode();
		        Playlist newPlaylist = Audio593827_PlaylistManager.getCurrentPlaylist();
		        if (newPlaylist != null) {
			        playlist = newPlaylist;
			        playlist.repeatMode = capturedRepeatMode;
			        playlist.shuffleMode = capturedShuffleMode;
			        syncServicePlaylist(playlist);
			        refreshList();

                    updateShuffleIndicator(getShuffleMode());
    				updateRepeatIndicator(getRepeatMode());

			        // A freshly loaded list is saved back through the manager; expansion asks the
			        // manager to save itself.
			        savePlaylist();

			        if (canCompareTrackIndices) {
				        audioService.setPlaylist(playlist);
				        audioService.startIndex = 0;
			        }

			        updateControls();
				    if ((audioService != null) && isCurrentPlaylistPlaying() && ((audioService.getState() == AudioService.PlaybackState.Paused))) {
	                    if (progressBlinker != null) {
		                    progressBlinker.start();
	                    }
				    }
		        }
			}
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean canCompareTrackIndices = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
		        RepeatMode capturedRepeatMode = getRepeatMode();
		        ShuffleMode capturedShuffleMode = getShuffleMode();
		        Playlist newPlaylist = Audio593827_PlaylistManager.getCurrentPlaylist();
		        if (newPlaylist != null) {
			        playlist = newPlaylist;
			        playlist.repeatMode = capturedRepeatMode;
			        playlist.shuffleMode = capturedShuffleMode;
			        syncServicePlaylist(playlist);
			        refreshList();

                    updateShuffleIndicator(getShuffleMode());
    				updateRepeatIndicator(getRepeatMode());

			        if (canCompareTrackIndices) {
				        audioService.setPlaylist(playlist);
				        audioService.startIndex = 0;
			        }
		        }
		        stopRefreshAnimation();
            }
            else if (!"com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
	            if (statusName != null) {
		            // valueOf throws if the STATUS extra names no PlaylistStatus constant.
		            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    private int lastRotation = -1;

	@Override
	protected void onRestoreInstanceState(Bundle state) {
	    super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // The dialog's scroll offset is captured only while it is showing; all info fields are
	    // saved either way.
	    super.onSaveInstanceState(outState);
	    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoDialogView != null)) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
    			infoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
	    outState.putBoolean("NeedRefreshAction", needsRefresh);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updateControls();
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop clears it. With the service on
		// this playlist the controls show its duration, position and title; otherwise all of them
		// reset to the no-track state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is set or it
					// reads the no-track text, so an error message already shown stays.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
	                    // The first progress update runs after 1000 ms; progressUpdater then
	                    // reposts itself while playing.
	                    seekBar.postDelayed(progressUpdater, 1000);
	                }
	            }
	            else {
		            seekBar.setProgress(0);
	            }
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			            if (fromUser && (audioService != null)) {
				            // A drag seeks the service only while it holds this playlist, but the
				            // time text follows the thumb either way.
				            if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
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
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio593827_PlaylistManager.isSavingOrExpanding(this)) {
		        savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
            cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// Cleared so the next setTrackTitle and updateControls look the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

    @Override
    public void onResume() {
	    super.onResume();
    }

	/**
	 * Drops the references to an info lookup once it has reported back.
	 */
	private void clearPendingFields() {
		pendingItem = null;
		pendingTask = null;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bannerLayout);
	}

    /**
     * The manager's current playlist is set before starting the save, so the save writes this
     * playlist.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.action.SAVE", null, this, Audio593827_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio593827_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

	/**
	 * Registers an empty placeholder playlist with this id and the current modes, then asks the
	 * manager to expand the track resource arrays into it and save the result; the refresh
	 * animation runs until the EXPANDED or error broadcast.
	 */
	private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593827_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio593827/playlist_26";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
	    Audio593827_PlaylistManager.setCurrentPlaylist(builder.build());
	    playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593827_track_files);
	    playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593827_track_titles);
	    playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593827_track_descriptions);
	    playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593827_track_types);
	    playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    playlistManagerIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(playlistManagerIntent);
	    startRefreshAnimation();
	}

	/**
	 * Hands the service a freshly loaded or expanded playlist without losing its place. Callers
	 * assign this.playlist = newPlaylist before calling, so the isIdentical() test compares the
	 * service's list with the new one. If the service holds an unrelated playlist, this returns
	 * early and the service keeps it. If the service has no playlist, the new one is handed over
	 * directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
	    if ((audioService != null) && (newPlaylist != null)) {
		    Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Find where the track the service is on sits in the new playlist
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new list's item there is
					// still the item it is playing. Otherwise the track is looked up in the new
					// list by item, then by uri. The index stays -1 when neither is found, and
					// only a valid index is applied.
					if ((newTrackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newTrackIndex = newPlaylist.indexOf(currentTrack);
							if (newTrackIndex == -1) {
							    newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackIndex)) newPlaylist.setCurrentIndex(newTrackIndex);
				}
				// The service's player state is copied whenever the service holds a playlist and
				// no early return happened.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter or swaps its playlist, restores the scroll position and then consumes
	 * any autoplay request under the same rules as onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593827));
        }
        else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore last scroll location
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
		    if (autoPlayTrack >= 0) {
			    boolean capturedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !capturedPlaylist)) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
		    }
		    else {
			    // Without a pending request nothing more is done, and autoPlayPending stays as it
			    // is.
			    if (!autoPlayPending) return;
			    boolean capturedPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !capturedPlaylist)) playTrackAt(0);
		    }
		    autoPlayPending = false;
		}
	}

	/**
	 * Private preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode getShuffleMode() {
		// Whenever preferences are available, the saved mode, or SEQUENTIAL when none is saved, is
		// returned; the playlist and service are consulted only when getPreferences returns null.
		ShuffleMode mode = loadSavedShuffleMode();
		if ((mode == null)) {
            mode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	private RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: the saved mode, defaulting to OFF, comes first.
		RepeatMode mode = loadSavedRepeatMode();
		if ((mode == null)) {
            mode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF);
		}
		return mode;
	}

	private ShuffleMode loadSavedShuffleMode() {
	    ShuffleMode mode = null;
	    SharedPreferences sp = getPreferences();
	    if (sp != null) {
		    // valueOf throws if the stored name is not a ShuffleMode constant.
		    mode = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
	    }
	    return mode;
	}

	private RepeatMode loadSavedRepeatMode() {
	    RepeatMode mode = null;
	    SharedPreferences sp = getPreferences();
	    if (sp != null) {
		    mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
	    return mode;
	}

	private void restoreListPosition() {
		// Uses the Activity's own per-activity preferences, not the shared file returned by the
		// private getPreferences().
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is), plus the playlist's player state and
	 * current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int sel = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (sel == -1) sel = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
	                editor.putInt("listIndex", sel);
	                if (playlist != null) {
	                    editor.putString("playerState", playlist.playerState.name());
	                    editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                editor.commit();
                }
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio593827_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starting tints, replaced by applyThemeColors once the theme or toolbar colors are known.
     */
    private int toolbarTint = -536870913;
    private int accentTint = -536870913;
    /**
     * Reassigned in onStart from the player type preference.
     */
    private PlayerType streamType = PlayerType.STREAM;
}
