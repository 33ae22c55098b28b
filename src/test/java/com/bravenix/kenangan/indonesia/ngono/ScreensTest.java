package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Every player screen in the build, as a user reaches and uses it: opened from its dashboard
 * tile, it lists its playlist; a tapped row plays, then pause and next work; a row's track info
 * carries the row's title and its file's artist; opening the screen again leaves the track
 * playing; a rotation during a track info lookup keeps the screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /** The ids of the dashboard's player screens (activity_000_classes). */
    private static final String IDS = "612490 593531 593533 593540 593541 593542 593557 593574 593578 593580 593584 "
            + "593589 593753 593755 593761 593768 593769 593772 593773 593778 593779 593781 593799 593802 593816 "
            + "593822 593827 594079 594092 594094 594096";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String id : IDS.split(" ")) {
            try {
                Class<?> screen = Class.forName("com.bravenix.kenangan.indonesia.ngono.Audio" + id);
                screens.add(new Object[] {screen.getSimpleName(), screen});
            } catch (ClassNotFoundException notYetInTheBuild) {
                // only the screens that are in the build
            }
        }
        return screens;
    }

    private final Class<? extends Activity> screenClass;

    public ScreensTest(String name, Class<?> screenClass) {
        this.screenClass = screenClass.asSubclass(Activity.class);
    }

    @After
    public void forgetTags() {
        DataSource.reset();
    }

    @Test
    public void opensFromItsTileListsAndPlays() throws Exception {
        Host host = new Host();
        Intent started = host.clickTile(screenClass.getName());
        Activity screen = Robolectric.buildActivity(screenClass, started).setup().get();
        host.run();
        String[] titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                screenClass.getSimpleName() + "_track_titles", "array", screen.getPackageName()));

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());

        // the bundled file's own artist tag is shown beside the row's title
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Dialog trackInfo = host.openTrackInfo(screen);
        assertEquals(titles[0], ((TextView) trackInfo.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist", ((TextView) trackInfo.findViewById(R.id.artist_text)).getText().toString());

        // opened again from its tile, the screen leaves the running track playing
        Robolectric.buildActivity(screenClass, host.clickTile(screenClass.getName())).setup();
        host.run();
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void rotationWhileTrackInfoIsLookedUpKeepsTheScreen() throws Exception {
        Host host = new Host();
        Intent started = host.clickTile(screenClass.getName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass, started).setup();
        host.run();
        // the lookup is still running when the screen is recreated, before its playlist is loaded
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable lookup) {
            }
        });
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.get().onContextItemSelected(trackInfo);
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        // Android restores the showing progress dialog (3) from these keys; Robolectric keeps
        // its own record of shown dialogs and writes none.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        Activity recreated = Robolectric.buildActivity(screenClass, started).setup(state).get();
        host.run();
        assertTrue(recreated.findViewById(R.id.recycler).isShown());
    }
}
