package com.obtano.akkisingh;

final class Audio286871$18 implements Runnable {
    final AudioItem item;
    final Audio286871 outer;

    Audio286871$18(Audio286871 audio286871, AudioItem audioItem) {
        this.outer = audio286871;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio286871.hideProgressDialog(this.outer);
        Audio286871.stopBlinking(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio286871.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
