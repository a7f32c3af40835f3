/*
 * Links an HtmlTrackInfoFetcher to one activity and item. A finished download is passed to
 * onTrackInfoFetched with the captured item, and the two failure statuses record their URL on the
 * activity.
 */
package com.obtano.akkisingh;

final class Audio286871StreamInfoListener implements HtmlTrackInfoFetcher.DownloadListener {
    final AudioItem item;
    final Audio286871 outer;

    Audio286871StreamInfoListener(Audio286871 audio286871, AudioItem audioItem) {
        this.outer = audio286871;
        this.item = audioItem;
    }

    /**
     * On success, the track info display is delegated to the outer activity.
     */
    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.outer.onTrackInfoFetched(this.item, result);
    }

    @Override
    public final void onDownloadStatus(String url, int statusCode) {
        // An unreadable page falls through to a failed fetch; both record the failing URL. Other codes are ignored.
        switch (statusCode) {
            case HtmlTrackInfoFetcher.STATUS_UNREADABLE:
            case HtmlTrackInfoFetcher.STATUS_FAILED:
                // Each failure overwrites the field, so only the most recent failing URL is kept.
                this.outer.lastFailedUrl = url;
            default:
        }
    }
}
