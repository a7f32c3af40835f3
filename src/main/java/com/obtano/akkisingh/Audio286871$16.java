package com.obtano.akkisingh;

final class Audio286871$16 implements HtmlTrackInfoFetcher.DownloadListener {
    final AudioItem item;
    final Audio286871 outer;

    Audio286871$16(Audio286871 audio286871, AudioItem audioItem) {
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
        // -3 falls through to -1; both record the failing URL. Other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = url;
            default:
        }
    }
}
