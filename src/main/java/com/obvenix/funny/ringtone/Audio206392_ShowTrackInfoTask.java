package com.obvenix.funny.ringtone;

/**
 * The fallback when no track details exist: it shows the info dialog with the title and
 * description only.
 */
final class Audio206392_ShowTrackInfoTask implements Runnable
{
  final Audio206392 owner;
  final AudioItem item;

  Audio206392_ShowTrackInfoTask(Audio206392 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The refresh animation is stopped here as well, the same as when details arrive.
    this.owner.stopRefreshAnimation();
    // The scroll is reset here before the fields are set, unlike the details listener, which resets
    // it just before showing the dialog.
    this.owner.resetTrackInfoScroll();
    this.owner.trackInfoTitle = this.item.title;
    // Empty strings, not null, so no field keeps the previous track's value.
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
