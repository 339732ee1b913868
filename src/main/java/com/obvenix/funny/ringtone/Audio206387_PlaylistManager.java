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
 * A service (run in its own worker thread) to load, expand and save playlists. Running loads and
 * expansions can be cancelled with the cancel action, which is handled in onStartCommand().
 */
public class Audio206387_PlaylistManager extends IntentService
{
	/**
	 * Status is shared through SharedPreferences so callers in other components can read it
	 * without binding to the service.
	 */
	private static final String PREFS_KEY = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.ERROR";

	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * given the context of the caller, read the state (and map it back to the Enum constant).
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREFS_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so it survives the service instance and is shared with callers; written on the
	 * worker thread without synchronization.
	 */
	private static Playlist currentPlaylist;

	/**
	 * given the context of the caller, is the 'manager' currently expanding?
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus state = readStatus(context);

		return (state == PlaylistStatus.EXPANDING);
	}

	/**
	 * given the context of the caller, is the 'manager' currently busy loading or expanding
	 * ('not available')
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus state = readStatus(context);

		return ((state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING));
	}

	/**
	 * given the context of the caller, is the 'manager' currently busy saving or expanding?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus state = readStatus(context);
		return ((state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return the playlist currently loaded by the manager
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * set the playlist currently loaded by the manager
	 * @param newPlaylist the playlist to hold
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistFile fileStore;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the persisted status; broadcasts read this copy, so setStatus must run before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio206387_PlaylistManager()
	{
		super("Audio206387_PlaylistManager");
	}

	/**
	 * attempt to retrieve stored data of a playlist.
	 * 
	 * @param filename
	 *            the name of the file to load the playlist data from
	 * @param maxMillis
	 *            maximum age in milliseconds before the file is considered stale
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylistFile(String filename, long maxMillis)
	{
		Playlist loadedPlaylist = null;
		// Assigned to the field before loading so a cancel request from onStartCommand can reach
		// this store.
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				// load the file
				fileStore.load(this, filename);

				// cancelled or failed
				if ((fileStore.isCancelled()) || (fileStore.hasFailed()))
				{
					loadedPlaylist = null;
				}
				else
				{
					// a file older than maxMillis is stale and is not read
					long age = now - fileStore.lastModified;
					// A maxMillis of zero or less disables the age check. A negative age (modified
					// time in the future) also counts as stale. Example: maxMillis 86400000 and
					// age 90000000 gives STALE.
					if ((maxMillis > 0) && ((age < 0) || (age > maxMillis)))
					{
						// A stale file leaves the result null, so the caller sends NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled on destroy, so a file being written is not cut short;
		// loads and expansions are.
		if ((status != PlaylistStatus.SAVING) && (fileStore != null)
				&& (fileStore.isPending() || fileStore.isRunning()))
		{
			fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * this method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist loadedPlaylist = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylistFile(filename, maxAge);
					// cancelled while loading
					if ((cancelled)
							|| ((fileStore != null) && fileStore.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Normal, expected case
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set the playlist before broadcasting, so receivers can read it
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(
									PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					// not found, stale or failed
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING as set inside
						// loadPlaylistFile.
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// the expanded playlist replaces the current one; its id is kept for error broadcasts
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String oldPlaylistId = null;
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					oldPlaylistId = oldPlaylist.id;

					final int filesResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(
							PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// filename may be null
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources = null;

					// cancelled before expanding started
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// oldPlaylist is non-null here, so its id is safe to read.
						broadcastError(null, oldPlaylist.id);
					}
					else if ((oldPlaylist != null) && ((resources = getResources()) != null))
					{
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null)
						{
							// A resource id of 0 (the default for a missing extra) makes
							// getStringArray throw Resources.NotFoundException.
							String[] fileValues = resources.getStringArray(filesResId);
							String[] titleValues = resources.getStringArray(titlesResId);
							String[] descriptionValues = resources
									.getStringArray(descriptionsResId);
							String[] trackTypeValues = resources
									.getStringArray(typesResId);

							expander.createdAt = oldPlaylist.createdAt;

							// copy the playlist's settings to the expander
							expander.sortOrder = oldPlaylist.sortOrder;
							expander.name = oldPlaylist.name;
							expander.mode = oldPlaylist.mode;
							// build the playlist using those
							newPlaylist = expander.expand(fileValues, titleValues,
									descriptionValues, trackTypeValues).build();
						}
					}

					// The expander field persists across intents, so an expander cancelled in an
					// earlier request also triggers this branch.
					if ((expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set the playlist before broadcasting, so receivers can read it
							currentPlaylist = newPlaylist;

							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers may see the
						// new playlist before it is on disk.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
				// A null currentPlaylist or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
			{
				// do nothing. The signaling of cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * handles a cancel request at once, before it reaches the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so cancel takes effect while the worker thread is still busy
		// with an earlier intent.
		if ((intent != null) && (PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())))
		{
			// The flag is never reset, so once set it also affects later intents handled by this
			// instance.
			cancelled = true;

			if (fileStore != null)
			{
				fileStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still enters the queue; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * save the provided playlist to disk with the given filename
	 * @param newPlaylist a playlist instance to save
	 * @param filename the filename with which is should be saved
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) 
	{
		if ((newPlaylist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistFile(newPlaylist);
			if (fileStore == null)
			{
				return;
			}
			else
			{
				try
				{
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached on null playlist, null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * update the state of the playlist manager in common persistent state (via SharedPreferences)
	 * and in this object
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously so another component reading status straight after
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * issue a broadcast indicating failure of the last requested operation, including the most recent operation's status
	 * @param filename the name of the file (if any)
	 * @param playlistId the id of the playlist on which the operation executed (if any)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
