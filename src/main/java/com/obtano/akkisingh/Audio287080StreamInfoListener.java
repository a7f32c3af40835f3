/*
 * Receives the outcome of an HtmlTrackInfoFetcher download for one item: a completed download goes
 * with that item to the owner's showTrackInfo, while status reports only record the URL of a page
 * that could not be read or fetched.
 */
package com.obtano.akkisingh;

final class Audio287080StreamInfoListener
  implements HtmlTrackInfoFetcher.DownloadListener
{
  final Audio287080 activity;
  final AudioItem item;

  Audio287080StreamInfoListener(Audio287080 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult downloadResult)
  {
    activity.showTrackInfo(item, downloadResult);
  }

  @Override
  public final void onDownloadStatus(String url, int statusCode)
  {
    // Unreadable and failed both store the URL; any other status code leaves lastFailedUrl as it
    // was.
    if (statusCode == HtmlTrackInfoFetcher.STATUS_UNREADABLE)
    {
      activity.lastFailedUrl = url;
    }
    else if (statusCode == HtmlTrackInfoFetcher.STATUS_FAILED)
    {
      activity.lastFailedUrl = url;
    }
  }
}
