package com.obtano.akkisingh;

final class Audio298244$17 implements PlaylistCallback
{
	final Audio298244 audio;
	final AudioItem track;
	
	Audio298244$17(Audio298244 owner, AudioItem item)
	{
		audio = owner;
		track = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Dialog 3 shows loading progress, dialog 2 shows the track info.
		audio.removeDialog(3);
		// Fields are reset first so nothing from the previous track remains. A null info leaves
		// artist, album and year empty. The URI and text are set after the fields and before
		// dialog 2 is shown.
		audio.clearTrackInfo();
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
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		audio.setTrackInfoUri();
		audio.trackInfoShowing = true;
		audio.setTrackInfoText();
		audio.showDialog(2);
	}
}
