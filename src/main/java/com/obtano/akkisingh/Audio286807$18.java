package com.obtano.akkisingh;

final class Audio286807$18 implements Runnable {
    final Audio286807 audio;
    final AudioItem item;

    Audio286807$18(Audio286807 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Ends the same way as a null track-info result. Here, though, access$5500 runs before the
        // fields are filled.
        this.audio.removeDialog(3);
        Audio286807.access$5300(this.audio);
        Audio286807.access$5500(this.audio);
        Audio286807 audio = this.audio;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio286807.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
