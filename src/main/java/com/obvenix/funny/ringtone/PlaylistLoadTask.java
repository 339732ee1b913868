package com.obvenix.funny.ringtone;

/**
 * Handle of a playlist load that a screen runs itself; the screens load through their playlist
 * managers, so none is started.
 */
final class PlaylistLoadTask {
}
