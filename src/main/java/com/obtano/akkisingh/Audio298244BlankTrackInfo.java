/*
 * Runnable bound to one Audio298244 and one AudioItem that ends a track info request without
 * fetched data. Besides filling the owner's trackInfo fields it clears pendingTask and
 * pendingItem, so no fetch is left marked as in progress, and it sets trackInfoShowing before
 * showDialog is called.
 */
package com.obtano.akkisingh;

final class Audio298244BlankTrackInfo implements Runnable {
    final Audio298244 audio;
    final AudioItem track;
    
    Audio298244BlankTrackInfo(Audio298244 owner, AudioItem item) {
   	audio = owner;
   	track = item;
    }
    
    /**
     * Closes the progress dialog and shows dialog 2 with only the track's title and description.
     * Artist, album, year and shoutcast are left empty.
     */
    @Override
    public final void run() {
   	audio.removeDialog(Audio298244.PROGRESS_TRACK_INFO);
   	audio.pendingTask = null;
   	audio.pendingItem = null;
   	audio.trackInfoTitle = track.title;
   	audio.trackInfoArtist = "";
   	audio.trackInfoAlbum = "";
   	audio.trackInfoYear = "";
   	audio.trackInfoShoutcast = "";
   	audio.trackInfoDescription = track.description;
   	audio.trackInfoScrollY = 0;
   	audio.trackInfoShowing = true;
   	audio.showDialog(Audio298244.SHOW_TRACK_INFO);
    }
}
