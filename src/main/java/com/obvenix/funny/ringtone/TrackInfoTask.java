package com.obvenix.funny.ringtone;

import android.os.AsyncTask;

/**
 * The common type of the tasks that look up a track's info off the UI thread; a screen keeps the
 * running one so it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
