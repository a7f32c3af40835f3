package com.obtano.akkisingh;

/**
 * Forwards fetch results for the captured item to the activity.
 */
final class Audio286807$16 implements HtmlTrackInfoFetcher.DownloadListener {
    final Audio286807 audio;
    final AudioItem item;

    Audio286807$16(Audio286807 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String url, int statusCode) {
        // Only statuses -3 and -1 record the URL in lastFailedUrl. All other statuses are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastFailedUrl = url;
        }
    }
}
