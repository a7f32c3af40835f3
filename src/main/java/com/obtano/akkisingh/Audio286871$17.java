package com.obtano.akkisingh;

final class Audio286871$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio286871 outer;

    Audio286871$17(Audio286871 audio286871, AudioItem audioItem) {
        this.outer = audio286871;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo track) {
        // Dialog 3 is the one removed on every result path, before the info dialog is shown.
        this.outer.removeDialog(3);
        Audio286871.hideProgressDialog(this.outer);
        this.outer.trackTitle = this.item.title;
        if (track != null) {
            this.outer.trackArtist = track.artist;
            this.outer.trackAlbum = track.album;
            this.outer.trackYear = track.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // The views are refreshed before dialog 2 opens so it shows the new values.
        Audio286871.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio286871.stopBlinking(this.outer);
        this.outer.showDialog(2);
    }
}
