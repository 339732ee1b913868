/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast with category DEFAULT. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the isX helpers. A successful LOAD or EXPAND stores the playlist in a static field, and later
 * EXPAND and SAVE intents act on that stored playlist. CANCEL is caught in onStartCommand, which
 * runs on the main thread while the worker is busy, and marks the in-flight file or expander as
 * cancelled.
 */
package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio206380_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000; LOAD uses it as the maximum file age when the intent gives none.
	 */
	private static final long MILLISECS_ONE_DAY = 86400000L;

	public Audio206380_PlaylistManager() {
		super("Audio206380_PlaylistManager");
	}
	
	/**
	 * Holds the playlist from the last successful LOAD or EXPAND; being static, it outlives a
	 * service instance as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns null on a stale, missing, unreadable, cancelled or failed file. Example: maxDataAge
	 * 86400000 with a file modified 25 hours ago gives dataAge 90000000, so the status becomes
	 * STALE. A negative age, meaning a future timestamp, is also stale, and maxDataAge <= 0 turns
	 * the age check off. On cancel or failure the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxDataAge) {
		Playlist pl = null;
		// Stored in the field so that onStartCommand and onDestroy can mark this load cancelled.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the data
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long dataAge = now - playlistFile.lastModified;
					if (maxDataAge > 0 && (dataAge < 0 || dataAge > maxDataAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * A null or empty filename, a null playlist or an IOException ends in ERROR_SAVING plus an
	 * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(pl);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a poller that reads after this call sees the new value;
	 * that is acceptable because it runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences mainPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (mainPrefs != null) {
			SharedPreferences.Editor prefsEditor = mainPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name goes in the extras, so a receiver can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper con) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = con.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper con) {
		return (readStatus(con) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper con) {
		PlaylistStatus playlistStatus = readStatus(con);
		return (playlistStatus == PlaylistStatus.LOADING || 
			playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper con) {
		PlaylistStatus playlistStatus = readStatus(con);
		return (playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running; only a pending or running load, and then a pending
		// or running expand, is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before reading extras, so pollers see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxDataAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxDataAge);
					// Cancellation is checked first, so a load that finished after a CANCEL is
					// still reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(pl);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// The status extra, for example STALE or NOT_FOUND, tells the receiver why
						// no playlist was loaded.
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist that an earlier LOAD or EXPAND stored.
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					String plId = pl.id;
					// Each of the four IDs must name a string-array resource; a missing extra
					// gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist newPl = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL can reach the running expansion.
							// Metadata is copied onto the expander before expand so the built
							// playlist keeps it.
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.createdAt = pl.createdAt;
								playlistExpander.sourceUrl = pl.sourceUrl;
								playlistExpander.updatedAt = pl.updatedAt;
								playlistExpander.description = pl.description;
								newPl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// When cancelled was already true, the branch at 231 has already reported, so
					// the final else-if skips a second error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (newPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPl);
							i.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so the status goes on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPl, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no stored playlist, savePlaylist sets ERROR_SAVING.
				Playlist pl = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled. stopSelf leads to onDestroy, which cancels anything
	 * still pending. The CANCEL intent itself is then passed on and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
