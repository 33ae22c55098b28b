/*
 * For every dashboard screen, exercises its <screen>_PlaylistManager service: expanding resource
 * arrays into the current playlist, saving it to a file and loading it back. It also checks the
 * error, not-loaded and cancelled outcomes. Action and broadcast names are the screen's full class
 * name plus ".PlaylistManager." plus "action." or "broadcast.". listen registers one receiver for
 * every screen's five broadcast names, and run starts a command, then polls until a broadcast
 * arrives. Each manager keeps its current playlist in static state, which call reaches by
 * reflection, so tests set or clear it around each command.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for every manager, unlike the action names, which carry the
     * screen's name.
     */
    private static final String EXTRA = "com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers every screen's managers, so a single receiver serves all tests.
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes)) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static String prefix(String screen) {
        // For example, "com.bravenix.kenangan.indonesia.ngono.Audio593531" becomes
        // "com.bravenix.kenangan.indonesia.ngono.Audio593531.PlaylistManager.".
        return screen + ".PlaylistManager.";
    }

    /** Starts the manager with the intent, waits for its worker to handle it, and returns the broadcast. */
    private Intent run(ServiceController<? extends Service> controller, Intent intent) throws Exception {
        broadcasts.clear();
        controller.withIntent(intent).startCommand(0, 1);
        // Waits up to 500 times 10 ms, that is 5 s. The sleep lets the worker thread run, and the
        // idle delivers what it posted to the main looper.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast is expected per command.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** The manager's static setter (one Playlist parameter) or getter (returning a Playlist) of its current playlist. */
    private static Object call(Class<?> manager, Object... args) throws Exception {
        // The first static method of the right shape wins; getDeclaredMethods has no set order, so
        // each manager must have exactly one setter and one getter of these shapes.
        for (Method method : manager.getDeclaredMethods()) {
            boolean setter = args.length == 1 && method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class;
            boolean getter = args.length == 0 && method.getParameterCount() == 0 && method.getReturnType() == Playlist.class;
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && (setter || getter)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(manager.getName());
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private Intent intent(String screen, Class<?> manager, String action) {
        // An explicit intent for the manager class, with no data URI.
        return new Intent(prefix(screen) + "action." + action, null, app, manager);
    }

    private Intent expandIntent(String screen, Class<?> manager, String id) {
        return intent(screen, manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(id + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(id + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(id + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(id + "_track_types"));
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        for (String screen : app.getResources().getStringArray(R.array.activity_000_classes)) {
            // The simple class name, for example "Audio593531", which also prefixes its array
            // names such as "Audio593531_track_files".
            String id = screen.substring(screen.lastIndexOf('.') + 1);
            Class<? extends Service> manager = Class.forName(screen + "_PlaylistManager").asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.id = id + "/playlist";
            // Seeds an empty current playlist with id + "/playlist" for EXPAND to fill; with no
            // current playlist, expand ends in ERROR_EXPANDING instead.
            call(manager, expander.build());
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_EXPANDED", run(controller, expandIntent(screen, manager, id)).getAction());
            Playlist expanded = (Playlist) call(manager);
            String[] files = app.getResources().getStringArray(array(id + "_track_files"));
            String[] titles = app.getResources().getStringArray(array(id + "_track_titles"));
            assertEquals(id, files.length, expanded.size());
            for (int i = 0; i < files.length; i++) {
                // Each URI must equal the raw entry in the files array.
                assertEquals(files[i], expanded.getUri(i));
                assertEquals(titles[i], expanded.getItem(i).title);
            }

            String file = id + "_playlist.json";
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_SAVED",
                    run(controller, intent(screen, manager, "SAVE").putExtra(EXTRA + "FILENAME", file)).getAction());
            // Clears the current playlist so the loaded one can only come from the file. The
            // (Object) cast passes null as a single argument rather than as a null varargs array.
            call(manager, (Object) null);
            assertEquals(prefix(screen) + "broadcast.PLAYLIST_LOADED",
                    run(controller, intent(screen, manager, "LOAD").putExtra(EXTRA + "FILENAME", file)).getAction());
            Playlist loaded = (Playlist) call(manager);
            // The id, size and every item's URI, title and type must survive the save and load
            // round trip.
            assertEquals(expanded.id, loaded.id);
            assertEquals(expanded.size(), loaded.size());
            for (int i = 0; i < files.length; i++) {
                assertEquals(expanded.getUri(i), loaded.getUri(i));
                assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
                assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
            }
        }
    }

    @Test
    public void loadAndExpandReportTheirErrors() throws Exception {
        String screen = "com.bravenix.kenangan.indonesia.ngono.Audio593531";
        Class<? extends Service> manager = Audio593531_PlaylistManager.class;
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        String load = prefix(screen) + "action.LOAD";

        // A blank file name must give ERROR with status ERROR_LOADING.
        Intent error = run(controller, new Intent(load, null, app, manager).putExtra(EXTRA + "FILENAME", ""));
        assertEquals(prefix(screen) + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));

        // A file that doesn't exist is reported as not loaded, with status NOT_FOUND, rather than
        // as an error.
        Intent missing = run(controller, new Intent(load, null, app, manager).putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(prefix(screen) + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A file saved two days ago is older than a maximum age of one day.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "old";
        new Playlist.PlaylistLoader(expander.build()).save(app, "old.json");
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("old.json").toPath()), "UTF-8"));
        // 86400000 ms is one day, so savedAt is moved two days into the past.
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        Intent stale = run(controller, new Intent(load, null, app, manager).putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(prefix(screen) + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The manager also keeps the status, which can be read through getStatus.
        assertEquals(PlaylistStatus.STALE, Audio593531_PlaylistManager.getStatus(app));

        Audio593531_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND must give ERROR with status ERROR_EXPANDING.
        Intent noPlaylist = run(controller, expandIntent(screen, manager, "Audio593531"));
        assertEquals(prefix(screen) + "broadcast.ERROR", noPlaylist.getAction());
        assertEquals("ERROR_EXPANDING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerLoadsAndExpandsNothing() throws Exception {
        String screen = "com.bravenix.kenangan.indonesia.ngono.Audio593531";
        Class<? extends Service> manager = Audio593531_PlaylistManager.class;
        ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
        // Sent without waiting for a broadcast; the cancel must still be in effect for the
        // commands that follow.
        controller.withIntent(new Intent(prefix(screen) + "action.CANCEL", null, app, manager)).startCommand(0, 1);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "saved";
        // A real saved file, so a failed load can only come from the cancel.
        new Playlist.PlaylistLoader(expander.build()).save(app, "saved.json");
        Intent cancelled = run(controller, new Intent(prefix(screen) + "action.LOAD", null, app, manager)
                .putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(prefix(screen) + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));

        // handled on this thread, so every broadcast it sends is counted
        Audio593531_PlaylistManager.setCurrentPlaylist(expander.build());
        broadcasts.clear();
        Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), expandIntent(screen, manager, "Audio593531"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, with status CANCELLED_EXPANDING, and the manager's stored status
        // matches it.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio593531_PlaylistManager.getStatus(app));
    }
}
