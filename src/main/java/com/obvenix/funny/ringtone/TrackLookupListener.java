/*
 * A lookup listener that passes a successful result to showTrackInfo. For HTTP-status or
 * unparseable errors it stores the message in lastBadHtml and ignores other error codes.
 */
package com.obvenix.funny.ringtone;

final class TrackLookupListener implements MetadataFetchTask.LookupListener {
	final Audio206381 audio;
	final AudioItem item;
	
	TrackLookupListener(Audio206381 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLookupResult(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupError(String errorMessage, int errorCode) {
		switch (errorCode) {
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_UNPARSEABLE:
			audio.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}
}
