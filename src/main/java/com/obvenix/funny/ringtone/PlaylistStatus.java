package com.obvenix.funny.ringtone;

/**
 * The step a playlist manager is at, kept under its name in the manager's preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Renaming a value changes what is stored and sent.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
