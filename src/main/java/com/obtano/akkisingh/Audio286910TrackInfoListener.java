/*
 * Applies a lookup result for one captured item to the activity's track info fields, clears
 * trackInfoTask and pendingTrackInfoItem, and opens dialog 2. A null result still opens it, with
 * artist, album and year blank.
 */
package com.obtano.akkisingh;

final class Audio286910TrackInfoListener implements TrackInfoListener {
  final Audio286910 owner;
  final AudioItem item;

  Audio286910TrackInfoListener(Audio286910 audio, AudioItem item) {
    this.owner = audio;
    this.item = item;
  }

  @Override
public final void onTrackInfo(TrackInfo result) {
    // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if(result != null) {
      // Copied as given, so a null field in a non-null result stays null.
      this.owner.trackInfoArtist = result.artist;
      this.owner.trackInfoAlbum = result.album;
      this.owner.trackInfoYear = result.year;
    }
    else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // This is set before showDialog so that the dialog builds with the track info flag already on.
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
