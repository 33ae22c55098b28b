/*
 * Runs an Android service that owns the audio cache map in use, a map keyed by source URI and tied
 * to a named cache file, and drives four helper services through intents: FileDownloader fetches
 * files, AudioCacheSaver and AudioCacheLoader write and read cache files by name, and
 * AudioCacheUpdater records downloads that belong to a cache file other than the current one.
 * Their results come back as local broadcasts to four inner receivers, which update item state,
 * the shared foreground download notification and the set of URIs in flight, and re-announce
 * events as AudioCache broadcasts. Maps pass between this service and the saver or loader through
 * a static registry keyed by cache filename. onCreate must run before any other call, because
 * every broadcast helper and receiver uses the LocalBroadcastManager it sets up.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding so that bound clients reach these methods through the ServiceBinder that
 * onBind wraps around this instance.
 */
public class AudioCacheService extends Service implements CacheBinding {
	/**
	 * Static registry from cache filename to map, shared by every instance in the process and
	 * created lazily by registerCache; the saver intent carries only a filename, so a map is
	 * registered here before a save starts.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Outside listener that receives each status change after the STATUS_CHANGE broadcast, when
	 * non-null.
	 */
	private CacheBinding.StatusListener listener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set in onCreate; all broadcast helpers and receiver registrations go through it.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * The map every public accessor works on; onDestroy sets it to null, which is why each
	 * accessor checks for null first.
	 */
	private AudioCacheMap cacheMap;
	/**
	 * URIs counted as in flight; kept null rather than empty, so every removal site resets it to
	 * null when the last URI leaves, and isDownloading tolerates null.
	 */
	private Set<String> downloadingUris;
	/**
	 * Name of the cache file the current map belongs to, empty until the first selectCache;
	 * download and cancel intents are tagged with it so receivers can tell whether a broadcast
	 * concerns the current map.
	 */
	private String currentFilename = "";
	/**
	 * Cache file with a save in flight; saver broadcasts for any other name are ignored, and
	 * startSaver refuses a second save of the same name until this is cleared.
	 */
	private String savingFilename;
	/**
	 * Cache file whose load is started once the save in flight ends, whether it succeeds, is
	 * cancelled or fails.
	 */
	private String pendingFilename = "";
	/**
	 * Cache file with a non-merge load in flight; loader CANCELLED, ERROR and FILE_NOT_FOUND
	 * broadcasts count only for this name.
	 */
	private String loadingFilename;
	/**
	 * Time of the last SAVED broadcast for savingFilename; compared with lastChangeTime to decide
	 * whether a save is needed.
	 */
	private long lastSaveTime;
	/**
	 * Bumped by each status change and each completed load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Number of startForegroundNotification calls not yet matched by endForegroundNotification,
	 * floored at zero.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Attached to every map this service makes current; the map reports each file deletion here,
	 * and the result is re-announced as DELETED or as ERROR with a localized message naming the
	 * path.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String uri, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run before this body, so mapDeleteListener is already set; the status
	 * listener is attached later, in onCreate.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
	}

	/**
	 * Size argument passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * Handles FileDownloader broadcasts. Each one carries the cache filename its download was
	 * started for, and it is applied to the current map when that name is current or when the map
	 * already holds the URI, so downloads that belong to other cache files do not add entries
	 * here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUDIO_CACHE_FILENAME");
			// Null-safe: a broadcast without a filename is never treated as current.
			boolean isCurrent = filename != null && filename.equals(currentFilename);
			if ("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
					String path = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH");
					cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
					// Tracking the URI here lets the finishing broadcast know this service counts
					// it toward the foreground notification.
					addDownloading(uri);
					broadcastDownloading(uri, path);
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
					String path = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH");
					// The file is flagged cached before its state becomes DOWNLOADED.
					cacheMap.setCached(uri, true);
					cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
					if (autoplay) {
						// The caller's autoplay PendingIntent is fired once the file is in place;
						// a cancelled one is ignored.
						PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ex) {
								// no-op
							}
						}
					}
					// Read before the URI is removed below, since isDownloading would return false
					// afterwards.
					boolean isDownloading = isCurrent || isDownloading(uri);
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					broadcastDownloaded(uri, path);
					// Ending only for current or tracked downloads keeps activeDownloads matched;
					// surplus ends are harmless anyway, because the count is floored at zero (1
					// then two ends gives 0, then -1 clamped to 0).
					if (isDownloading) {
						endForegroundNotification();
					}
				}
				// the download belongs to another cache file: let the updater record it there
				if (!isCurrent) {
					// Read again because the earlier path lives only inside the block above.
					String path = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH");
					// The updater gets work only when filename, URI and path are all non-empty.
					if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
						Intent serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// All downloader extras, including the autoplay ones, are copied
							// first; the three puts below then set the filename, KEY and PATH the
							// updater reads.
							serviceIntent.putExtras(intent.getExtras());
						}
						serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUDIO_CACHE_FILENAME", filename);
						serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.KEY", uri);
						serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PATH", path);
						// ContextCompat starts this as a foreground service on API 26 and later
						// and as a plain service before that.
						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cacheMap.hasItem(uri)) {
						// Both counts default to 0 when the extra is missing, giving a bar with
						// maximum 0.
						long progressBytes = intent.getLongExtra("com.bravenix.kenangan.indonesia.ngono.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.bravenix.kenangan.indonesia.ngono.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH");
						// Shows only the last path segment, e.g. "/data/cache/song.mp3" becomes
						// "song.mp3".
						String text = path != null ? fileNameOf(path) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(text)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the same id as startForeground, so the foreground notification is
						// updated in place rather than a second one appearing.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// Cancellation sets the item state and, if this service counted the download, releases
			// it from the foreground count.
			if ("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
					cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isDownloading(uri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						endForegroundNotification();
					}
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI");
				// Also accepted when the URI is only tracked as in flight, so a download started
				// under a map that has since been switched still ends the foreground notification.
				if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri) || isDownloading(uri))) {
					// The state is set only when the current map is concerned, so no entry is
					// created for a URI it lacks.
					if (isCurrent || cacheMap.hasItem(uri)) {
						cacheMap.setState(uri, CacheItem.CacheState.ERROR);
					}
					String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The one-argument overload puts this text in the FILE extra of the ERROR
						// broadcast.
						broadcastError(errorMessage);
					} else {
						broadcastError();
					}
					if (isCurrent || isDownloading(uri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						endForegroundNotification();
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver outcomes for savingFilename only. Each outcome clears savingFilename
	 * so a later save of that name can start, and then starts the load waiting in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save advances lastSaveTime, so hasChangedSinceSave stays
					// false until the next change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						// startLoader clears pendingFilename itself, but it skips a name already
						// loading, so the reset here also covers that case.
						pendingFilename = "";
					}
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader outcomes. Loads started by mergeAndDelete carry MERGE_AND_DELETE
	 * and never set loadingFilename, so they go through a separate path.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.MERGE_AND_DELETE", false);
					if (merge) {
						// LOADED is announced and the change time bumped only when mergeCache
						// actually merged.
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// Picks up the map registered under the name and, when it differs from the
						// map in use, merges the map in use into it.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.MERGE_AND_DELETE", false);
				if (merge) {
					// Records the missing file persistently so mergeAndDelete does not request it
					// again.
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored; only the tracked plain load reports an
				// error.
				if (!merge && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file. SAVED
	 * is always re-announced as DOWNLOADED, while the foreground count is released only for URIs
	 * this service tracked.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
					// Same autoplay handling as the downloader receiver, using the extras copied
					// into the updater intent.
					if (autoplay) {
						PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException ex) {
								// no-op
							}
						}
					}
					boolean isDownloading = isDownloading(uri);
					if (isDownloading) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(uri, path);
						endForegroundNotification();
					}
					else {
						broadcastDownloaded(uri, path);
					}
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.KEY");
				if (uri != null && uri.length() > 0 && isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					endForegroundNotification();
				}
			}
			if ("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (downloadingUris != null) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					endForegroundNotification();
				}
			}
		}
	}

	/**
	 * Each call adds one to the count; repeated startForeground calls with the same id replace the
	 * shown notification.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The notification is removed only when the count reaches zero, and a pending change is saved
	 * at that point, so the cache file is written once a burst of downloads finishes.
	 */
	private void endForegroundNotification() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when no '/' exists, e.g.
	 * "C:\\a\\b.mp3" gives "b.mp3"; a path with neither separator comes back whole, and null gives
	 * "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash < 0) {
			lastSlash = path.lastIndexOf('\\');
		}
		if (lastSlash >= 0) {
			path = path.substring(lastSlash + 1);
		}
		return path;
	}

	/**
	 * A null map removes the registration; an empty or null filename is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches == null) {
			return;
		}
		if (cache != null) {
			caches.put(filename, cache);
		} else {
			caches.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, an unregistered name or before anything is registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && caches != null) {
			cache = caches.get(filename);
		}
		return cache;
	}

	/**
	 * Stores a flag in private preferences under "notfound_" plus the filename; it survives
	 * restarts, and nothing in this class resets it.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * False for an empty or null name and for names never flagged.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

	/**
	 * All AudioCache broadcasts are local and carry CATEGORY_DEFAULT, so listeners must include
	 * that category in their filters.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra when the failing file or URI is not named.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the URI, in FILE, and a readable message.
	 */
	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", uri);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download when a non-overwrite request finds the file already on disk.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", from);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Registers the map before starting the saver because the intent carries only the name. A
	 * different name replaces savingFilename, so outcomes of an earlier save are then ignored:
	 * saving "a" and then starting "b" makes a SAVED for "a" a no-op.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			saverIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Registers the map in use under its own name, then saves it.
	 */
	private void saveCurrent() {
		registerCache(currentFilename, cacheMap);
		saveCache(currentFilename);
	}

	/**
	 * A name already loading is skipped, so duplicate requests start one loader; starting the name
	 * that was pending also clears the pending slot.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME", filename);
			loadingFilename = filename;
			this.startService(loaderIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * With no registered map, a fresh empty map (or, with allowMerge, the previous map) becomes
	 * current at once and is filled when the loader reports LOADED. With allowMerge, entries of
	 * the previous map are merged into the registered one. currentFilename is set last.
	 */
	private void switchCache(String filename, boolean allowMerge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			// With allowMerge the map in use is kept and becomes the new file's map, so entries
			// added before any file was selected survive.
			if (!allowMerge || cacheMap == null) {
				cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
			}
			// The listener is attached so this map's status changes bump lastChangeTime and are
			// broadcast.
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			startLoader(filename);
		} else {
			// Listeners are reattached so callbacks from a map taken from the registry reach this
			// instance.
			cache.deleteListener = mapDeleteListener;
			cache.statusListener = statusListener;
			if (allowMerge && cacheMap != null && cache != cacheMap) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
		}
		currentFilename = filename;
	}

	/**
	 * Folds the entries of the map in use into the map loaded for filename, makes that map current
	 * under currentFilename, then deletes the saved file in the background, flags it as not found
	 * and drops its registration. Returns false, changing nothing, when the name is empty, is the
	 * current file or has no registered map.
	 */
	private boolean mergeCache(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
			return false;
		}
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			return false;
		}
		if (cache != null) {
			cache.deleteListener = mapDeleteListener;
			cache.statusListener = statusListener;
			if (cache != cacheMap && cacheMap != null) {
				cache.merge(cacheMap);
			}
			cacheMap = cache;
			// Re-registered under the current name so a later save of currentFilename writes the
			// merged map.
			registerCache(currentFilename, cacheMap);
		}
		File file = getFileStreamPath(filename);
		String savePath = file.getAbsolutePath();
		if (file.exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public final void onComplete(boolean isSuccess) {
					// no-op
				}
			}).execute(savePath);
		}
		// Flagged so later mergeAndDelete calls for this name do nothing.
		markNotFound(this, filename);
		if (filename != null && filename.length() > 0 && caches != null) {
			caches.remove(filename);
		}
		return true;
	}

	/**
	 * True only when a change came after the last save, e.g. change at 2000 ms and save at 1500
	 * ms; both start at 0, so a fresh instance reports no change.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the map in use under currentFilename; startSaver does nothing while that name is
	 * empty.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Built once on the "audio_cache" channel created in onCreate; callers mutate this shared
	 * builder, which is why download resets the content text before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every status change from the map in use timestamps lastChangeTime, which drives the saves in
	 * saveIfChanged and SAVE_CACHE with ONLY_IF_CHANGED.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStateChanged(filename, status);
			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * The status must be non-null because its name() is sent as the STATUS extra.
	 */
	private void broadcastStateChanged(String filename, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.kenangan.indonesia.ngono.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATUS", status.name());
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always saves the map in use, even under a name other than currentFilename.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * ArraySet ignores duplicates, so the DOWNLOADING broadcast re-adding a URI that download
	 * already added is harmless.
	 */
	private void addDownloading(String uri) {
		if (downloadingUris == null) {
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(uri);
	}

	final boolean isDownloading(String uri) {
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}

	/**
	 * The filename must be non-null. Selecting the current file does nothing; the first selection
	 * merges the existing map into the new file; later selections save the current file first and
	 * then switch without merging. With no map at all, it switches without saving.
	 */
	@Override
	public final void selectCache(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			if (filename.equals(currentFilename)) {
				return;
			}
			if (currentFilename == null || currentFilename.length() <= 0) {
				switchCache(filename, true);
				return;
			}
			saveCurrent();
		}
		switchCache(filename, false);
	}

	@Override
	public final void mergeAndDelete(String filename) {
		// Skips names flagged not found and the current file; the loader's LOADED reply then goes
		// through mergeCache. The filename must be non-null.
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME", filename);
			loaderIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.MERGE_AND_DELETE", true);
			this.startService(loaderIntent);
		}
	}

	/**
	 * This and the setters below write to the map in use and do nothing after onDestroy has
	 * cleared it.
	 */
	@Override
	public final void updateProgress(String uri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progress);
		}
	}

	@Override
	public final void updateProgressWithStatus(String uri, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndState(uri, progress, status);
		}
	}

	@Override
	public final void setItemFlag(String uri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(uri, cached);
		}
	}

	@Override
	public final void setItemStatus(String uri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(uri, status);
		}
	}

	@Override
	public final boolean downloadSimple(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Returns true when a download is already tracked, the file is already on disk or a new
	 * download was started, and false when there is no map, the URI is empty or caching is off.
	 * The foreground count is taken first, so each early exit releases it, while a started
	 * download keeps it until a receiver sees the download end.
	 */
	@Override
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(uri)) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		startForegroundNotification(notification);
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				// A cached flag alone is not enough: the file must still exist, otherwise it is
				// downloaded again.
				if (!overwrite && cacheMap.isCached(uri)) {
					String cachedPath = cacheMap.getPath(uri);
					if (new File(cachedPath).exists()) {
						cacheMap.setState(uri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(uri, cachedPath);
						endForegroundNotification();
						return true;
					}
				}
				if (CacheSettings.isCacheEnabled()) {
					cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
					// The cache directory is created if needed; the result is not checked.
					File f = new File(cacheMap.getDirectory());
					f.mkdirs();
					String temporaryPath = cacheMap.createPath(uri);
					cacheMap.setPath(uri, temporaryPath);
					Intent serviceIntent = new Intent(this, FileDownloader.class);
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", uri);
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH", cacheMap.getPath(uri));
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.ACCEPT_HEADER", "audio/*");
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", autoplay);
					// Tags the download with the current file so receivers can route the result to
					// the updater if another file has been selected in the meantime.
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUDIO_CACHE_FILENAME", currentFilename);
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The overwrite argument only controls the cached check above; the downloader
					// is always told not to overwrite.
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					// Lists text/html as unacceptable for the downloaded file.
					unacceptableMimeTypes.add("text/html");
					serviceIntent.putStringArrayListExtra("com.bravenix.kenangan.indonesia.ngono.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(serviceIntent);
					addDownloading(uri);
					return true;
				}
			}
		}
		endForegroundNotification();
		return false;
	}

	@Override
	public final void cancelDownload(String uri) {
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.CacheState state = cacheMap.getState(uri);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					Intent serviceIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", uri);
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TIMESTAMP", System.currentTimeMillis());
					serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(serviceIntent);
				}
			}
		}
	}

	@Override
	public final boolean deleteCache(final String uri) {
		if (cacheMap == null) {
			return false;
		}
		if (uri == null || uri.length() <= 0) {
			return false;
		}
		if (!CacheSettings.isCacheEnabled()) {
			return false;
		}
		if (!cacheMap.isCached(uri)) {
			return false;
		}
		final String path = cacheMap.getPath(uri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
					@Override
					public final void onComplete(boolean isSuccess) {
						if (isSuccess) {
							cacheMap.setCached(uri, false);
							cacheMap.setState(uri, CacheItem.CacheState.READY);
							broadcastDeleted(uri, path);
						}
						else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				};
				new FileDeleter(callback).execute(path);
			}
			else {
				// The file is already gone, so the entry is reset directly and no DELETED
				// broadcast is sent.
				cacheMap.setCached(uri, false);
				cacheMap.setState(uri, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	@Override
	public final boolean isItemReady(String uri) {
		if (cacheMap == null) {
			return false;
		}
		else {
			return cacheMap.isCached(uri);
		}
	}

	@Override
	public final boolean isItemCached(String uri) {
		if (cacheMap == null) {
			return false;
		}
		else {
			return cacheMap.hasItem(uri);
		}
	}

	@Override
	public final CacheItem getCacheItem(String uri) {
		if (cacheMap == null) {
			return CacheItem.empty();
		}
		else {
			return cacheMap.getItem(uri);
		}
	}

	@Override
	public final String getCachePath() {
		if (cacheMap == null) {
			return "";
		}
		else {
			return cacheMap.getDirectory();
		}
	}

	@Override
	public final String getCachedPath(String uri) {
		if (cacheMap == null) {
			return "";
		}
		else {
			return cacheMap.getPath(uri);
		}
	}

	@Override
	public final String getTempPath(String uri) {
		if (cacheMap == null) {
			return "";
		}
		else {
			return cacheMap.getTempPath(uri);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		ServiceBinder<CacheBinding> binder = new ServiceBinder<CacheBinding>(this);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		CacheSettings.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			// The channel id matches the one getNotificationBuilder uses; low importance without
			// lights or vibration keeps progress updates quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map that is missing or is the EMPTY sentinel is replaced, so the service always starts
		// with a usable map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
		}
		cacheMap.statusListener = statusListener;
		// Each receiver is registered once, guarded by its null field, and onDestroy unregisters
		// it and clears the field.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (!action.equals("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.START")) {
			if (action.equals("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				boolean autosave = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED the save is skipped unless a change came after the last
				// save.
				if (!autosave || hasChangedSinceSave()) {
					saveCache(filename);
				}
			}
			else if (action.equals("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				startLoader(filename);
			}
			else if (!action.equals("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD")) {
					String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT");
					download(uri, overwrite, autoplay, autoplayIntent);
				}
				else if (action.equals("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE")) {
					String uri = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI");
					deleteCache(uri);
				}
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
