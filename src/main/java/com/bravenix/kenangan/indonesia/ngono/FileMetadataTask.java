/*
 * Reads title, artist, album and year in the background with MediaMetadataRetriever.
 * doInBackground chooses the URL or file form of setDataSource, and read fills a TrackInfo,
 * turning missing keys into "". Any runtime failure yields null, which onPostExecute passes to the
 * callback just like a success. The retriever is released in every case.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's info with MediaMetadataRetriever, from a file path or a URL.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read. An http or https address uses the overload that takes
            // request headers, here an empty map; anything else is opened as a local path.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // Failures such as a source that cannot be opened reach the callback as a null
            // TrackInfo.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    /**
     * The title, artist, album and year the retriever's source says, "" where it says nothing.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Usable on any retriever whose data source is already set, not only inside this task.
        TrackInfo info = new TrackInfo();
        info.title = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String valueOf(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
