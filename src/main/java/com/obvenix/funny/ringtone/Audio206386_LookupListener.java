/*
 * Passes a metadata lookup's outcome for one AudioItem to the activity: a result shows the track
 * info, HTTP-status and unparseable errors store the returned html in lastBadHtml, and other error
 * codes are ignored.
 */
package com.obvenix.funny.ringtone;

final class Audio206386_LookupListener implements MetadataFetchTask.LookupListener {
	final Audio206386       activity;
	final AudioItem item;

	Audio206386_LookupListener(Audio206386 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupResult(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupError(String html, int code) {
		switch (code) {
		default:
			break;

		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_UNPARSEABLE:
			activity.lastBadHtml = html;
			break;
		}
	}
}
