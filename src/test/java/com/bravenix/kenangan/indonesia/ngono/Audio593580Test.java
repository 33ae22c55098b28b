/*
 * Checks that the Audio593580 screen's track info shows both the title and the artist tag from the
 * bundled file. Fake tags are keyed through Robolectric's file-descriptor transform, and both
 * static registries are cleared after the test.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio593580Test {
    @After
    public void forgetTags() {
        // Clearing the transform and the registered tags keeps them from reaching other tests that
        // run in the same process.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    /** This screen shows a bundled track's own tags in its track info. */
    @Test
    public void trackInfoShowsTheBundledTracksTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        // A title tag is registered here as well, and the first assertion expects the dialog's
        // title field to show it.
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        Host host = new Host();
        Audio593580 screen = Robolectric.buildActivity(Audio593580.class, host.clickTile(Audio593580.class.getName())).setup().get();
        host.run();

        Dialog dialog = host.openTrackInfo(screen);
        assertEquals("Tagged title", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tagged artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
