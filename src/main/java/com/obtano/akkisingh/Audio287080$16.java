package com.obtano.akkisingh;

final class Audio287080$16
  implements HtmlTrackInfoFetcher.DownloadListener
{
  final Audio287080 this$0;
  final AudioItem val$a;

  Audio287080$16(Audio287080 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadResult)
  {
    this$0.showTrackInfo(val$a, downloadResult);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt)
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
