/*
 * Receives the lookup result for one captured item, writes it into the activity's track info
 * fields and opens dialog 2. It clears metadataTask and pendingItem, so afterwards the activity
 * holds no lookup task or pending item.
 */
package com.obtano.akkisingh;

final class Audio286807TrackInfoListener implements TrackInfoListener {
    final Audio286807 audio;
    final AudioItem item;

    Audio286807TrackInfoListener(Audio286807 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.audio.removeDialog(3);
        // Cleared first, before any field is written, so the finished task is not kept whatever
        // the result.
        this.audio.metadataTask = null;
        audio.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            // The values are copied as given. A non-null TrackInfo with null fields leaves those
            // fields null, not blank.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        // Set before pendingItem is cleared and showDialog(2) runs.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
