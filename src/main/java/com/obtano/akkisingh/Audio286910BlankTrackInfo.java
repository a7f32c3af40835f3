/*
 * A Runnable that finishes a track info request without details. It closes dialog 3, clears
 * trackInfoTask and pendingTrackInfoItem, and opens dialog 2 with the item's title and description
 * and the other fields blank.
 */
package com.obtano.akkisingh;

final class Audio286910BlankTrackInfo implements Runnable {
  final Audio286910 owner;
  final AudioItem item;

  Audio286910BlankTrackInfo(Audio286910 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackInfoItem = null;
    // Same as the lookup-result path but with no details: only the title and description come from
    // the item.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
