/*
 * Receives the track details for one audio item and copies them, together with the item's own
 * title and description, into the owning activity's track info fields. It then shows dialog 2; a
 * null result leaves artist, album and year as empty strings.
 */
package com.obvenix.funny.ringtone;

final class Audio206392_TrackDetailsListener implements TrackDetailsListener
{
  final Audio206392 owner;
  final AudioItem item;

  Audio206392_TrackDetailsListener(Audio206392 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    // Dialog 3 is removed and the refresh animation stopped first, whether or not details arrived.
    this.owner.removeDialog(3);
    this.owner.stopRefreshAnimation();
    this.owner.trackInfoTitle = this.item.title;
    if (details != null)
    {
      this.owner.trackInfoArtist = details.artist;
      this.owner.trackInfoAlbum = details.album;
      this.owner.trackInfoYear = details.year;
    }
    else
    {
      // Empty strings rather than null, so the dialog gets a value for every field when
      // no details are returned.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.clearPendingTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.resetTrackInfoScroll();
    // Every field is set before showDialog, so the dialog opens with this item's values.
    this.owner.showDialog(2);
  }
}
