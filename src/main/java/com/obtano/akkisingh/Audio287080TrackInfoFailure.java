/*
 * Runnable for the failure path of a track info fetch: it removes the fetching dialog and shows a
 * long toast, leaving the owner's task and track info fields unchanged.
 */
package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio287080TrackInfoFailure
  implements Runnable
{
  final Audio287080 activity;

  Audio287080TrackInfoFailure(Audio287080 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio287080.FETCHING_TRACK_INFO_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
