package com.obvenix.funny.ringtone;

/**
 * Forwards lookup results for one fixed item to the owning screen.
 */
final class Audio206384_LookupListener
  implements MetadataFetchTask.LookupListener
{
  final Audio206384 owner;
  final AudioItem item;
  
  Audio206384_LookupListener(Audio206384 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onLookupResult(TrackMetadata result)
  {
    // The item is the one fixed at construction, not the screen's current pending item.
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onLookupError(String html, int errorCode)
  {
    // Only an unparseable page or an HTTP error status keeps the returned HTML; other errors
    // are ignored.
    switch (errorCode)
    {
    case MetadataFetchTask.ERROR_UNPARSEABLE: 
    case MetadataFetchTask.ERROR_HTTP_STATUS: 
      // Only the latest text is kept; an earlier one is overwritten.
      this.owner.lastBadHtml = html;
      break;
    }
  }
}
