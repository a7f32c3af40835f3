/*
 * Streams an HTTP response into a file. It rejects non-2xx codes and listed MIME types before any
 * byte is written, reports progress each time a chunk has arrived, and checks at the end that the
 * full Content-Length arrived. The callback learns the size first, then the progress, and can stop
 * the copy at any report.
 */
package com.obtano.akkisingh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file.
 */
public final class HttpFileFetcher {
    private HttpFileFetcher() {
    }

    /**
     * Told of the size and progress of a download, and asked whether to stop.
     */
    public interface DownloadCallback {
        /** Number of bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** Called before the first onProgress with the Content-Length, or 0 when it is unknown. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads url into destination. onProgress is called after every chunk and at the end; a
     * stop asked for there returns normally, leaving the part fetched so far. An HTTP error, a
     * refused content type or a response cut short throws, and nothing is written for the first
     * two.
     */
    public static void download(String url, File destination, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is matched, lowercased: "Text/HTML; charset=UTF-8" becomes
                // "text/html", so the refused set must hold lowercase names.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLength gives -1 when the length is unknown. The callback is told 0, but
            // the local -1 turns off the length check after the loop.
            long totalBytes = connection.getContentLength();
            callback.setTotalBytes(Math.max(totalBytes, 0));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // A report comes on the read that brings the total to the mark or past it. With a
                // chunk size of 65536, the first report comes at 65536 bytes or more, and the next
                // mark is set 65536 past that total. The chunk size is asked for again at every
                // report.
                long nextReport = callback.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        nextReport = progressBytes + callback.getChunkSize();
                        if (callback.onProgress(progressBytes)) {
                            // Stopping skips both the final report and the length check, so the
                            // file keeps whatever part was copied.
                            return;
                        }
                    }
                }
                if (totalBytes >= 0 && progressBytes < totalBytes) {
                    // For example, a Content-Length of 1000 with the stream ending at 600 bytes
                    // throws here, and those 600 bytes stay in the file.
                    throw new IOException("Connection lost after " + progressBytes + " of " + totalBytes + " bytes: " + url);
                }
                // Made after every complete copy, even when the last chunk report already had the
                // same total.
                callback.onProgress(progressBytes);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
