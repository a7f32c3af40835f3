package com.obtano.akkisingh;

final class Audio287080$18
  implements Runnable
{
  final Audio287080 this$0;
  final AudioItem val$a;

  Audio287080$18(Audio287080 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.metadataTask = null;
    this$0.gettingTrackInfo = null;
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
