package com.obtano.akkisingh;

final class AudioPlayerActivity$18
  implements Runnable
{
  final AudioPlayerActivity this$0;
  final AudioItem val$a;

  AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioPlayerActivity.access$5300(this$0);
    AudioPlayerActivity.access$5500(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    AudioPlayerActivity.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
