/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast carrying filename, status or playlist id extras.
 * onHandleIntent dispatches on the intent action: a load reads a stored file and checks its age,
 * an expand rebuilds the shared playlist from four string-array resources, and a save writes the
 * shared playlist out. A load or expand result goes into the static shared playlist, which a later
 * expand or save reads, so one of them must run first. Each status change is also written to
 * private shared preferences so other components can poll it through the static checks. Cancel
 * requests are caught in onStartCommand on the main thread and passed to the worker through
 * volatile fields.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio206382_PlaylistManager extends IntentService
{
	
	private static final String PLAYLIST_MANAGER_NAME = "Audio206382" + ".PlaylistManager";
	/**
	 * Also used as the name of the shared-preferences file holding the status, so setStatus and
	 * readStatus depend on this same value.
	 */
	private static final String PLAYLIST_MANAGER_EVENTS_PREFIX = "com.obvenix.funny.ringtone." + PLAYLIST_MANAGER_NAME;
	// Extras use a shorter prefix than actions and broadcasts
	private static final String PLAYLIST_MANAGER_EXTRAS_PREFIX = "com.obvenix.funny.ringtone.PlaylistManager";
	
	/**
	 * Key under which the name of the current status enum value is stored in that preferences
	 * file.
	 */
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Actions accepted by onHandleIntent; CANCEL is also intercepted in onStartCommand.
	 */
	public static final String ACTION_LOAD = 
			PLAYLIST_MANAGER_EVENTS_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND =
			PLAYLIST_MANAGER_EVENTS_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE =
    		PLAYLIST_MANAGER_EVENTS_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL =
    		PLAYLIST_MANAGER_EVENTS_PREFIX + ".action.CANCEL";
    
    /**
     * Broadcasts sent back to callers, each with CATEGORY_DEFAULT; ERROR also carries the status
     * name in EXTRA_PARAM_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
    		PLAYLIST_MANAGER_EVENTS_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		PLAYLIST_MANAGER_EVENTS_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		PLAYLIST_MANAGER_EVENTS_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    		PLAYLIST_MANAGER_EVENTS_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR =
    		PLAYLIST_MANAGER_EVENTS_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_PARAM_FILENAME =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.FILENAME";
    /**
     * A long in milliseconds; when absent a load uses one day, and zero or a negative value turns
     * the age check off.
     */
    public static final String EXTRA_PARAM_MAX_AGE =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three each hold a string-array resource id read by ACTION_EXPAND; a
     * missing one reads as 0.
     */
    public static final String EXTRA_PARAM_FILE_RES_ID =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLE_RES_ID =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTION_RES_ID =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPE_RES_ID =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PARAM_STATUS =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PARAM_PLAYLIST_ID =
    		PLAYLIST_MANAGER_EXTRAS_PREFIX + ".extra.PLAYLIST_ID";
    
    // Playlist shared with other components through the static accessors
    private static Playlist sharedPlaylist = null;
    
    /**
     * Holds the last successful load or expand result, or null until one happens.
     */
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist p)
    {
    	sharedPlaylist = p;
    }
    
    // The file and expander currently being worked on
    private volatile Playlist.PlaylistFile playlistFile = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    
	// Have we been cancelled yet?
	private volatile boolean cancelled = false;

    /**
     * Mirrors the value last passed to setStatus; broadcastError and the not-loaded broadcast read
     * it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio206382_PlaylistManager()
    {
        super(Audio206382_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// Cancel is handled here because onHandleIntent runs queued intents one by one, so a
    	// cancel would otherwise wait until the running job finished.
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			// The flag is set first so the worker sees the cancel even when no file or
    			// expander exists yet.
    			cancelled = true;
    			if (playlistFile != null)
    			{
    				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    			}
    			if (playlistExpander != null)
    			{
    				playlistExpander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
		// The cancel intent is still queued and later reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
    public void onDestroy()
    {
    	// A running save is left to finish
    	if (status != PlaylistStatus.SAVING)
		{
    		if (playlistFile != null)
    		{
	    		if (playlistFile.isPending() || playlistFile.isRunning())
				{
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
    		}
    	}
    	if (playlistExpander != null)
		{
    		// The expander is cancelled whatever the status, unlike the file above.
    		if (playlistExpander.isRunning() || playlistExpander.isPending())
    		{
    			playlistExpander.cancel();
    		}
		}
		super.onDestroy();
    }
    
	/**
	 * Returns the stored playlist only when it loaded without cancel or failure and is young
	 * enough, else null, with the reason left in status.
	 */
	private Playlist loadFromStore(String filename, long maxAge)
    {
		Playlist retval = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
        {
			try
            {
				// Time is taken before the load so the read itself does not count toward the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On cancel or failure nothing is set here, so the status stays LOADING as the
				// caller left it.
				if (!playlistFile.isCancelled())
				{
					if (!playlistFile.hasFailed())
					{
						final long age = now - playlistFile.lastModified;
						// With the default maxAge of 86,400,000 ms, a file written two hours ago
						// has age 7,200,000 and is FRESH; one older than a day, or with
						// lastModified after now (negative age), is STALE.
						if (maxAge <= 0 || (age >=0 && age <= maxAge))
						{
							retval = playlistFile.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
            }
            catch (FileNotFoundException e)
            {
            	// FileNotFoundException is a subclass of IOException, so this handler must stay
            	// first to report NOT_FOUND instead of ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }	
        }
		return retval;
    }
    
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is recorded before writing so onDestroy leaves the file to finish if the service
		// is stopped mid-save.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null)
		{
			return;
		}
		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that we saved the playlist
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PARAM_FILENAME, filename);
			sendBroadcast(intent);
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so a readStatus call from another component right after
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_EVENTS_PREFIX, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_EVENTS_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			retval = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
    
	/**
	 * Filename and id extras are added only when non-null; callers pass whichever identifies the
	 * job.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, so they work from any context without a reference to
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus raw_status = readStatus(wrapper);
		return (raw_status == PlaylistStatus.LOADING
					|| raw_status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus raw_status = readStatus(wrapper);
		return (raw_status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus raw_status = readStatus(wrapper);
		return (raw_status == PlaylistStatus.SAVING
					|| raw_status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the IntentService worker thread
	 */
	@Override
    protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            	final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE,
            									DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename ends the load with ERROR_LOADING before any file is
                // touched.
                if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                playlist = loadFromStore(filename, maxAge);
                // Checked after the load so a cancel that arrived during it wins over a loaded
                // result.
                if (cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (playlist == null)
                {
        			// Broadcast that we didn't find or load the playlist
        			Intent outintent = new Intent();
					outintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
					// file failed without an exception.
					outintent.putExtra(EXTRA_PARAM_STATUS, status.name());
        			outintent.putExtra(EXTRA_PARAM_FILENAME, filename);
        			sendBroadcast(outintent);
                    return;
                }
                if (playlist != null)
                {
                	// The loaded playlist replaces the shared one that expand and save read.
                	sharedPlaylist = playlist;
                }
                
                // Broadcast that we loaded the playlist
    			Intent outintent = new Intent();
				outintent.setAction(BROADCAST_PLAYLIST_LOADED);
				outintent.addCategory(Intent.CATEGORY_DEFAULT);
    			outintent.putExtra(EXTRA_PARAM_FILENAME, filename);
    			sendBroadcast(outintent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expand works on the shared playlist, so a load or earlier expand must have set
            	// it.
            	final Playlist playlistExpanded = sharedPlaylist;
            	Playlist playlist = null;
            	if (playlistExpanded != null)
            	{
	            	final String playlistExpandedId = playlistExpanded.id;
	            	final int fileIds = intent.getIntExtra(EXTRA_PARAM_FILE_RES_ID,
	            			0);
	            	final int titleIds = intent.getIntExtra(EXTRA_PARAM_TITLE_RES_ID,
	            			0);
	            	final int descriptionIds = intent.getIntExtra(EXTRA_PARAM_DESCRIPTION_RES_ID,
	            			0);
	            	final int typeIds =  intent.getIntExtra(EXTRA_PARAM_TRACK_TYPE_RES_ID,
	            			0);
	            	final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
	            	// A null filename still passes the empty-string test, and savePlaylist then
	            	// reports ERROR_SAVING.
	            	final boolean saveItAgain =
	            		!"".equals(filename) &&
	            		intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
	            	if (cancelled)
	            	{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistExpanded.id);
	            	}
	            	else if (playlistExpanded != null)
	            	{
	            		Resources resources = getResources();
	            		if (resources != null)
	            		{
	            			playlistExpander = new Playlist.PlaylistExpander(playlistExpanded.id, playlistExpanded.name);
	            		
			            	if (playlistExpander != null)
			            	{
			            		// Each id must name a string-array resource; getStringArray throws
			            		// Resources.NotFoundException otherwise, including for the default
			            		// 0.
			            		final String[] fileFilenames = resources.getStringArray(fileIds);
					    		final String[] fileTitles = resources.getStringArray(titleIds);
					    		final String[] fileDescriptions = resources.getStringArray(descriptionIds);
					    		final String[] trackTypes = resources.getStringArray(typeIds);
			            		
			            		// Playlist-level fields are carried over so the expanded result
			            		// keeps them.
			            		playlistExpander.duration = playlistExpanded.duration;
			            		playlistExpander.repeat = playlistExpanded.repeat;
			            		playlistExpander.copyright = playlistExpanded.copyright;
			            		playlistExpander.otherData = playlistExpanded.otherData;
			            		
			            		playlist = playlistExpander.expand(fileFilenames, fileTitles, fileDescriptions, trackTypes).build();
			            	}
	            		}
	            	}
				    // An expander cancelled during expansion takes precedence over any playlist it
				    // built.
				    if (playlistExpander != null && playlistExpander.isCancelled())
				    {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistExpandedId);
				    }
				    else if (playlist != null)
				    {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	if (playlist != null)
				        {
				        	sharedPlaylist = playlist;
				        	// Broadcast that we expanded the playlist
				            Intent outintent = new Intent();
				            outintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            outintent.addCategory(Intent.CATEGORY_DEFAULT);
				            outintent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
				            sendBroadcast(outintent);
				        }
				    	// The save starts only after the expanded broadcast has gone out, and
				    	// reports its own saved or error broadcast.
				    	if (saveItAgain)
				    	{
				    		savePlaylist(playlist, filename);
				    	}
				    }
				    else if (!cancelled)
				    {
				    	// Reached only when nothing was built and no cancel flag is set.
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistExpandedId);
				    }
            	}
            	else
            	{
            		// No shared playlist exists to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	// The save always uses the shared playlist, whatever the intent carries besides
            	// the filename.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Nothing really to do
            }
        }
	}
}
