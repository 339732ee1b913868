/*
 * Loads, expands and saves playlists on a background worker thread, and reports each outcome as a
 * broadcast intent. Every intent reaches onStartCommand first, which acts on a cancel at once and
 * then queues the intent; onHandleIntent later handles the queued load, expand and save actions
 * one at a time. The last loaded or expanded playlist is kept in a static field that all instances
 * share. Expand and save work on that cached playlist, so a load or setCurrentPlaylist has to
 * happen before them. Each status change is written to shared preferences so other components can
 * check progress through readStoredStatus and its helpers.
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

public class Audio206392_PlaylistManager extends IntentService {
	
	/**
	 * The action string picks the branch in onHandleIntent; ACTION_CANCEL takes effect in
	 * onStartCommand, before the intent is queued.
	 */
	static final String ACTION_LOAD="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR="com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME="com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS="com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID="com.obvenix.funny.ringtone.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS="com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource IDs of the string arrays read with getStringArray during expansion; a missing extra
	 * reads as 0.
	 */
	static final String EXTRA_FIELD_FILES_RESOURCE="com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_FIELD_TITLES_RESOURCE="com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_FIELD_DESCRIPTIONS_RESOURCE="com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FIELD_TRACK_TYPES_RESOURCE="com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING="com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_KEY_STATUS="STATUS";
	/**
	 * Used when a load intent has no age extra; loadPlaylist skips the staleness check when the
	 * age is zero or negative.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS=86400000L;	// one day

	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, so it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever file object the last load or save created, so cancel and onDestroy can reach
	 * it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the cached playlist outlives a single service instance within the same process.
	 */
	private static Playlist currentPlaylist;

	
	
	public Audio206392_PlaylistManager() {
		super("Audio206392_PlaylistManager");	
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	
	@Override
	public void onDestroy() {
		
		// A save that is pending or running is left to finish; only a pending or running load is
		// cancelled, by setting its state directly.
		if (status!=PlaylistStatus.SAVING	&&	loader!=null	&&	(loader.isPending()	||	loader.isRunning())) {
			loader.state=Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander!=null	&&	(expander.isPending()	||	expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
		
    @Override
	protected void onHandleIntent(Intent intent) {
		String action, filename, playlistReference;
		Playlist playlist;
		Intent broadcast;
		long maxFileAgeMillisecs;

		if (intent==null) {
			return;
		}
		action=intent.getAction();
		if (!ACTION_LOAD.equals(action)) {
			if (!ACTION_EXPAND.equals(action)) {
				if (!ACTION_SAVE.equals(action)) {
					if (ACTION_CANCEL.equals(action)) {
						// cancelling is handled in onStartCommand
					}
				} else {
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			} else {
				setStatus(PlaylistStatus.EXPANDING);
				playlistReference=null;
				playlist=currentPlaylist;
				if (playlist!=null) {
					playlistReference=playlist.id;
					int resId_files=intent.getIntExtra(EXTRA_FIELD_FILES_RESOURCE, 0);
					int resId_titles=intent.getIntExtra(EXTRA_FIELD_TITLES_RESOURCE, 0);
					int resId_descriptions=intent.getIntExtra(EXTRA_FIELD_DESCRIPTIONS_RESOURCE, 0);
					int resId_trackTypes=intent.getIntExtra(EXTRA_FIELD_TRACK_TYPES_RESOURCE, 0);
					filename=intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off save-after-expand; a null filename is passed on,
					// and savePlaylist then broadcasts ERROR_SAVING.
					boolean saveAfterExpanding="".equals(filename)?
													false
													:
													intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
					if (!cancelled) {
						if (playlist!=null) {
							Resources res=getResources();
							if (res!=null) {
								// Stored in the field rather than a local so a cancel that arrives
								// during expand can reach it.
								expander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander!=null) {
									String[] audioFiles=res.getStringArray(resId_files);
									String[] trackTitles=res.getStringArray(resId_titles);
									String[] trackDescriptions=res.getStringArray(resId_descriptions);
									String[] trackTypes=res.getStringArray(resId_trackTypes);
									// Copies the metadata so the expanded playlist keeps the
									// cached one's creation time, version, category and
									// description.
									expander.createdAt=playlist.createdAt;
									expander.version=playlist.version;
									expander.category=playlist.category;
									expander.description=playlist.description;
									playlist=expander.expand(audioFiles, trackTitles, trackDescriptions, trackTypes).build();
								} else {
									playlist=null;
								}
							} else {
								playlist=null;
							}
						} else {
							playlist=null;
						}				
					} else {
						// A cancel that arrived before expansion began skips the expand and
						// reports CANCELLED_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistReference);
						playlist=null;
					}
					// Checked again after expand, because a cancel can arrive while expand is
					// running.
					if (expander!=null	&&	expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistReference);
					} else {
						if (playlist!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist!=null) {
								broadcast=new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the cache, so a later ACTION_SAVE writes the expanded
								// playlist.
								currentPlaylist=playlist;	// cache it
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistReference);
						}
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistReference);
				}
			}
		} else {
			setStatus(PlaylistStatus.LOADING);
			filename=intent.getStringExtra(EXTRA_FILENAME);
			// With no age extra, a file older than one day is treated as stale.
			maxFileAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename==null	||	"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);	
			} else {
				
				playlist=loadPlaylist(filename, maxFileAgeMillisecs);	// may be null
				// The result is thrown away if any cancel flag is set, even when the load itself
				// succeeded.
				if (!cancelled	&&	(loader==null	||	!loader.isCancelled())	&&	(expander==null	||	!expander.isCancelled())) {
					if (playlist!=null) {
						if (playlist!=null) {
							broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=playlist;	// cache it
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Carries the status so receivers can tell STALE, NOT_FOUND and
						// ERROR_LOADING apart; if the loader failed without throwing, the status
						// is still LOADING.
						broadcast=new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
	}

    
    
   	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent!=null) {
			action=intent.getAction();
			// Handled here on the main thread because queued intents run one at a time, and a
			// cancel waiting behind a long load would only run after it finished. The intent is
			// still passed to super below, so it is queued too and later reaches the empty branch
			// in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				if (loader!=null) {
					loader.state=Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    

    
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
		Playlist playlist;
		long diff, timestamp;
		
		playlist=null;
		loader=new Playlist.PlaylistFile();
		if (loader!=null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// its age.
				timestamp=System.currentTimeMillis();	// compared with the stored file's timestamp; if expired, return null
				loader.load(this, filename);
				if (!loader.isCancelled()	&&	!loader.hasFailed()) {
					// Example: timestamp 1,000,000,000 and lastModified 999,000,000 give diff
					// 1,000,000, which is below 86,400,000, so the playlist is FRESH.
					diff=(timestamp-loader.lastModified);
					// A negative diff means lastModified is in the future, and such a file is also
					// treated as STALE.
					if (maxFileAgeMillisecs>0	&&	(diff<0	||	diff>maxFileAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist=loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}				
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass; a missing file becomes
				// NOT_FOUND instead of an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null	&&	filename!=null	&&	!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load, so from here on cancel and onDestroy see
			// this save.
			loader=new Playlist.PlaylistFile(playlist);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast=new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Includes the current status name so receivers can tell which phase failed or was
		// cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * Uses the saved status, not a live instance, so other components can call these checks when
	 * no service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status=readStoredStatus(ctx);
		return status==PlaylistStatus.LOADING	||	status==PlaylistStatus.EXPANDING;
	}
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status=readStoredStatus(ctx);
		return status==PlaylistStatus.SAVING	||	status==PlaylistStatus.EXPANDING;
	}
	
	
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status=readStoredStatus(ctx);
		return status==PlaylistStatus.EXPANDING;
	}
	
	
	
	static PlaylistStatus readStoredStatus(ContextWrapper ctx) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		// This preference file name has to match the one setStatus writes.
		SharedPreferences sharedPreferences=ctx.getSharedPreferences("com.obvenix.funny.ringtone.Audio206392.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			if (sharedPreferences.contains(PREF_KEY_STATUS)) {
				// Values are written only by setStatus using name(), so valueOf maps them back;
				// any other string would make valueOf throw IllegalArgumentException.
				status=PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	
	
	/**
	 * Updates the in-memory field first, then saves to preferences with commit, which writes
	 * synchronously, so a read straight afterwards sees the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status=newStatus;
		SharedPreferences sharedPreferences=getSharedPreferences("com.obvenix.funny.ringtone.Audio206392.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			SharedPreferences.Editor sharedPreferencesEditor=sharedPreferences.edit();
			if (sharedPreferencesEditor!=null) {
				sharedPreferencesEditor.putString(PREF_KEY_STATUS, newStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

}
