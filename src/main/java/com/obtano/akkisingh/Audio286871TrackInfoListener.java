/*
 * Turns a lookup result for one captured item into the activity's track info fields and opens
 * dialog 2. On the way it clears metadataTask and trackInfoItem and stops the blinking. A null
 * result opens the same dialog, with artist, album and year blank and the title and description
 * taken from the item.
 */
package com.obtano.akkisingh;

final class Audio286871TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio286871 outer;

    Audio286871TrackInfoListener(Audio286871 audio286871, AudioItem audioItem) {
        this.outer = audio286871;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is the one removed on every result path, before the info dialog is shown.
        this.outer.removeDialog(Audio286871.DIALOG_GET_TRACK_INFO);
        this.outer.metadataTask = null;
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        if (track != null) {
            // Copied as given, so a null field inside a non-null TrackInfo stays null rather than
            // becoming blank.
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.trackInfoYear = track.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position is reset before dialog 2 opens, which fills its views with the new values.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.stopBlinking();
        this.outer.showDialog(2);
    }
}
