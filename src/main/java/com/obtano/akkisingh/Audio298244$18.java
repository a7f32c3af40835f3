package com.obtano.akkisingh;

final class Audio298244$18 implements Runnable {
    final Audio298244 this$0;
    final AudioItem track;
    
    Audio298244$18(Audio298244 owner, AudioItem item) {
   	this$0 = owner;
   	track = item;
    }
    
    /**
     * Closes the progress dialog and shows dialog 2 with only the track's title and description.
     * Artist, album, year and shoutcast are left empty.
     */
    @Override
    public final void run() {
   	this$0.removeDialog(3);
   	this$0.pendingTask = null;
   	this$0.pendingItem = null;
   	this$0.trackInfoTitle = track.title;
   	this$0.trackInfoArtist = "";
   	this$0.trackInfoAlbum = "";
   	this$0.trackInfoYear = "";
   	this$0.trackInfoShoutcast = "";
   	this$0.trackInfoDescription = track.description;
   	this$0.trackInfoScrollY = 0;
   	this$0.trackInfoShowing = true;
   	this$0.showDialog(2);
    }
}
