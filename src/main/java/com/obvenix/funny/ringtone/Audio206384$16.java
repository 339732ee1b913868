package com.obvenix.funny.ringtone;

/**
 * Forwards lookup results for one fixed item to the owning screen.
 */
final class Audio206384$16
  implements MetadataFetchTask.LookupListener
{
  final Audio206384 this$0;
  final AudioItem val$a;
  
  Audio206384$16(Audio206384 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }
  
  @Override
  public final void onLookupResult(TrackMetadata result)
  {
    this.this$0.showTrackInfo(this.val$a, result);
  }
  
  @Override
  public final void onLookupError(String html, int errorCode)
  {
    // Only codes -1 and -3 keep the returned HTML; other errors are ignored.
    switch (errorCode)
    {
    case -1: 
    case -3: 
      this.this$0.lastBadHtml = html;
      break;
    }
  }
}
