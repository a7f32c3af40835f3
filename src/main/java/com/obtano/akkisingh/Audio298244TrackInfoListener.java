/*
 * Receives the TrackInfo for one track and turns it into the owner's track info dialog, taking
 * title and description from the AudioItem and artist, album and year from the info. Every
 * trackInfo field and trackInfoShowing is set before showDialog is called.
 */
package com.obtano.akkisingh;

final class Audio298244TrackInfoListener implements TrackInfoListener
{
	final Audio298244 audio;
	final AudioItem track;
	
	Audio298244TrackInfoListener(Audio298244 owner, AudioItem item)
	{
		audio = owner;
		track = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(Audio298244.PROGRESS_TRACK_INFO);
		// The finished task is let go before the fields are filled. A null info leaves artist,
		// album and year empty. The scroll offset is reset after the fields, and pendingItem is
		// cleared just before dialog 2 is shown.
		audio.pendingTask = null;
		audio.trackInfoTitle = track.title;
		
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Shoutcast text never comes from TrackInfo; it is always cleared here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.trackInfoScrollY = 0;
		audio.trackInfoShowing = true;
		audio.pendingItem = null;
		audio.showDialog(Audio298244.SHOW_TRACK_INFO);
	}
}
