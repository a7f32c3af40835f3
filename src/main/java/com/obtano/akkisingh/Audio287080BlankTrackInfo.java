/*
 * Runnable that ends a track info request without fetched data: it closes the fetching dialog,
 * clears the owner's metadataTask and gettingTrackInfo, and opens the track info dialog filled
 * only from the item's title and description, with the other fields empty.
 */
package com.obtano.akkisingh;

final class Audio287080BlankTrackInfo
  implements Runnable
{
  final Audio287080 activity;
  final AudioItem item;

  Audio287080BlankTrackInfo(Audio287080 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio287080.FETCHING_TRACK_INFO_DIALOG);
    activity.metadataTask = null;
    activity.gettingTrackInfo = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio287080.TRACK_INFO_DIALOG);
  }
}
