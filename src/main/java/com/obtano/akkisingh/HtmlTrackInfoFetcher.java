/*
 * Fetches the status page of the server behind a stream URL in the background and parses its
 * comma-separated line into a DownloadResult. On the main thread it reports first the status code,
 * then the result. Every failure yields DownloadResult.empty(), with statusCode saying why: the
 * HTTP code when it is not 200, STATUS_FAILED for network errors, or STATUS_UNREADABLE when the
 * page does not parse.
 */
package com.obtano.akkisingh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, the 7.html of a Shoutcast server, which reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class HtmlTrackInfoFetcher extends MetadataTask<String, DownloadResult> {
    /** The server could not be reached or the page could not be read. */
    static final int STATUS_FAILED = -1;
    /** The page is not a status page. */
    static final int STATUS_UNREADABLE = -3;

    interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        /**
         * The HTTP status of the page, or one of the negative STATUS_ codes.
         */
        void onDownloadStatus(String url, int statusCode);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the background
     * work. It holds 200 after a good parse.
     */
    private int statusCode;

    HtmlTrackInfoFetcher(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        url = uris[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer browsers with the page and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    // statusCode keeps the HTTP code here, such as 404, for the listener.
                    return DownloadResult.empty();
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            statusCode = STATUS_FAILED;
            return DownloadResult.empty();
        }
    }

    private DownloadResult parse(String page) {
        // Tags are stripped and at most seven fields are split off, so commas in the song title
        // stay in the last field. For example, "3,1,10,100,5,128,Artist - Song, Live" gives the
        // title "Artist - Song, Live". Fewer than seven fields means the page is not a status
        // page.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            statusCode = STATUS_UNREADABLE;
            return DownloadResult.empty();
        }
        try {
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.streamTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            statusCode = STATUS_UNREADABLE;
            return DownloadResult.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
            // The whole body is decoded at once, so a multi-byte character split across two reads
            // still comes out whole.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // The status always arrives before the result, so a listener already knows why a result is
        // empty when it gets one.
        listener.onDownloadStatus(url, statusCode);
        listener.onDownloadComplete(result);
    }
}
