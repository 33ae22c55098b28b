/*
 * Fetches a stream server's 7.html page in the background and parses it into a LoadResult. html
 * and resultCode are set during the fetch and then handed to the callback in onPostExecute before
 * the statistics. Every failure path yields LoadResult.emptyStats together with a result code. A
 * cancelled lookup goes to onCancelled instead.
 */
package com.bravenix.kenangan.indonesia.ngono;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's statistics: its server's 7.html page, whose body is the comma
 * separated list current listeners, stream status, peak listeners, maximum listeners, unique
 * listeners, bitrate and song title.
 */
public class MetadataTask extends TrackInfoTask<String, LoadResult> {
    /** The page was read and parsed. */
    static final int OK = 0;
    /** The page does not hold the statistics. */
    static final int NOT_STATISTICS = -1;
    /** The server could not be reached. */
    static final int NO_ANSWER = -2;
    /** The server answered with an HTTP error. */
    static final int HTTP_ERROR = -3;

    /**
     * Told on the main thread: first the page's text with its result code, then the statistics,
     * LoadResult.emptyStats() when there are none.
     */
    public interface LoadCallback {
        /**
         * Optional, so callers that only want the statistics can ignore it.
         */
        default void onResponse(String html, int resultCode) {
        }

        void onLoaded(LoadResult result);

        /**
         * Told on the main thread, instead of the above, when the lookup was cancelled.
         */
        default void onCancelled() {
        }
    }

    private final LoadCallback callback;
    private String html;
    private int resultCode;

    public MetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast servers answer 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    resultCode = HTTP_ERROR;
                    // On an HTTP error, the server's status message is what onResponse receives as
                    // the text.
                    html = connection.getResponseMessage();
                    return LoadResult.emptyStats();
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Stops reading once the task is cancelled. The partial body is still parsed,
                    // but the result then goes to onCancelled.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        body.write(buffer, 0, n);
                    }
                    html = body.toString("UTF-8");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // html stays null here, so onResponse receives null with NO_ANSWER.
            resultCode = NO_ANSWER;
            return LoadResult.emptyStats();
        }
        // Tags are stripped and the split stops at 7 fields, so commas in the title survive. For
        // example, "<body>5,1,10,100,7,128,A, B</body>" gives current 5, status 1, peak 10, max
        // 100, unique 7, bitrate 128 and "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.setDescription(fields[6].trim());
            resultCode = OK;
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            resultCode = NOT_STATISTICS;
            return LoadResult.emptyStats();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // The order is fixed: the raw text and code first, then the parsed or empty result.
        callback.onResponse(html, resultCode);
        callback.onLoaded(result);
    }

    @Override
    protected void onCancelled(LoadResult result) {
        callback.onCancelled();
    }
}
