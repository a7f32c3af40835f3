package com.obtano.akkisingh;

final class AudioPlayerActivity$16
  implements Fetcher.DialogResultListener
{
  final AudioPlayerActivity this$0;
  final AudioItem val$a;

  AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onResult(FetchResult paramFetchResult)
  {
    AudioPlayerActivity.access$3300(this$0, val$a, paramFetchResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if (paramInt == -3)
    {
      this$0.lastBadHtml = paramString;
    }
    else if (paramInt == -1)
    {
      this$0.lastBadHtml = paramString;
    }
  }
}
