package com.obvenix.funny.ringtone;

final class Audio206380_LookupListener implements
		MetadataFetchTask.LookupListener {
	final Audio206380 outer;
	final AudioItem audioItem;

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
		// Statuses -3 and -1 keep the error text in lastErrorHtml; all other statuses are ignored.
		switch (status) {
		case -3:
		case -1: {
			outer.lastErrorHtml = error;
			break;
		}
		default: {
			break;
		}
		}
	}

}
