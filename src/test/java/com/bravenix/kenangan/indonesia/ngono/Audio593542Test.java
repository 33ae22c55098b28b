/*
 * Checks that the Audio593542 screen, built from the intent that Host's clickTile returns, shows a
 * track info dialog pairing the row's own title with the artist tag read from the bundled file.
 * The tag comes from Robolectric's shadowed MediaMetadataRetriever, reached through a
 * file-descriptor transform.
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
public class Audio593542Test {
    @After
    public void forgetTags() {
        // The transform and tags sit in static registries, so without these resets they would
        // carry into later tests in the same process.
        DataSource.reset();
        ShadowMediaMetadataRetriever.reset();
    }

    /**
     * The track info of a bundled track goes through this screen's own callback, which shows the
     * file's artist under the item's title.
     */
    @Test
    public void trackInfoShowsTheBundledTracksArtist() throws Exception {
        // Maps every file-descriptor data source to this one key, so whichever bundled asset the
        // screen opens, the retriever finds the tag registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        Host host = new Host();
        Audio593542 screen = Robolectric.buildActivity(Audio593542.class, host.clickTile(Audio593542.class.getName())).setup().get();
        host.run();

        Dialog dialog = host.openTrackInfo(screen);
        assertEquals("Album 6, track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tagged artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
