/*
 * Turns the TrackInfo fetched for one item into the owner's track info dialog. The fetching dialog
 * is removed first, the title and description come from the item and artist, album and year from
 * the info, and showDialog is called only after every field is set and the pending fields are
 * cleared.
 */
package com.obtano.akkisingh;

final class Audio287080TrackInfoListener
  implements TrackInfoListener
{
  final Audio287080 activity;
  final AudioItem item;

  Audio287080TrackInfoListener(Audio287080 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(Audio287080.FETCHING_TRACK_INFO_DIALOG);

    activity.metadataTask = null;

    activity.trackInfoTitle = item.title;
    // A null info gives empty artist, album and year instead of copying nulls into the owner.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // Shoutcast text never comes from TrackInfo on this path; it is always cleared.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.gettingTrackInfo = null;
    activity.showDialog(Audio287080.TRACK_INFO_DIALOG);
  }
}
