/*
 * Build one Host per test before opening screens. Its constructor resets the local broadcast
 * manager, gives every track 1000 ms of media, creates AudioService and registers its binder for
 * bind requests. The services map is shared state: service() creates each class once, and run()
 * hands started intents to those same instances. clickTile supplies a screen's launch intent, run
 * drains the started services, and openTrackInfo waits on the dialog.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part in the tests: Robolectric only records the services an app starts, so this runs
 * them as a device would (one instance per service, IntentServices handling each intent), hands
 * bound clients the service's binder, and gives every track a second of media for MediaPlayer.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created instance per service class, kept for the Host's lifetime.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() throws Exception {
        // A fresh LocalBroadcastManager, so screens of earlier tests hear nothing of this one.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Sets the support library's private static singleton to null, so the next getInstance
        // builds a new manager.
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Created through service(), so the instance clients bind to is the same one run() later
        // starts.
        AudioService player = service(AudioService.class);
        // Any bindService for the AudioService component now receives this binder from
        // onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        // Instances are only stored under their own class, so this cast holds.
        return (T) service;
    }

    /** Opens the dashboard, clicks the tile of the screen class and returns the intent it starts. */
    Intent clickTile(String screenClass) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The tile is found by full class name; a class that isn't listed gives -1.
        int position = java.util.Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(screenClass);
        android.support.v7.widget.RecyclerView tiles =
                (android.support.v7.widget.RecyclerView) dashboard.findViewById(R.id.recycler);
        tiles.scrollToPosition(position);
        tiles.measure(0, 0);
        // Scrolling, measuring and laying out make the tile's view holder exist before it is
        // clicked.
        tiles.layout(0, 0, 1080, 20000);
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric records the start instead of launching, so the recorded intent is returned.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** Picks the track info entry of row 0's context menu and waits for the track info dialog. */
    android.app.Dialog openTrackInfo(android.app.Activity screen) throws Exception {
        org.robolectric.fakes.RoboMenuItem trackInfo = new org.robolectric.fakes.RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // The lookup runs on AsyncTask's background thread and reports on the main thread.
        for (int i = 0; i < 50 && !isTrackInfoShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static boolean isTrackInfoShowing() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only a shown support AlertDialog counts as the track info dialog.
        return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing();
    }

    /** Runs what was started until nothing is left, with the broadcasts it sends delivered. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Handling a service can start more services, so the queue is drained until it is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so reflection calls it synchronously on the test
                // thread instead of on the service's worker thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services get a direct start command, with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Delivers the broadcasts this service sent before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
