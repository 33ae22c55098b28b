/*
 * Checks that Audio594092 asks a live stream's server for statistics only once when that request
 * fails. A local HTTP server counts requests and answers each one with 404. The test loads a
 * one-stream playlist through the screen's playlist manager and its loaded broadcast, opens track
 * info twice and expects a single request.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio594092, unlike the other screens, remembers a live stream whose statistics could not be
 * read, and shows that stream's info without asking its server again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio594092Test {
    @Test
    public void doesNotAskAgainForStatisticsThatFailed() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 asks for a free port, which is read back below to build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends no body, so each request costs exactly one 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Host host = new Host();
            Audio594092 screen = Robolectric.buildActivity(Audio594092.class,
                    host.clickTile(Audio594092.class.getName())).setup().get();
            host.run();
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The playlist is set directly and then announced by the loaded broadcast, so the
            // screen picks it up without a real load.
            Audio594092_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio594092/playlist_28", "")
                    .expand(new String[] {stream}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"})
                    .build());
            LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                    "com.bravenix.kenangan.indonesia.ngono.Audio594092.PlaylistManager.broadcast.PLAYLIST_LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT));
            host.run();

            RoboMenuItem trackInfo = new RoboMenuItem(0);
            // Group 6 with item id 0 is the track info entry for row 0.
            trackInfo.setGroupId(6);
            for (int lookup = 0; lookup < 2; lookup++) {
                screen.onContextItemSelected(trackInfo);
                Dialog shown = null;
                // The lookup finishes off the main thread, so the loop sleeps and drains the main
                // looper until a dialog with a title view is showing, for up to 100 × 20 ms, about
                // 2 seconds.
                for (int i = 0; i < 100 && (shown == null || !shown.isShowing()); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    shown = ShadowDialog.getLatestDialog();
                    // Only a dialog holding title_text counts, so any other dialog shown in the
                    // meantime is ignored.
                    shown = shown != null && shown.findViewById(R.id.title_text) != null ? shown : null;
                }
                assertTrue(shown.isShowing());
                shown.dismiss();
            }
            // Two lookups with one request means the second dialog was built from what the first
            // failure left behind.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
