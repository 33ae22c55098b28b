/*
 * Points a MediaMetadataRetriever at one bundled asset and reads its track info through
 * FileMetadataTask.read. It always frees the retriever and closes the descriptor, then passes the
 * result, or null on failure, to the callback.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's info from its asset file descriptor with MediaMetadataRetriever.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is used. The offset and length matter because an asset descriptor can
            // cover a larger file in which this track is only one slice.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException, for example setDataSource rejecting the data, ends as null, so
            // onTrackInfo must accept null.
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed. Only close() can
                // throw IOException here, and that is ignored.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
