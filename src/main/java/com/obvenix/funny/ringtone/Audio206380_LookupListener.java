package com.obvenix.funny.ringtone;

/**
 * Passes the metadata lookup for one fixed item back to its screen.
 */
final class Audio206380_LookupListener implements
		MetadataFetchTask.LookupListener {
	final Audio206380 outer;
	final AudioItem audioItem;

	/**
	 * The item is fixed here, so the result belongs to it even if the screen moves on to another
	 * item.
	 */
	Audio206380_LookupListener(final Audio206380 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLookupResult(final TrackMetadata trackMetadata) {
		this.outer.showTrackInfo(this.audioItem, trackMetadata);
	}

	@Override
	public final void onLookupError(final String error, final int status) {
		// An HTTP error status or an unparseable page keeps the error text in lastErrorHtml; all
		// other statuses are ignored.
		switch (status) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_UNPARSEABLE: {
			outer.lastErrorHtml = error;
			break;
		}
		default: {
			break;
		}
		}
	}

}
