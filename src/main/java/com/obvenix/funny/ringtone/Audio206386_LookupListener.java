package com.obvenix.funny.ringtone;

final class Audio206386_LookupListener implements MetadataFetchTask.LookupListener {
	final Audio206386       activity;
	final AudioItem item;

	Audio206386_LookupListener(Audio206386 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onLookupResult(TrackMetadata lookupresult) {
		activity.showTrackInfo(item, lookupresult);
	}

	@Override
	public final void onLookupError(String html, int browser) {
		// Only codes -3 and -1 keep the returned html, for later inspection by the activity. All
		// other codes are ignored.
		switch (browser) {
		default:
			break;

		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
