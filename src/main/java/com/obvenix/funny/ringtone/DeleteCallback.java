package com.obvenix.funny.ringtone;

/**
 * Result of a DeleteTask, on the main thread.
 */
public interface DeleteCallback {
    /**
     * success is false both when the file was missing and when it could not be deleted.
     */
    void onResult(boolean success);
}
