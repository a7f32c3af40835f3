/*
 * Captures an activity and an audio item so that an HtmlTrackInfoFetcher's callbacks stay tied to
 * that item. A completed download goes to showTrackInfo together with the item, and the two
 * failure statuses leave their URL in lastFailedUrl.
 */
package com.obtano.akkisingh;

/**
 * Forwards fetch results for the captured item to the activity.
 */
final class Audio286807StreamInfoListener implements HtmlTrackInfoFetcher.DownloadListener {
    final Audio286807 audio;
    final AudioItem item;

    Audio286807StreamInfoListener(Audio286807 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // Passes the item captured at construction, not whatever item the activity has pending
        // now.
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String url, int statusCode) {
        // Only an unreadable page and a failed fetch record the URL in lastFailedUrl. All other statuses are ignored.
        if (statusCode == HtmlTrackInfoFetcher.STATUS_UNREADABLE || statusCode == HtmlTrackInfoFetcher.STATUS_FAILED) {
            this.audio.lastFailedUrl = url;
        }
    }
}
