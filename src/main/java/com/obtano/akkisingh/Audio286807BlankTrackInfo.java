/*
 * A Runnable bound to one activity and audio item. It closes dialog 3 and drops the pending
 * metadata task and item. It then fills the activity's track info fields from the item alone, with
 * the other fields blank, and opens dialog 2.
 */
package com.obtano.akkisingh;

final class Audio286807BlankTrackInfo implements Runnable {
    final Audio286807 audio;
    final AudioItem item;

    Audio286807BlankTrackInfo(Audio286807 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Ends the same way as a null track-info result. Here, though, pendingItem is cleared before the
        // fields are filled.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.pendingItem = null;
        // Only the title and description come from the item. Artist, album, year and shoutcast are
        // overwritten with blanks, so no values from an earlier item remain.
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
