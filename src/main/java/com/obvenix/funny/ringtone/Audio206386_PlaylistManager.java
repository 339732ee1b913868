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
 * An IntentService which loads a playlist from local storage and expands it
 * using playlist entries from a resource file. The operation to perform can be
 * specified using the action field of the intent used to start the IntentService.
 * Supported operations are as follows:
 * <p>
 * <b>LOAD</b><br>
 * Loads a playlist from local storage into the current playlist. If the playlist
 * was loaded successfully, a broadcast of type PlaylistManager.broadcast.PLAYLIST_LOADED
 * is sent, otherwise a broadcast of type PlaylistManager.broadcast.PLAYLIST_NOT_LOADED is sent.
 * The following intent extras are required:<br>
 * <b>FILENAME</b>: The filename of the file to load<br>
 * <p>
 * <b>EXPAND</b><br>
 * Expands the and optionally saves the current playlist, filling in the playlist
 * entries from the given resource arrays. Before use, the current playlist must already
 * have been loaded. If the playlist was expanded successfully, a broadcast of type
 * PlaylistManager.broadcast.PLAYLIST_EXPANDED is sent, otherwise a broadcast of
 * type PlaylistManager.broadcast.ERROR is sent. The following intent extras are required:<br>
 * <b>FILES_RES_ID</b>: The resource ID for the resource containing the file references<br>
 * <b>TITLES_RES_ID</b>: The resource ID for the resource containing the file titles<br>
 * <b>DESCRIPTIONS_RES_ID</b>: The resource ID for the resource containing the file descriptions<br>
 * <b>TRACK_TYPES_RES_ID</b>: The resource ID for the resource containing the track type information
 * <p>
 * The following intent extras are optional:<br>
 * <b>SAVE_AFTER_EXPANDING</b>: If set to true, the current playlist will be saved to the
 * filename given in the intent extra FILENAME. In this case, a broadcast of type
 * PlaylistManager.broadcast.PLAYLIST_EXPANDED is sent on successful expansion and a
 * broadcast of type PlaylistManager.broadcast.PLAYLIST_SAVED is further sent on successful
 * saving, otherwise a broadcast of type PlaylistManager.broadcast.ERROR is sent.
 * Note: SAVE_AFTER_EXPANDING is ignored if the intent extra FILENAME is empty.<br>
 * <p>
 * <b>SAVE</b><br>
 * Saves the current playlist to local storage using the filename specified in the intent
 * extra FILENAME, Before use, the current playlist must already have been loaded. If the
 * current playlist was saved successfully, a broadcast of type PlaylistManager.broadcast.PLAYLIST_SAVED
 * is sent, otherwise a broadcast of type PlaylistManager.broadcast.ERROR is sent.<br>
 * <b>Note</b>: After a playlist has been saved, the current playlist is NOT automatically cleared and
 * PlaylistManager still has loaded the saved playlist.<br>
 * <p>
 * <b>CANCEL</b><br>
 * Cancels the playlist load or expand operation currently in progress. No broadcast is sent
 * on completion of this operation.
 *
 */
public class Audio206386_PlaylistManager extends IntentService {
	
	// The current playlist loaded by the PlaylistManager IntentService.
	private static Playlist currentPlaylist;
	
	// The PlaylistFile object used by this IntentService.
	private volatile Playlist.PlaylistFile playlistStore;
	
	// The PlaylistExpander object used by this IntentService.
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// The current status of the service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// A flag to indicate whether the current operation has been cancelled.
	private volatile boolean cancelled;
	
	/**
	 * The default constructor for the PlaylistManager IntentService.
	 */
	public Audio206386_PlaylistManager() {
		// The name passed here only labels the worker thread that runs onHandleIntent; requests
		// are handled one at a time on that thread, in arrival order.
		super("Audio206386_PlaylistManager");
	}
	
	/**
	 * Returns the current playlist loaded by the PlaylistManager IntentService or null
	 * if there is no playlist loaded.
	 * @return The current playlist loaded by the PlaylistManager IntentService.
	 */
	static Playlist getCurrentPlaylist() {
		// This field is static, so the value outlives any one service instance and is shared with
		// callers on the UI thread.
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist with the specified filename from local storage; if successful,
	 * returns a Playlist object for the loaded playlist data, otherwise null.
	 * @param filename The playlist filename.
	 * @param maxAge The maximum allowed age for the playlist. If the playlist is
	 * older, it is flagged as stale and not loaded; if 0 or less, no age check is performed.
	 * @return The playlist with the specified filename (if successful), otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		
		// A new PlaylistFile is made for every load and stored in the field, so that a CANCEL
		// arriving through onStartCommand can flag this exact object.
		playlistStore = new Playlist.PlaylistFile();
		if(playlistStore != null) {
			try {
				// The time is read before the load starts, so a slow read does not make the
				// playlist look older than it is.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// The age is measured from the timestamp held in the stored file. A negative
					// age, as when the timestamp lies in the future, fails the check and marks the
					// playlist STALE.
					long age = now-playlistStore.lastModified;
					// Example: with a maxAge of 86400000 (one day), a file written 90000000 ms ago
					// is STALE. With a maxAge of 0, any file is accepted.
					if(maxAge<=0 || (age>=0 && age<=maxAge)) {
						pl = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Returns the current status of the PlaylistManager IntentService.
	 * @param context The application context in which the PlaylistManager IntentService is running.
	 * @return The current status of the PlaylistManager IntentService.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The status is read from shared preferences rather than from the instance field, so it
		// can be queried without a reference to the running service.
		SharedPreferences prefs = context.getSharedPreferences("com.obvenix.funny.ringtone.Audio206386.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored string names no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Allows the current playlist for the PlaylistManager IntentService to be set
	 * explicitly via a call from the UI thread. Under normal usage, this should not
	 * be necessary because the PlaylistManager IntentService itself will set the
	 * playlist after it has been successfully loaded.
	 * @param pl The playlist which will be set as the current playlist for
	 * the PlaylistManager IntentService.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Saves the specified playlist to local storage.
	 * @param pl The playlist to save.
	 * @param filename The savefile.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if(pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The field is replaced so that CANCEL and onDestroy act on the save that is in
			// progress.
			playlistStore = new Playlist.PlaylistFile(pl);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedIntent);
					
					// The early return keeps a successful save from reaching the error broadcast
					// below.
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		// If we get to this point, then an error has occurred.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Only the filename is sent; no playlist ID is attached to save errors.
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the current status of this PlaylistManager IntentService to the specified value
	 * and stores the newly set status value in the IntentService's shared preferences so that
	 * it can be read by getStatus.
	 * @param status The status value to set.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.obvenix.funny.ringtone.Audio206386.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts information about the status of the PlaylistManager IntentService to notify
	 * clients that an error has occurred.
	 * @param filename The filename (if relevant), or null.
	 * @param playlistId The current playlist ID (if relevant) or null.
	 */
	private void broadcastError(String filename, String playlistId ) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast carries the current
		// status value.
		errorIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null)
			errorIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			errorIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns true if the PlaylistManager IntentService is currently expanding its playlist,
	 * otherwise false.
	 * @param context The application context in which the PlaylistManager IntentService is running.
	 * @return true if the PlaylistManager IntentService is currently expanding its playlist,
	 * otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager IntentService is currently loading or expanding the playlist,
	 * otherwise false.
	 * @param context The application context in which the PlaylistManager IntentService is running.
	 * @return true if the PlaylistManager IntentService is currently loading or expanding the playlist,
	 * otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the PlaylistManager IntentService is currently saving or expanding the playlist,
	 * otherwise false.
	 * @param context The application context in which the PlaylistManager IntentService is running.
	 * @return true if the PlaylistManager IntentService is currently saving or expanding the playlist,
	 * otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Overrides the android.app.Service.onCreate() method.
	 */
	@Override public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Overrides the android.app.Service.onDestroy() method to clean up the PlaylistManager
	 * IntentService.
	 */
	@Override public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only load work is
		// cancelled here.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles the LOAD, EXPAND and SAVE actions.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		
		// Ensure the PlaylistManager IntentService was called with a non-null intent.
		if(intent != null) {
			// Parse the requested action to determine which operation to perform.
			String action = intent.getAction();
			
			// LOAD
			if("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.action.LOAD".equals(action)) {
				
				// Set the PlaylistManager IntentService status to LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				// Retrieve the filename of the playlist file to load.
				String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
				// When the caller gives no age limit, the default is 86400000 ms, which is one
				// day.
				long maxAge = intent.getLongExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// Load the specified playlist.
				if(filename != null && !"".equals(filename)) {
					// When loading fails, pl is null, and status has been set to STALE, NOT_FOUND
					// or ERROR_LOADING. The NOT_LOADED broadcast passes that status on.
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// If the operation was cancelled, do not broadcast the intent.
					if(!cancelled && ((playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))) {
						// Send a broadcast to indicate that the playlist was loaded successfully.
						if(playlist != null) {
							if(playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only after a successful load
								// that was not cancelled.
								setCurrentPlaylist(playlist);
								playlistLoadedIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", this.status.name());
							playlistNotLoadedIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
					// If the operation was cancelled during loading, broadcast an error.
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				// If the filename field was not set, broadcast an error.
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// EXPAND
			else if("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.action.EXPAND".equals(action)) {
				// The filename is optional for EXPAND. It only matters when SAVE_AFTER_EXPANDING
				// is set.
				boolean saveAfterExpanding = false;
				
				// Set the PlaylistManager IntentService status to EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve the current playlist.
				Playlist playlist = getCurrentPlaylist();
				
				// Without a current playlist there is nothing to expand.
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The ID is kept before expansion, because playlist may later be set to null and
				// the error broadcasts still need the ID.
				String playlistId = playlist.id;
				
				// Retrieve the resource IDs of the files, titles, descriptions and track types.
				int filesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				// Retrieve the optional save filename parameter.
				String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, so saveAfterExpanding can be true with no
				// filename. savePlaylist then rejects it with ERROR_SAVING.
				if(!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Expand the specified playlist.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				}
				else if(playlist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The field is set before expand runs, so a CANCEL arriving through
						// onStartCommand can call cancel() on it while it works.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expanded playlist carries over rules, metadata, options and
							// properties from the playlist loaded earlier.
							playlistExpander.rules = playlist.rules;
							playlistExpander.metadata = playlist.metadata;
							playlistExpander.options = playlist.options;
							playlistExpander.properties = playlist.properties;
							
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
						
						// If an error occurred while expanding the playlist, abort.
						else
							playlist = null;
					}
					
					// If an error occurred while expanding the playlist, abort.
					else
						playlist = null;
				}
				
				// If the operation was cancelled, do not broadcast the intent.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					// A cancelled expansion is reported as an error broadcast, not as
					// PLAYLIST_EXPANDED.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				// Send a broadcast to indicate that the playlist was expanded successfully.
				else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if(playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers that call getCurrentPlaylist see the expanded version.
						setCurrentPlaylist(playlist);
						playlistExpandedIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(playlistExpandedIntent);
					}
					
					// Save the expanded playlist to storage if the SAVE_AFTER_EXPANDING
					// flag was set to true and the filename was not empty.
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				// If an error occurred, broadcast this to invoking clients.
				else if(!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// SAVE
			else if("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.action.SAVE".equals(action)) {
				// Set the PlaylistManager IntentService status to SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME"));
			}
			// CANCEL
			else if("com.obvenix.funny.ringtone.Audio206386.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled asynchronously in the onStartCommand override.
			}
		}
	}
	
	/**
	 * Overrides the android.app.Service.onStartCommand method to provide special
	 * handling for the CANCEL action.
	 * @param intent The intent passed in by the startService invocation.
	 * @param flags 0 or START_FLAG_REDELIVERY or START_FLAG_RETRY.
	 * @param startId A unique integer representing this specific request to start.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle a CANCEL action specially so that does not have to wait for the 
		// main thread of the IntentService to be free in order to be processed.
		if(intent != null && "com.obvenix.funny.ringtone.Audio206386.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs on the main thread, ahead of requests still waiting in the queue. The
			// cancelled flag is never reset on this instance.
			cancelled = true;
			
			// Abort any playlist load or save operation of the PlaylistFile.
			if(playlistStore != null)
				playlistStore.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			
			// Abort any playlist expand operation of the PlaylistExpander.
			if(playlistExpander != null)
				playlistExpander.cancel();
			
			// Stop the PlaylistManager IntentService.
			stopSelf();
		}
		// The CANCEL intent is still queued. onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
