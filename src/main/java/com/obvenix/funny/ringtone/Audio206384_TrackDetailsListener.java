/*
 * Fills the owning screen's track-info fields when track details arrive, then shows its dialog 2
 * after removing dialog 3 and stopping the refresh animation. Title and description always come
 * from the item.
 */
package com.obvenix.funny.ringtone;

final class Audio206384_TrackDetailsListener
  implements TrackDetailsListener
{
  final Audio206384 owner;
  final AudioItem item;
  
  Audio206384_TrackDetailsListener(Audio206384 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.owner.removeDialog(3);
    this.owner.stopRefreshAnimation();
    this.owner.trackInfoTitle = this.item.title;
    // A null details object still opens the dialog, with artist, album and year set to empty
    // strings.
    if (details != null)
    {
      this.owner.trackInfoArtist = details.artist;
      this.owner.trackInfoAlbum = details.album;
      this.owner.trackInfoYear = details.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.clearPendingTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.resetTrackInfoScroll();
    this.owner.showDialog(2);
  }
}
