/*
 * Forwards an HtmlTrackInfoFetcher download for one track to its Audio298244 owner, and records in
 * lastFailedUrl the address of a fetch reported as unreadable or failed.
 */
package com.obtano.akkisingh;

final class Audio298244StreamInfoListener implements HtmlTrackInfoFetcher.DownloadListener {
	final Audio298244 audio;
	final AudioItem track;
	
	Audio298244StreamInfoListener(Audio298244 owner, AudioItem item) {
		audio = owner;
		track = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// The track given at construction is passed on with the result, so the dialog describes
		// that item.
		audio.showTrackInfoDialog(track, result);
	}
	
	@Override
	public final void onDownloadStatus(String url, int statusCode) {
		// Only an unreadable page and a failed fetch store the URL on the owner. All other statuses are ignored.
		if (statusCode != HtmlTrackInfoFetcher.STATUS_UNREADABLE) {
			if (statusCode != HtmlTrackInfoFetcher.STATUS_FAILED) {
				return;
			}
		}
		audio.lastFailedUrl = url;
	}
}
