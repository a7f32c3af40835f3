package com.obtano.akkisingh;

import android.widget.Toast;

final class Audio287080$19
  implements Runnable
{
  final Audio287080 this$0;

  Audio287080$19(Audio287080 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
