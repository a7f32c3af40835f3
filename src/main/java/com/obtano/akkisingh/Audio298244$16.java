package com.obtano.akkisingh;

final class Audio298244$16 implements HtmlTrackInfoFetcher.DownloadListener {
	final Audio298244 audio;
	final AudioItem track;
	
	Audio298244$16(Audio298244 owner, AudioItem item) {
		audio = owner;
		track = item;
	}
	
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		audio.showTrackInfoDialog(track, result);
	}
	
	@Override
	public final void onDownloadStatus(String html, int code) {
		// Only codes -3 and -1 store the HTML on the owner. All other error codes are ignored.
		if (code != -3) {
			if (code != -1) {
				return;
			}
		}
		audio.lastBadHtml = html;
	}
}
