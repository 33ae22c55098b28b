/*
 * Drives AudioCacheService through downloads, cancellation, errors, deletion, and the saving and
 * loading of its per-playlist map, against a local HTTP server with three fixed replies. Every
 * local broadcast from the download and cache services is recorded without the package prefix, and
 * waitFor idles the main looper until enough have arrived. Services the app starts are only
 * recorded, so each test calls runNext to create and start the next one, and the order of runNext
 * calls must match the order in which the code under test starts them. Two latches let a test hold
 * a slow reply in the middle of its transfer.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with FileDownloader and its helper services, against an HTTP server on
 * 127.0.0.1. Robolectric only records the services the app starts; the test runs each in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; the receiver strips it so that BROADCASTS and waitFor
     * can use short names.
     */
    private static final String P = "com.bravenix.kenangan.indonesia.ngono.";
    /**
     * Only these actions are registered, so any other broadcast never reaches received.
     */
    private static final String[] BROADCASTS = {
            "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
            "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
            "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.SAVED"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counted down once the slow reply has sent its first part, so a test can act while that
     * transfer is under way.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the slow reply until counted down; tearDown counts it down too, so no server thread is
     * left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Keeps every cache service built, including the restarted one, so tearDown can destroy each
     * of them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, P + "AudioCache.broadcast.ERROR" is stored as
            // "AudioCache.broadcast.ERROR".
            received.add(intent.getAction().substring(P.length()));
        }
    };
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A thread pool lets a held slow reply block one handler while others still answer, as the
        // queued song in the cancel test needs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", 100000, false));
        // The length is fine but the type is HTML, so a failure here comes from the content type,
        // not from the transfer.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", 100, false));
        // 4 << 20 is 4 MiB, more than the 3 MiB a slow reply sends before it waits.
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", 4 << 20, true));
        server.start();
        // The real port is read back here, and every test URI is built from it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = startCacheService();
    }

    private AudioCacheService startCacheService() {
        // create() runs onCreate only; commands reach the service through direct calls to
        // onStartCommand or its own methods.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with it.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    /** Sends size bytes; a slow reply stops after the first 3 MiB until the test releases it. */
    private void reply(HttpExchange exchange, String type, int size, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declaring size as the length lets the client tell a complete body from one that was cut
        // short.
        exchange.sendResponseHeaders(200, size);
        try (OutputStream out = exchange.getResponseBody()) {
            // 3 << 20 is 3 MiB; a reply that is not slow writes everything in one go.
            int first = slow ? 3 << 20 : size;
            out.write(new byte[first]);
            out.flush();
            if (slow) {
                halfSent.countDown();
                // The wait is capped at 10 seconds, so a test that never releases cannot leave a
                // server thread stuck for long.
                release.await(10, TimeUnit.SECONDS);
                // For the 4 MiB reply this is the remaining 1 MiB.
                out.write(new byte[size - first]);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /** Runs the service the app asked to start next, as Android would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Takes the oldest recorded start, and the class check fails if the app started services
        // in a different order than the test expects.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void waitFor(String action, int count) throws InterruptedException {
        // Ten-second limit; when it runs out, the failing message lists what did arrive.
        long end = System.currentTimeMillis() + 10000;
        while (Collections.frequency(received, action) < count) {
            assertTrue("no " + action + " in " + received, System.currentTimeMillis() < end);
            // Local broadcasts are posted to the main looper, so without idling it the count would
            // never grow.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void download(String uri) throws InterruptedException {
        // The DOWNLOAD action carries the source in FROM_URI; the cache then asks for a
        // FileDownloader, which runNext runs.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        runNext(FileDownloader.class);
        waitFor("AudioCache.broadcast.DOWNLOADED", 1);
    }

    @Test
    public void downloadIntentSavesTrackInCacheFolder() throws InterruptedException {
        String uri = base + "/song.mp3";
        download(uri);
        // All three downloader stages must have been broadcast along the way.
        assertTrue(received.containsAll(List.of("FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED")));
        File file = new File(cache.getCachedPath(uri));
        // The cached file sits directly in the cache folder and holds all 100000 bytes the server
        // sent.
        assertEquals(cache.getCachePath(), file.getParent());
        assertEquals(100000, file.length());
        assertTrue(cache.isItemReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
    }

    @Test
    public void downloadOfATrackInTheCacheEndsTheDownloadNotification() throws InterruptedException {
        String uri = base + "/song.mp3";
        download(uri);
        // A second request for a cached track still returns true, but it starts no service and
        // stops the foreground notification.
        assertTrue(cache.downloadSimple(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteCacheRemovesFileAndReportsIt() throws InterruptedException {
        String uri = base + "/song.mp3";
        download(uri);
        File file = new File(cache.getCachedPath(uri));
        // deleteCache answers at once and the DELETED broadcast follows, so the file is only
        // checked after waiting for it.
        assertTrue(cache.deleteCache(uri));
        waitFor("AudioCache.broadcast.DELETED", 1);
        assertFalse(file.exists());
        assertFalse(cache.isItemReady(uri));
    }

    @Test
    public void cancelDuringTransferLeavesNoFileAndTheQueueRuns() throws InterruptedException {
        String uri = base + "/slow.mp3";
        String queued = base + "/song.mp3";
        assertTrue(cache.downloadSimple(uri));
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // Once the first 3 MiB are out, the transfer is under way when the next track is queued
        // and the first one is cancelled.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        assertTrue(cache.downloadSimple(queued));
        // Queueing and cancelling each produce a new command for the running downloader, delivered
        // here with start ids 2 and 3 in the order the app issued them.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        cache.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // Releasing the server lets the stalled transfer notice the cancel and stop.
        release.countDown();
        // once at the cancel, once when the transfer has stopped
        waitFor("FileDownloader.broadcast.CANCELLED", 2);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        // Neither the final file nor the partial temp file is left after the cancel.
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        // The queued song's DOWNLOADED broadcast shows the downloader moved on after the cancel.
        waitFor("AudioCache.broadcast.DOWNLOADED", 1);
        assertTrue(cache.isItemReady(queued));
        assertFalse(cache.isItemReady(uri));
    }

    @Test
    public void notFoundAndUnacceptableTypeGiveError() throws InterruptedException {
        int errors = 0;
        // The server has no context for /missing.mp3, so it answers 404; /page.mp3 answers with an
        // HTML type.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            cache.downloadSimple(uri);
            runNext(FileDownloader.class);
            // errors counts up, so the second pass waits for a second ERROR instead of seeing the
            // first one again.
            waitFor("AudioCache.broadcast.ERROR", ++errors);
            // Each cache error must match exactly one downloader error.
            assertEquals(errors, Collections.frequency(received, "FileDownloader.broadcast.ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void disabledCacheRefusesDownloads() {
        // commit writes synchronously, so the service sees the setting on its very next call.
        app.getSharedPreferences("CacheSettings", Context.MODE_PRIVATE).edit().putBoolean("cache_enabled", false).commit();
        assertFalse(cache.downloadSimple(base + "/song.mp3"));
        // A refused download also starts no downloader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playlistMapIsSavedAndLoadedBack() throws InterruptedException {
        // The file does not exist yet, so the first load reports FILE_NOT_FOUND and the map starts
        // empty.
        String file = "Audio000001_cache.dat";
        String kept = base + "/kept.mp3";
        String queued = base + "/queued.mp3";
        cache.selectCache(file);
        runNext(AudioCacheLoader.class);
        waitFor("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 1);
        // One URI gets a state, a flag and a progress value, while the other gets only a state, so
        // the load must return each field to the right URI.
        cache.setItemStatus(kept, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(kept, true);
        cache.updateProgress(kept, 42);
        cache.setItemStatus(queued, CacheItem.CacheState.QUEUED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        runNext(AudioCacheSaver.class);
        waitFor("AudioCacheSaver.broadcast.SAVED", 1);

        // as after a restart: a new service, and only the file left
        AudioCacheService.registerCache(file, null);
        // The restarted service has to read the map back from the file the saver wrote.
        AudioCacheService restarted = startCacheService();
        restarted.selectCache(file);
        runNext(AudioCacheLoader.class);
        waitFor("AudioCacheLoader.broadcast.LOADED", 1);
        CacheItem item = restarted.getCacheItem(kept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The flag set with setItemFlag comes back as pinned, and the value given to
        // updateProgress comes back as progress.
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.QUEUED, restarted.getCacheItem(queued).state);
        assertFalse(restarted.getCacheItem(queued).pinned);
    }

    @Test
    public void downloadForAnotherPlaylistIsRecordedInItsFile() throws InterruptedException {
        String other = "Audio000002_cache.dat";
        String uri = base + "/song.mp3";
        // Another playlist's file is selected, so the DOWNLOADED broadcast below names a file that
        // is not the current one.
        cache.selectCache("Audio000003_cache.dat");
        runNext(AudioCacheLoader.class);
        // a download started while the other playlist was selected ends now
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.AUDIO_CACHE_FILENAME", other)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", "/cache/song.mp3"));
        // Idling delivers the broadcast to the cache service, which then asks for an
        // AudioCacheUpdater for the other file.
        shadowOf(Looper.getMainLooper()).idle();
        runNext(AudioCacheUpdater.class);
        waitFor("AudioCache.broadcast.DOWNLOADED", 1);
        // The current map stays untouched, because the download was recorded only in the other
        // playlist's file.
        assertFalse(cache.isItemCached(uri));

        cache.selectCache(other);
        // Switching the selection saves the current map before loading the other one, so the saver
        // is started before the loader.
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        waitFor("AudioCacheLoader.broadcast.LOADED", 1);
        assertTrue(cache.isItemReady(uri));
        // fileName is the last part of the TO_PATH the broadcast carried.
        assertEquals("song.mp3", cache.getCacheItem(uri).fileName);
    }
}
