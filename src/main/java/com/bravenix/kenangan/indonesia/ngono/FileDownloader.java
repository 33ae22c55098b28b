/*
 * Downloads one URL per queued intent, on the IntentService worker thread, to a file or into a
 * directory. It reports through local broadcasts: DOWNLOADING before the transfer, PROGRESS while
 * it runs, then DOWNLOADED, ERROR or CANCELLED, each carrying the triggering intent's extras.
 * onStartCommand matches cancel intents on the main thread against the fromUri and timestamp that
 * onHandleIntent stores for the running job. A match sets the service's cancelled flag and the
 * current listener's flag. The listener returns that flag from onProgress, and onHandleIntent
 * checks it afterwards to choose the final broadcast.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Intent Actions
    private static final String ACTION_CANCEL =
            "com.bravenix.kenangan.indonesia.ngono.FileDownloader.action.CANCEL";

    // Extra data keys
    private static final String EXTRA_FROM_URI =
            "com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP =
            "com.bravenix.kenangan.indonesia.ngono.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH =
            "com.bravenix.kenangan.indonesia.ngono.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.bravenix.kenangan.indonesia.ngono.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.bravenix.kenangan.indonesia.ngono.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
            "com.bravenix.kenangan.indonesia.ngono.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.bravenix.kenangan.indonesia.ngono.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.bravenix.kenangan.indonesia.ngono.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE";

    // Broadcast Actions
    private static final String BROADCAST_CANCELLED =
            "com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING =
            "com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED =
            "com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR =
            "com.bravenix.kenangan.indonesia.ngono.FileDownloader.broadcast.ERROR";

    LocalBroadcastManager broadcastManager;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download, so a cancel reaches only the transfer in progress.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        // The name labels the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    /**
     * Returns the saved file, or null when either argument is null or the transfer throws
     * IOException; a filename that can't be determined throws IllegalArgumentException. With
     * overwrite false, an existing file is returned as is, with no transfer and no DOWNLOADING
     * broadcast.
     */
    private File downloadFile(String currentUrl, String pathName,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        File newFile = null;

        // validate params
        if (currentUrl != null && pathName != null) {

            // check if pathName is a directory
            File saveFile = new File(pathName);
            // A directory target takes its filename from the URL: a URL ending in song.mp3 saved
            // to directory /x becomes /x/song.mp3.
            if (saveFile.isDirectory()) {
                String filename = URLUtil.guessFileName(currentUrl, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                saveFile = new File(saveFile, filename);
            }


            // return the existing file if overwrite is disabled
            if (!overwrite && saveFile.exists()) {
                newFile = saveFile;
            }
            // else start the download
            else {
                // hold a wifi lock while downloading
                WifiManager wifiManager =
                        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it; if
                        // acquiring throws UnsupportedOperationException, that is logged and the
                        // download proceeds without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ignored) {
                            ignored.printStackTrace();
                        }
                    }

                    String safePathName = saveFile.getAbsolutePath();

                    // we want to send a broadcast that we're downloading
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request's extras go in first so the putExtra calls after them
                        // replace FROM_URI and TO_PATH, with TO_PATH now the resolved file path
                        // rather than a directory.
                        downloadingIntent.putExtras(intent.getExtras());
                    }
                    downloadingIntent.putExtra(EXTRA_FROM_URI, currentUrl);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, safePathName);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // The copied intent supplies the extras for every PROGRESS broadcast of this
                    // download.
                    listener = new DownloadProgressListener(currentUrl, new Intent(intent));
                    DownloadHelper.download(currentUrl, saveFile,
                            acceptHeader, unacceptableMimeTypes, listener);
                    // Set only when DownloadHelper.download returns without throwing.
                    newFile = saveFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error goes out here and null is returned, so onHandleIntent sends no
                    // DOWNLOADED.
                    sendError(currentUrl, e.getMessage(), intent);
                } finally {
                    // Runs on every exit from the try, including unchecked exceptions, so the lock
                    // is released after each attempt.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }

        }

        return newFile;
    }

    /**
     * Adds the request extras only when there are some; FROM_URI may be null when no job has
     * started yet.
     */
    private void sendCancelled(String currentUrl, Intent intent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_CANCELLED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, currentUrl);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void sendError(String currentUrl, String errorMessage, Intent intent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_ERROR);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, currentUrl);
        downloadedIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a transfer still running on the worker see the cancellation at
        // its next onProgress call.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued intent has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cleared per job so a cancel that hit the previous job cannot abort this one; fromUri and
        // timestamp are stored for onStartCommand to match against.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing TIMESTAMP reads as 0, which accepts any cancel timestamp; a missing OVERWRITE
        // means true.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A request without source or target gets an error broadcast and no download.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File newFile = downloadFile(fromUri, toPath, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before success, so a cancelled job never broadcasts
            // DOWNLOADED even when a file came back.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            } else if (newFile != null) {
                String pathName = newFile.getAbsolutePath();

                //
                // Broadcast that we downloaded the file
                //
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, pathName);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it waits in the queue, so a
        // cancel can reach the job the worker is running now.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // handle cancel actions
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // Example: with a running job stamped 1000, a cancel stamped 1000 or 1200 is
                    // valid and 900 is not; 0 on either side always passes.
                    boolean timestampValid = (timestamp == 0 ||
                            this.timestamp == 0 || timestamp >= this.timestamp);
                    // A null URI cancels whatever is running, an empty URI matches nothing, and
                    // any other URI must equal the running job's fromUri.
                    if (uri == null
                            || (uri.length() > 0 && uri.equals(this.fromUri) && timestampValid)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }

                        // Names the running job's URI but carries the cancel intent's extras.
                        sendCancelled(this.fromUri, intent);
                    }

                }
            }
        }

        // super still queues the cancel intent; onHandleIntent discards it on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2 MiB: 100 MiB gives 5 MiB chunks, while 10
            // MiB gives 0.5 MiB, raised to 2 MiB (2097152 bytes), as does an unset total of 0.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1048576);
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            // Sends PROGRESS only while not cancelled; the return value tells DownloadHelper
            // whether a cancel was requested.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, transferredBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Any PROGRESS sent before this call reports a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
