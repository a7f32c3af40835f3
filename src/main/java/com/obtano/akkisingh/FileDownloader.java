package com.obtano.akkisingh;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import com.obtano.akkisingh.HttpFileFetcher.DownloadCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to sequentially process file download/caching requests using a background thread.
 * <p />
 * Results of the download are handled via a local broadcast. When the given file is successfully
 * downloaded, the broadcast will include the {@code TO_PATH} extra, which will include the full
 * path where the file was downloaded. All broadcasts also carry the extras of the original input
 * Intent.
 * <p />
 * The following local broadcasts are sent based on the result:
 * <ul>
 *     <li>DOWNLOADING:
 *         <ul>
 *             <li>{@code FROM_URI} - original source URI specified in input</li>
 *             <li>{@code TO_PATH} - full path of the file being downloaded</li>
 *         </ul>
 *     </li>
 *     <li>DOWNLOADED:
 *         <ul>
 *             <li>{@code FROM_URI} - original source URI specified in input <i>(will be included in all)</i></li>
 *             <li>{@code TO_PATH} - full path of downloaded file</li>
 *         </ul>
 *     </li>
 *     <li>CANCELLED:
 *         <ul>
 *             <li>{@code FROM_URI} - original source URI specified in input</li>
 *         </ul>
 *     </li>
 *     <li>ERROR:
 *         <ul>
 *             <li>{@code FROM_URI} - original source URI specified in input</li>
 *             <li>{@code ERROR_MESSAGE} - description of error that occurred</li>
 *         </ul>
 *     </li>
 *     <li>PROGRESS:
 *         <ul>
 *             <li>{@code FROM_URI} - original source URI specified in input</li>
 *             <li>{@code PROGRESS_BYTES} - number of bytes downloaded so far</li>
 *             <li>{@code TOTAL_BYTES} - total bytes of download</li>
 *         </ul>
 *     </li>
 * </ul>
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread in onStartCommand and onDestroy and read on the IntentService
     * worker thread, so these are volatile.
     */
    private volatile boolean cancelled;
    private volatile String sourceUrl;
    /**
     * Zero means the current download came with no timestamp.
     */
    private volatile long timestamp;
    /**
     * Cancel timestamps of downloads still waiting in the queue, by source URI.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Kept in a field so a cancel request or onDestroy can flag the download that is running.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file at the specified URI. The result can be a file if the download finished
     * successfully, or null if it did not.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent inputIntent)
    {
        // confirm source/destination
        if (fromUri == null || toPath == null) return null;

        // normalize destination path. If specified path is a directory then the filename will be
        // generated based on the source URL
        File destinationFile = new File(toPath);
        // For a directory the file name is guessed from the source URL and the file goes inside
        // that directory.
        if (destinationFile.isDirectory())
        {
            String newFilename = URLUtil.guessFileName(fromUri, null, null);
            if (newFilename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            destinationFile = new File(destinationFile, newFilename);
        }

        // see if destination file already exists and we're not supposed to overwrite it
        // NOTE: We've confirmed above that source/dest have values
        if (!overwrite && destinationFile.exists())
            return destinationFile;

        // hold a WiFi lock so the WiFi connection stays up while downloading
        WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try
        {
            if ( wl != null )
            {
                wl.setReferenceCounted (false);	// this should allow us to lock more than once and not fail

                try {
                    // If acquiring is unsupported this is only logged and the download goes on
                    // without the lock.
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    // acquiring the WiFi lock may be unsupported
                    e.printStackTrace();
                }
            }

            // notification of download start
            String destinationPath = destinationFile.getAbsolutePath();
            // DOWNLOADING goes out before the fetch starts and carries the resolved path, not the
            // path that was requested.
            Intent progressIntent = new Intent();
            progressIntent.setAction("com.obtano.akkisingh.FileDownloader.broadcast.DOWNLOADING");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (inputIntent != null) progressIntent.putExtras(inputIntent.getExtras());
            // Put after the input extras so these values replace any input extras with the same
            // key.
            progressIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromUri);
            progressIntent.putExtra("com.obtano.akkisingh.extra.TO_PATH", destinationPath);
            broadcastManager.sendBroadcast(progressIntent);

            // A new listener for each download. It gets a copy of the input intent, so its
            // progress broadcasts do not share that intent object.
            progressListener = new DownloadProgressListener(fromUri, new Intent(inputIntent));
            HttpFileFetcher.download(
                    fromUri, destinationFile, acceptHeader, unacceptableTypes, progressListener);
        }

        // handle exceptions
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), inputIntent);
            return null;
        }

        // always release WiFi lock if earlier acquired
        finally
        {
            // The lock is not reference counted, so one release frees it. isHeld skips the release
            // when wl is null or acquiring failed.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return destinationFile;
    }

    private void broadcastCancelled(String fromUri, Intent inputIntent)
    {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.obtano.akkisingh.FileDownloader.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) cancelIntent.putExtras(inputIntent.getExtras());
        cancelIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent inputIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obtano.akkisingh.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (inputIntent != null) errorIntent.putExtras(inputIntent.getExtras());
        errorIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.obtano.akkisingh.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // make sure we stop when service ends
        cancelled = true;
        if (progressListener != null)
            progressListener.stopRequested = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // a cancel request was handled in onStartCommand and has nothing to download
        if ("com.obtano.akkisingh.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        cancelled = false;

        // extract extras
        sourceUrl = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");
        // A missing timestamp becomes 0, which cancel requests treat as unspecified.
        timestamp = intent.getLongExtra("com.obtano.akkisingh.extra.TIMESTAMP", 0);
        String destinationPath = intent.getStringExtra("com.obtano.akkisingh.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.obtano.akkisingh.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.obtano.akkisingh.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrites unless the caller opts out. With false, an existing file is reported as
        // DOWNLOADED and nothing is fetched.
        boolean overwrite = intent.getBooleanExtra("com.obtano.akkisingh.extra.OVERWRITE", true);

        // make sure we have something to download or else we can't start
        if (sourceUrl == null || destinationPath == null) {
            // sourceUrl may itself be null in this broadcast.
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // a download cancelled while it waited is not fetched; the same timestamp rule applies
        Long cancelTimestamp = queuedCancels.remove(sourceUrl);
        if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            broadcastCancelled(sourceUrl, intent);
            return;
        }

        // Null comes back on an IOException after ERROR has already gone out, so nothing more is
        // sent for that case.
        File outputFile = downloadFile(
                sourceUrl, destinationPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // if download was cancelled then return immediately
        if (cancelled)
        {
            // Checked before the result so that a cancelled run never also reports DOWNLOADED.
            broadcastCancelled(sourceUrl, intent);
            return;
        }

        // broadcast result
        if (outputFile != null) {
            String path = outputFile.getAbsolutePath();
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.obtano.akkisingh.FileDownloader.broadcast.DOWNLOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) resultIntent.putExtras(intent.getExtras());
            resultIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", sourceUrl);
            resultIntent.putExtra("com.obtano.akkisingh.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // check for cancellation action
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.obtano.akkisingh.FileDownloader.action.CANCEL")) {

                    // source URI of the download to cancel
                    String fromUri = intent.getStringExtra("com.obtano.akkisingh.extra.FROM_URI");

                    // the timestamp is valid if either one is unspecified or the cancel request is
                    // newer than or the same as the current download
                    long newTimestamp = intent.getLongExtra("com.obtano.akkisingh.extra.TIMESTAMP", 0);
                    // Example: a download started with timestamp 1000 ignores a cancel stamped 900
                    // but accepts one stamped 1000 or 1200. A cancel with no timestamp is always
                    // accepted.
                    boolean timestampValid = (newTimestamp == 0 || timestamp == 0 || newTimestamp >= timestamp);

                    // cancel if no FROM_URI was specified, or if it matches the current download's
                    // source URI and the timestamp is valid
                    if ( (fromUri == null) || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && timestampValid) ) {

                        // A null FROM_URI cancels whatever is running. An empty one never matches
                        // anything.
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.stopRequested = true;

                        // CANCELLED is sent by onHandleIntent when the download stops; the queue
                        // goes on with the other downloads
                    } else if (fromUri.length() > 0 && !fromUri.equals(sourceUrl)) {
                        // kept for a download still waiting in the queue
                        queuedCancels.put(fromUri, newTimestamp);
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Implementation of download progress callback that notifies via the local broadcast manager.
     */
    private final class DownloadProgressListener implements DownloadCallback
    {
        private Intent originalIntent;
        private String fromUri;
        volatile boolean stopRequested;

        /**
         * Zero until setTotalBytes is called, so until then chunks use the 2 MiB floor.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent origIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = origIntent;
        }

        @Override
        public final int getChunkSize()
        {
            // The larger of 5% of the total and 2 MiB. For example, 100 MiB gives 5 MiB chunks,
            // but 10 MiB gives 512 KiB, so the 2,097,152-byte floor applies.
            return Math.max((int)(totalBytes * 0.05), (2 * 1024 * 1024));
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // After a stop is requested no more PROGRESS broadcasts go out, and true is returned
            // to the caller.
            if (!stopRequested)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return stopRequested;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(
            String fromUri, long progressBytes, long totalBytes, Intent origIntent)
    {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.obtano.akkisingh.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origIntent != null)
            progressIntent.putExtras(origIntent.getExtras());
        progressIntent.putExtra("com.obtano.akkisingh.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.obtano.akkisingh.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.obtano.akkisingh.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }
}
