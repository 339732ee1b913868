package com.obvenix.funny.ringtone;

final class Audio206383ShowDetailsRunnable implements Runnable {

	final AudioItem item;
	final Audio206383 owner;

	Audio206383ShowDetailsRunnable(final Audio206383 owner,
			final AudioItem audioItem )
	{
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same dialog sequence as the details listener, but without looked-up details;
		// resetTrackInfoScroll runs before the fields are filled.
		owner.removeDialog( 3 );
		owner.hideRefreshAction();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.clearPendingTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
