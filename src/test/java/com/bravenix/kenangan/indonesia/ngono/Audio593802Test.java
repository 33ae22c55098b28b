/*
 * Checks that the Audio593802 screen's track info fills artist, album and year from the bundled
 * file's tags. The title field is expected to keep the row's title, because no title tag is given.
 * Tags are supplied by Robolectric's shadowed retriever, reached by mapping any file descriptor to
 * one key.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio593802Test {
    /** This screen's track info shows the artist, album and year a bundled file holds. */
    @Test
    public void trackInfoShowsWhatTheBundledFileSaysOfItself() throws Exception {
        // Every file-descriptor source resolves to this key, so the three tags added next are what
        // the retriever returns for whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // The year is stored as the text "1999", and the assertion below compares text, so the
        // dialog is expected to show the tag unchanged.
        ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Host host = new Host();
        Audio593802 screen = Robolectric.buildActivity(Audio593802.class, host.clickTile(Audio593802.class.getName())).setup().get();
        host.run();

        Dialog dialog = host.openTrackInfo(screen);
        // No title tag is registered, so this expected text is the row's title and not a value
        // read from the file.
        assertEquals("Album 24, track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }
}
