package com.obvenix.funny.ringtone;

final class Audio206384$17
  implements TrackDetailsListener
{
  final Audio206384 this$0;
  final AudioItem val$a;
  
  Audio206384$17(Audio206384 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }
  
  /**
   * A null details object shows the track with blank artist, album and year, not an error.
   */
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopRefreshAnimation();
    this.this$0.trackInfoTitle = this.val$a.title;
    if (details != null)
    {
      this.this$0.trackInfoArtist = details.artist;
      this.this$0.trackInfoAlbum = details.album;
      this.this$0.trackInfoYear = details.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always blank, since these details have no Shoutcast field.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    // Set before the reset so it runs in the showing state.
    this.this$0.showingTrackInfo = true;
    this.this$0.resetTrackInfoViews();
    this.this$0.showDialog(2);
  }
}
