/*
 * Background service that loads, expands and saves the shared current playlist, one request at a
 * time on its worker thread, and reports each outcome through broadcasts. onHandleIntent
 * dispatches on the action: loading and saving go through a PlaylistFile, and expansion goes
 * through a PlaylistExpander fed from four string-array resources. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is... helpers. Cancel requests are acted on in
 * onStartCommand before they are queued, so they can flag the loader or expander of a request that
 * is still running.
 */
package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio206389_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.ERROR";

	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile. It holds whichever PlaylistFile the latest load or save created.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Process-wide playlist shared with the rest of the app. A successful load or expansion
	 * replaces it, and ACTION_EXPAND and ACTION_SAVE work on whatever it holds when they are
	 * handled.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Mirrors the last value passed to setStatus. broadcastError reports this value, so setStatus
	 * has to run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand. The load and expand branches check it so
	 * they report cancellation instead of a result.
	 */
	private volatile boolean cancelled;

	public Audio206389_PlaylistManager() {
		super("Audio206389_PlaylistManager");
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status rather than the field, so any component with a
	 * context can use them without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when the preferences hold no STATUS key; otherwise the stored name is turned
	 * back into its enum constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.obvenix.funny.ringtone.Audio206389.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the parsed playlist only when the file loads without cancellation or failure and is
	 * recent enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND
	 * or ERROR_LOADING, or still LOADING when the loader was cancelled or reported failure.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistFile();
		if (null != loader) {
			try {
				// now is taken before the load, so the age counts from when the request started
				// rather than from after the read.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.lastModified;
					// A max age of zero or less turns the check off. Example: with maxAgeMillis
					// 86400000, a file modified 90000000 ms earlier gives STALE. A negative age,
					// from a modification time later than now, also gives STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if ((pl != null) && (filename != null) && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(pl);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error path below, which is reached both by rejected
				// arguments and by the caught exception.
				return;
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the calling thread, so readStatus sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(
				"com.obvenix.funny.ringtone.Audio206389.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers have to allow
	 * for either one being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader that is still pending or running is marked cancelled unless the status field says
	 * SAVING, so a write already under way is left to finish. An active expander is cancelled in
	 * every case.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist pl = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// An absent or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && ("".equals(filename) == false)) {
					pl = loadPlaylist(filename, maxAgeMillis);
					// If the cancel flag is set, or the loader or expander is cancelled, the
					// outcome becomes CANCELLED_LOADING with an error broadcast, even when a
					// playlist was loaded.
					if (!cancelled
							&& ((loader == null) || (!loader.isCancelled()))
							&& ((expander == null) || (!expander.isCancelled()))) {
						if (pl != null) {
							if (pl != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = pl;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(localIntent);
							}
						}
						else {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status extra lets receivers tell STALE apart from NOT_FOUND
								// or ERROR_LOADING.
								localIntent.putExtra(EXTRA_STATUS, status.name());
								localIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(localIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist. Its id and name go into the
				// expander's constructor, and its author, website, description and artwork are
				// copied onto it below.
				final Playlist currPl = currentPlaylist;
				if (currPl != null) {
					final String playlistId = currPl.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces this off. With a null filename the extra
					// decides, and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPl.id);
					}
					else if (currPl != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currPl.id, currPl.name);
							if (expander != null) {
								// Each extra names a string-array resource, and the four arrays
								// are passed to expand together.
								final String[] filesArray = res
										.getStringArray(filesResID);
								final String[] titlesArray = res
										.getStringArray(titlesResID);
								final String[] descriptionsArray = res
										.getStringArray(descriptionsResID);
								final String[] trackTypesArray = res
										.getStringArray(trackTypesResID);
								expander.author = currPl.author;
								expander.website = currPl.website;
								expander.description = currPl.description;
								expander.artwork = currPl.artwork;
								pl = expander.expand(filesArray, titlesArray,
										descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancelled expander takes precedence over a result, so a playlist built
					// just before cancellation is discarded and the current playlist stays as it
					// was.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							sendBroadcast(localIntent);
						}
						// The save reuses the newly expanded playlist, so PLAYLIST_SAVED follows
						// PLAYLIST_EXPANDED for the same request.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again once its arguments pass. When they fail, it goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancellation has to act here, on the main thread before the intent is queued, because
		// onHandleIntent runs only after the current request finishes. The cancel intent still
		// reaches onHandleIntent, where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf requests shutdown. onDestroy then repeats the cancellation for any loader
			// or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
