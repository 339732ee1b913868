/*
 * An IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. Each step records a PlaylistStatus under the key STATUS in a private SharedPreferences
 * file, so the static getStatus and isX helpers can read progress from any ContextWrapper, and
 * each outcome is sent as a broadcast Intent with CATEGORY_DEFAULT. Loading stores its result in a
 * static field. Expanding reads that field and replaces it, and saving writes it out, so a load or
 * setLoadedPlaylist must come before expand or save. A CANCEL request is seen in onStartCommand
 * and sets volatile flags that the worker checks after each step.
 */
package com.obvenix.funny.ringtone;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio206383_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent PlaylistFile so that onStartCommand and onDestroy can mark a running
	 * read or write as cancelled.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and can be read through
	 * getLoadedPlaylist; it is not synchronized.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio206383_PlaylistManager()
	{	super("Audio206383_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/**
	 * Returns null for a cancelled, failed, stale or missing file or on an IOException. Stale,
	 * missing and IOException each set their own status, while cancelled or failed reads leave it
	 * at LOADING. Example: with maxAge 86400000 and a file changed two days ago, age is 172800000,
	 * so the status becomes STALE. A negative age, where the file time is ahead of the clock, also
	 * counts as stale, and a maxAge of 0 or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{	Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null)
		{	try
			{	long now = System.currentTimeMillis();
				store.load(this, filename);
				// The playlist is read only when the read was neither cancelled nor failed.
				if (!store.isCancelled() && !store.hasFailed())
				{	long age = now - store.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.toPlaylist(this);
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
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name must match the one in setStatus. valueOf throws IllegalArgumentException
		// if the stored text is not a PlaylistStatus constant.
		SharedPreferences settings = ctx.getSharedPreferences("com.obvenix.funny.ringtone.Audio206383.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{	String sName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sName);
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. A successful save
	 * returns early so it never reaches the error broadcast at the end, and an IOException falls
	 * through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{	if (playlist != null && filename != null && !"".equals(filename))
		{	setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFile(playlist);
			if (store != null)
			{	try
				{	store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedStatus = new Intent();
					savedStatus.setAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedStatus.addCategory(Intent.CATEGORY_DEFAULT);
					savedStatus.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedStatus);
										
					return;
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is updated first, and commit writes synchronously, so the stored status is current
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus value)
	{	status = value;
		SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.Audio206383.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{	SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{	ed.putString("STATUS", value.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String extraPlaylistId)
	{	Intent error = new Intent();
		error.setAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
		}
		if (extraPlaylistId != null) {
			error.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", extraPlaylistId);
		}
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{	super.onCreate();
	}
	
	/**
	 * A save in progress is left to finish; only a pending or running load is marked cancelled.
	 */
	@Override
	public void onDestroy()
	{	if (status != PlaylistStatus.SAVING
				&& store != null && (store.isPending() || store.isRunning()))
		{	store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{	expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{	if (intent != null)
		{	final String action = intent.getAction();
			if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.LOAD".equals(action))
			{	setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = intent.getLongExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{	Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled ||
							(store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the store failed.
						Intent loadedStatus = new Intent();
						loadedStatus.setAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadedStatus.addCategory(Intent.CATEGORY_DEFAULT);
						loadedStatus.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", status.name());
						loadedStatus.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedStatus);
					} else if (playlist != null) {
						Intent loadedStatus = new Intent();
						loadedStatus.setAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedStatus.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending so receivers of the broadcast can read it
						// through getLoadedPlaylist.
						loadedPlaylist = playlist;
						loadedStatus.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedStatus);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{	Playlist expanded = null;
					// Each resource id defaults to 0; Resources.getStringArray throws
					// NotFoundException for an id that does not exist.
					final int filesId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename other than empty. A null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled)
					{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					} else {
						if (playlist != null)
						{	Resources resources = getResources();
							if (resources != null)
							{	expander = new Playlist.PlaylistExpander(playlist.id, playlist.sourceUrl);
								if (expander != null)
								{	String[] fileNames = resources.getStringArray(filesId);
									String[] trackNames = resources.getStringArray(titlesId);
									String[] trackDescriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									expander.name = playlist.name;
									expander.version = playlist.version;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expanded = expander.expand(fileNames, trackNames, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation of the expander takes priority over any expanded result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent expandedStatus = new Intent();
							expandedStatus.setAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedStatus.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a later SAVE request writes the expanded version.
							loadedPlaylist = expanded;
							expandedStatus.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedStatus);
						}
						if (save) {
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is held statically, which may be null and then yields
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread even while the worker is busy, which is why cancellation is handled
	 * here. The CANCEL intent is still passed to super and queued, where onHandleIntent ignores
	 * it. stopSelf ends the service, and onDestroy then cancels any pending work.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{	if (intent != null && "com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{	cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
}
