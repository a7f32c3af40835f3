/*
 * Binds an HtmlTrackInfoFetcher's callbacks to one activity and item. A finished download goes to
 * showTrackInfo, and the URL of a failed or unreadable fetch is kept in lastFailedUrl.
 */
package com.obtano.akkisingh;

final class Audio286910StreamInfoListener implements HtmlTrackInfoFetcher.DownloadListener {
  final Audio286910 owner;
  final AudioItem item;

  Audio286910StreamInfoListener(Audio286910 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
public final void onDownloadComplete(DownloadResult result) {
    // Passes the download result on together with the item it was started for.
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
public final void onDownloadStatus(String url, int statusCode) {
    switch(statusCode) {
      // Only a failed fetch and an unreadable page store the URL. All other statuses are ignored.
      case HtmlTrackInfoFetcher.STATUS_FAILED:
      case HtmlTrackInfoFetcher.STATUS_UNREADABLE:
        // Overwritten on every failure, so only the latest URL remains.
        this.owner.lastFailedUrl = url;
        break;
    }
  }
}
