/*
 * A Runnable that ends a track info request with no fetched details. It closes the
 * DIALOG_GET_TRACK_INFO dialog, clears metadataTask and trackInfoItem, and stops the blinking. It
 * then opens dialog 2 showing only the item's title and description.
 */
package com.obtano.akkisingh;

final class Audio286871BlankTrackInfo implements Runnable {
    final AudioItem item;
    final Audio286871 outer;

    Audio286871BlankTrackInfo(Audio286871 audio286871, AudioItem audioItem) {
        this.outer = audio286871;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio286871.DIALOG_GET_TRACK_INFO);
        this.outer.metadataTask = null;
        this.outer.trackInfoItem = null;
        // Here the blinking stops before the fields are filled. The listener's result path stops
        // it only just before showDialog.
        this.outer.stopBlinking();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
