/*
 * Performs a single blocking HTTP GET into a file. It checks the status code and content type,
 * streams the body into a temporary sibling file, and reports progress through the listener. The
 * file is renamed into place only when the transfer completes without a cancel. The connection is
 * always disconnected, and the temporary file is removed on every failure or cancel.
 */
package com.bravenix.kenangan.indonesia.ngono;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP transfer under FileDownloader.
 */
public class DownloadHelper {
    public interface ProgressListener {
        int getChunkSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long transferredBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Saves url to file through the partial file file + ".tmp", renamed once complete. The accept
     * header, when given, is sent as Accept. A reply other than 200, or one whose type is in
     * unacceptableMimeTypes, throws. The listener hears the bytes transferred after each chunk and
     * at the end; when it answers true the partial file is deleted and nothing is saved.
     */
    public static void download(String url, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + type + ": " + url);
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File temp = new File(file.getPath() + ".tmp");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long transferred = 0;
                long reported = 0;
                int count;
                // The cancel check comes before the read, so after the listener asks to stop, no
                // further bytes are read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    // Reports when at least one chunk has arrived since the last report. Reads
                    // vary in size, so with a 65536-byte chunk and full 8192-byte reads, the first
                    // report comes at 65536 bytes.
                    if (transferred - reported >= listener.getChunkSize()) {
                        reported = transferred;
                        cancelled = listener.onProgress(transferred);
                    }
                }
                if (!cancelled) {
                    // A final report always follows the loop, even if the last chunk was just
                    // reported, so the listener sees the end total and gets a last chance to
                    // cancel.
                    cancelled = listener.onProgress(transferred);
                }
            } catch (IOException e) {
                // A failed read or write leaves no partial file behind before the error goes to
                // the caller.
                temp.delete();
                throw e;
            }
            if (cancelled) {
                temp.delete();
            } else if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to save " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
