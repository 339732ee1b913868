/*
 * Runnable that swaps the owner's dialog 3 for dialog 2, filled only from the playlist item: the
 * item's title and description become the track-info title and description, and the other fields
 * are blanked.
 */
package com.obvenix.funny.ringtone;

final class Audio206384_ShowTrackInfoTask
  implements Runnable
{
  final Audio206384 owner;
  final AudioItem item;
  
  Audio206384_ShowTrackInfoTask(Audio206384 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopRefreshAnimation();
    this.owner.resetTrackInfoScroll();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.clearPendingTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
