package com.obtano.akkisingh;

final class Audio286910$16 implements HtmlTrackInfoFetcher.DownloadListener {
  final Audio286910 owner;
  final AudioItem item;

  Audio286910$16(Audio286910 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
public final void onDownloadComplete(DownloadResult result) {
    // Passes the download result on together with the item it was started for.
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
public final void onDownloadStatus(String result, int state) {
    switch(state) {
      // Only states -1 and -3 store the text. All other states are ignored.
      case -1:
      case -3:
        this.owner.lastTrackInfoHtml = result;
        break;
    }
  }
}
