package com.obtano.akkisingh;

final class Audio287080$17
  implements TrackInfoListener
{
  final Audio287080 this$0;
  final AudioItem val$a;

  Audio287080$17(Audio287080 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);

    this$0.metadataTask = null;

    this$0.trackInfoTitle = val$a.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }

    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;

    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.gettingTrackInfo = null;
    this$0.showDialog(2);
  }
}
