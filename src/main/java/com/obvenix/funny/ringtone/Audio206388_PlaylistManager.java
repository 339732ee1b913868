/*
 * Runs playlist load, expand and save jobs for the ringtone app on an IntentService worker thread,
 * one queued intent at a time, picked by the intent's action string. Results are published three
 * ways: the static currentPlaylist that other components read, a status enum written to private
 * SharedPreferences at each step so static queries can check progress, and broadcasts for loaded,
 * not loaded, expanded, saved or error. A CANCEL intent is caught in onStartCommand on the main
 * thread, which flags the running job and marks its store or expander through volatile fields that
 * the worker checks. EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist.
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
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in a background thread.
 * 
 */

public class Audio206388_PlaylistManager extends IntentService {
	//---- FIELDS -------------------------------------------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Store of the current load or save, kept in a field so onStartCommand and onDestroy can mark
	 * it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile store;
	/**
	 * Expander of the current EXPAND job, reachable for cancellation in the same way; it is not
	 * cleared afterwards, so it still refers to the last expander after its job ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset by this instance, so it stays true for every
	 * later job this service instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance; replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	//=========================================================================
	// CONSTRUCTORS
	//=========================================================================
	
	public Audio206388_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super("Audio206388_PlaylistManager");
	} // Audio206388_PlaylistManager()
	
	
	//-------------------------------------------------------------------------
	// getCurrentPlaylist()
	//-------------------------------------------------------------------------
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist(){
		// Null until a load, an expand or setCurrentPlaylist has set it.
		return currentPlaylist;
	}


	//-------------------------------------------------------------------------
	// loadPlaylist()
	//-------------------------------------------------------------------------
	/**
	 * Load the file, create a Playlist from it, update its status, and return it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMILLISECS) {
		// Stays null unless the file loads and is young enough, so every other outcome is reported
		// through the status alone.
		Playlist playlist = null;
		
		store = new Playlist.PlaylistFile();
		if( store != null ) {
			try {
				// The time is taken before the read, so a slow load does not add to the file's
				// age.
				final long nowMILLISECS = System.currentTimeMillis();
				
				store.load(this, filename);
				// When the store was cancelled or failed without throwing, no status is set here
				// and it stays LOADING, as the LOAD action left it.
				if( ! store.isCancelled() && ! store.hasFailed() ) {
					final long ageMILLISECS = nowMILLISECS - store.lastModified;
					// A maximum age of zero or less turns the check off; otherwise the age must
					// fall between zero and the limit, so a file dated in the future counts as
					// stale. With the default limit of 86,400,000 ms, a file saved two hours ago
					// has age 7,200,000 and loads as FRESH, while one saved 25 hours ago
					// (90,000,000) is STALE and returns null.
					if( maxAgeMILLISECS <= 0L || ageMILLISECS >= 0L && ageMILLISECS <= maxAgeMILLISECS ) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException ex ) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	} // loadPlaylist(String, long)
	
	
	//-------------------------------------------------------------------------
	// readStatus()
	//-------------------------------------------------------------------------
	/**
	 * Reads the stored playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preference file and key as setStatus, so these static queries see the worker's
		// progress from any context without a reference to the service.
		final SharedPreferences prefs = context.getSharedPreferences("com.obvenix.funny.ringtone.Audio206388.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains("STATUS") ) {
			// The stored text is the enum name written by setStatus, turned back into the constant
			// with valueOf.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	//-------------------------------------------------------------------------
	// setCurrentPlaylist()
	//-------------------------------------------------------------------------
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		// Lets other components seed the playlist that EXPAND and SAVE work on.
		currentPlaylist = playlist;
	}
	
	
	//-------------------------------------------------------------------------
	// savePlaylist()
	//-------------------------------------------------------------------------
	/**
	 * Create a PlaylistFile from the specified Playlist and write it out, updating
	 * the status along the way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// error path at the end.
		if( playlist != null && filename != null && ! "".equals(filename) ) {
			// While SAVING, onDestroy leaves the store alone, so the write is not cancelled
			// halfway.
			setStatus(PlaylistStatus.SAVING);
			
			store = new Playlist.PlaylistFile(playlist);
			if( store != null ) {
				try {
					store.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					// On success the filename goes out in a broadcast, and the early return keeps
					// the error path below from running.
					Intent broadcast = new Intent();
					broadcast.setAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch( IOException ex ) {
					ex.printStackTrace();
				}
			}
		}
		// Reached on invalid input or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	//-------------------------------------------------------------------------
	// setStatus()
	//-------------------------------------------------------------------------
	/**
	 *	Set the current status to the specified status value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, so broadcastError and onDestroy see the new value.
		status = newStatus;
		
		final SharedPreferences prefs = this.getSharedPreferences("com.obvenix.funny.ringtone.Audio206388.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	} // setStatus()


	//-------------------------------------------------------------------------
	// broadcastError()
	//-------------------------------------------------------------------------
	/**
	 * Notify others about an error or exception relating to either the file
	 * specified by $filename, or the playlist specified by $playlistId (or both,
	 * if both are supplied).
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last value from setStatus, so callers set the error status before calling
		// this.
		broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlistId != null ) {
			broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	
	//-------------------------------------------------------------------------
	// isExpanding()
	//-------------------------------------------------------------------------
	/**
	 * Queries if playlist is being expanded.
	 * 
	 * @param context used for retrieving shared preferences
	 * @return true if playlist is expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	//-------------------------------------------------------------------------
	// isLoadingOrExpanding()
	//-------------------------------------------------------------------------
	/**
	 * Queries if playlist is being loaded or expanded.
	 * 
	 * @param context	used for reading back preferences
	 * @return true if playlist is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	//-------------------------------------------------------------------------
	// isSavingOrExpanding()
	//-------------------------------------------------------------------------
	/**
	 * Queries if playlist is being saved or expanded.
	 * 
	 * @param context	used for reading back preferences
	 * @return true if playlist is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	//=========================================================================
	// OVERRIDDEN INSTANCE METHODS
	//=========================================================================
	
	//-------------------------------------------------------------------------
	// onCreate()
	//-------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
	} // onCreate()
	
	
	//-------------------------------------------------------------------------
	// onDestroy()
	//-------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		if( status != PlaylistStatus.SAVING ) {
			if( store != null && ( store.isPending() || store.isRunning() ) ) {
				/* NOTE: Do not cancel the store's IO if we are in the middle of a save operation. */
				store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	} // onDestroy()
	
	
	//-------------------------------------------------------------------------
	// onHandleIntent()
	//-------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( "com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.LOAD".equals(action) ) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
				// Without the extra the file may be at most one day old; zero or less turns the
				// age check off.
				final long maxAgeMILLISECS = intent.getLongExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if( filename != null && ! "".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAgeMILLISECS);
					// Cancellation is checked before the result, so a CANCEL that arrives during
					// the load wins even if a playlist was built.
					if( cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if( playlist != null ) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if( "com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the job keeps working on one playlist even if
				// setCurrentPlaylist replaces the static meanwhile.
				final Playlist playlist = currentPlaylist;
				if( playlist != null ) {
					final String playlistId = playlist.id;
					// The caller must supply all four array ids; a missing extra stays 0, which is
					// not a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME");
					final boolean saveFilesAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if( playlist != null ) {
						final Resources resources = this.getResources();
						if( resources != null ) {
							// The expander carries over id, name, description, author, category
							// and version, so only the tracks come from the resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if( expander != null ) {
								final String[]
								files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins, then a null result without the cancelled flag is
					// an error; a null result while the flag is set sends nothing more here.
					if( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if( expandedPlaylist == null && ! cancelled ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						if( expandedPlaylist != null ) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Swapped before the broadcast so receivers reading getCurrentPlaylist
							// get the expanded playlist for the id sent.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if( saveFilesAfterExpanding ) {
							// The save runs on the same worker thread before the next intent, and
							// its own status and broadcast follow EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if( "com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				savePlaylist(Audio206388_PlaylistManager.currentPlaylist, intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME"));
			} else if( "com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.CANCEL".equals(action) ) {
				// cancelling is handled in onStartCommand()
			}
		}
	} // onHandleIntent()


	//-------------------------------------------------------------------------
	// onStartCommand()
	//-------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier job.
			if( "com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelled = true;
				if( store != null ) {
					store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				// onDestroy then repeats the cancellation for anything still pending or running.
				stopSelf();
			}
		}
	    // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	} // onStartCommand()
	
	
} // Audio206388_PlaylistManager
