package com.obvenix.funny.ringtone;

final class Audio206384$18
  implements Runnable
{
  final Audio206384 this$0;
  final AudioItem val$a;
  
  Audio206384$18(Audio206384 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }
  
  /**
   * Fallback that shows only the item's own title and description with every looked-up field
   * blank.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshAnimation();
    // Here the reset comes before the fields are filled, unlike the details callback.
    this.this$0.resetTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
