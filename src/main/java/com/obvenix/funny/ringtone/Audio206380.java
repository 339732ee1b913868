/*
 * Shows a playlist of audio tracks in a list with music controls, and keeps both in step with a
 * bound AudioService that does the playback. The playlist is either built straight from the track
 * resource arrays or loaded, expanded and saved by Audio206380_PlaylistManager, which takes
 * intents and answers through broadcasts to PlaylistManagerReceiver. Service state arrives as
 * broadcasts to AudioServiceReceiver, which updates the seek bar, title, buttons and rows. A
 * track's context menu can set it as ringtone, notification or alarm sound through
 * SetRingtoneService, once write-settings and storage permissions are in place, or share it, or
 * show its info in a dialog filled by background tasks. onStart binds the service and registers
 * the receivers; onStop saves, unbinds and unregisters them, so the two must stay paired.
 */
package com.obvenix.funny.ringtone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as the adapter's track click and context menu
 * listener; refreshList passes this same instance for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio206380 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    //
    // CONSTANTS AND STATIC VARIABLES
    //
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 are given to requestPermissions and also stored in pendingRequestCode,
     * so requestStorageAndSave and onRequestPermissionsResult can map each back to its
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; it differs from
     * the storage codes, so onActivityResult can tell this return apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
	/**
	 * Static, so every instance of the activity asks the same checker whether its parent is
	 * reachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = 
			new AndromoActivity.ParentChecker();

    //
    // GENERAL MEMBERS
    //
    private String statusText;
	/**
	 * -1 means no rotation has been read; onCreate replaces it with the default display's rotation
	 * when a display is available.
	 */
	private int displayRotation = -1;
    private int toolbarColor;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means the app name id has not been looked up yet; onCreate fills it from AppDefaults, and
	 * both share paths use it for the fallback text built from the app name.
	 */
	int appId = -1;
	/**
	 * Remembers which ringtone type (as a request code) and which track are waiting while a
	 * permission dialog or the settings screen is open; -1 in both means nothing is pending, and
	 * each cancel, denial or completion path writes -1 back.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
    private static boolean isFirstLaunch = true;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * All three sound options are on here; onCreateTrackContextMenu adds their entries only when
     * set, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the action bar or is removed.
     */
    private boolean shareMenuVisible = true;

    //
    // PLAYER MEMBERS
    //
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * The list the activity shows; it is replaced by a loaded or expanded playlist from the
     * manager, or by the service's own object when onServiceConnected finds them isSameAs, after
     * which activity, adapter and service hold the same instance.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager; then the
     * playlist is loaded, expanded and saved through Audio206380_PlaylistManager instead of being
     * built locally.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start without saved state; whichever of refreshList and
     * onServiceConnected first sees both a playlist and a bound service may start track 0, and
     * then clears it so this happens once.
     */
    private boolean needsRefresh;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a binding still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    
    //
    // TRACK INFO MEMBERS
    //
    
    private boolean needRefreshAction;

    
    //
    // PLAYLIST LOAD/SAVE MEMBERS
    //
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    //
    // PLAYLIST DISPLAY MEMBERS
    //
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction and
     * hideRefreshAction expand or collapse its action view only while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress that came before the menu existed;
     * onCreateOptionsMenu shows the progress when it finds this set, and both show and hide clear
     * it once handled.
     */
    private boolean startProgressWhenReady;

    
    //
    // CACHE MANAGER MEMBERS
    //
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    //
    // THEME COLOR MEMBERS
    //
    private int accentColor = -536870913;
    /**
     * accentColor and iconColor start at the same fixed value and keep it until applyThemeColors
     * assigns them; updateShuffleIcon and updateRepeatIcon tint the indicators with one or the
     * other.
     */
    private int iconColor = -536870913;

    //
    // COLOR MANAGEMENT
    //
    private void applyThemeColors(int iconColor) {

        // Set the accent color

        if (iconColor == -1) {

            // An argument of -1 means no custom color, so the accent becomes the contrast color of
            // the toolbar theme's color; when the theme attribute resolves to 0 the accent keeps
            // whatever value it had.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
                this.accentColor = ThemeUtils.getContrastColor(themeColor);
            }
        } else {

            // Any other argument, such as the icon color from onToolbarSwatchReady, is used
            // directly as the accent.
            this.accentColor = iconColor;
        }

        // Set the icon color

        this.iconColor = this.accentColor;
        // The icon color starts equal to the accent and is then derived from the toolbar theme
        // color together with the accent; without a toolbar theme it stays equal to the accent.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, toolbarThemeId);
            this.iconColor = ThemeUtils.getIconColor(themeColor, this.accentColor);
        }

        //
        // Apply the accent color to the various UI controls
        //

        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Each control is looked up and null-checked on its own, so a layout lacking one of them
        // only skips that control.
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the icon color to the shuffle icon
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat indicators take the icon color rather than the accent;
        // updateShuffleIcon and updateRepeatIcon switch them to the accent while their mode is on.
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the icon color to the repeat icon
        indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the accent color to the time total text view
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int iconColor) {

        // -1 means the swatch gave no background color, so the controls keep their background; the
        // icon color is applied either way in the call below.
        if (rgbColor != -1) {
            
            // Use the custom color as the background of the music controls
            this.toolbarColor = rgbColor;

	        // The inflated controls keep their own id because onCreate set the stub's inflated id
	        // to NO_ID, so this lookup finds the layout root.
	        LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
	        if (controls != null) {
	            controls.setBackgroundColor(this.toolbarColor);
	        }
	    }

        // Handle the icon color
        applyThemeColors(iconColor);
    }

    //
    // PARENT AND ANALYTICS
    //
    
    @Override
	public String[] getParentClassNamesArray() {

	    return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isParentReachable() {

        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio206380_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        // audio_main must supply the music_controls stub, the recycler and contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Returns the event name for analytics recording
     * @return the event name
     */
    private static String getEventName() {
    	// Lower-casing "Audio" and appending the suffix gives "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the activity type for analytics recording
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Audio";
    }

    //
    // LIFE-CYCLE HANDLERS
    //

    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		//
		// ACTIVITY CREATION
		//

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio206380_activity_title);

        //
        // PLAYER SETUP
        //
        // Inflate the music controls and set our click listener on the buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has no stub, the control lookups below find nothing and each null check
        // skips its control.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// setInflatedId(View.NO_ID) keeps the inflated layout's own root id, so the later
        	// lookup of R.id.music_controls in onToolbarSwatchReady finds it.
        	stub.setInflatedId(View.NO_ID);
        	View stubResult = stub.inflate();
        	// A null inflation result hides the stub instead of leaving it in the layout.
        	if (stubResult == null) {
        		stub.setVisibility(View.GONE);
        	}
        }

        // The play and pause buttons are cached in fields so updatePlayPauseButtons can toggle
        // them later; the other buttons only need the shared click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Get the recycler view, use a linear layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is used without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; later calls see the stored id.
        if (appId == -1) {
            appId = AppDefaults.getAppNameId(this);
        }

        // savedInstanceState is non-null if the activity is being recreated.
        // If it's null, onCreate is starting a fresh instance.
        boolean needRefresh;
        // On recreation the track info state, status text, progress flags and expandability come
        // back from the keys onSaveInstanceState wrote; the key strings in the two methods must
        // match exactly.
        if (savedInstanceState != null) {
        	
        	// showing is true when the track info dialog was open at the time the state was saved.
        	boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastErrorHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// True if a fetch was pending or the dialog was showing; for example a restored
        	// pending item gives true even when showing is false. A true value makes the playlist
        	// load below use a max age of 0.
        	needRefresh = pendingTrackInfoItem != null ? true : showing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
           	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// Restores the title text that was on screen, since the view itself was rebuilt.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	// A fresh start has no dialog or fetch to restore, so the saved playlist may be up to
        	// a day old.
        	needRefresh = false;
        }

        // Only a fresh start asks for autoplay of the first track.
        needsRefresh = (savedInstanceState == null);

        // The activity decides how to obtain the playlist only when the manager is neither loading
        // nor expanding; otherwise it waits for the manager's broadcast.
        if (!Audio206380_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is worked out from the track type and file resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio206380_track_types,
					R.array.Audio206380_track_files);
			if (playlistExpandable) {
				// Worked case: with the dialog closed and no pending fetch the load gets
				// DAY_IN_MILLIS, 86,400,000 ms; if either is true it gets 0. needRefreshAction
				// keeps the refresh item in the menu.
				needRefreshAction = true;
				// A saved playlist is considered up to date for a day, unless it must be reloaded now
				startPlaylistLoad(!showingTrackInfo && !needRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The playlist is built directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path is set on the expander in startPlaylistExpand.
				expander.path = "Audio206380/playlist_682429_672437_206380";
				// addTracks yields the expander that is configured and built; shuffle and repeat
				// modes come from the shared preferences via getShuffleMode and getRepeatMode.
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio206380_track_files, R.array.Audio206380_track_titles, R.array.Audio206380_track_descriptions, R.array.Audio206380_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.activityClassName = getClass().getName();
				// The playlist is built on this thread and shown at once; refreshList may start
				// playback if the service is already bound, otherwise onServiceConnected does it.
				playlist = tracksExpander.build();
				refreshList();
			}
		} else {
        	// While the manager is busy, a fresh start still needs to know expandability, while a
        	// recreated activity keeps the values it restored.
        	if (savedInstanceState == null) {
        		needRefreshAction = 
        			playlistExpandable = Playlist.isExpandable(this, R.array.Audio206380_track_types,
					R.array.Audio206380_track_files);
        	}
        	// During an expansion the refresh progress is shown, or deferred through
        	// startProgressWhenReady until the menu exists.
        	if (Audio206380_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();
        	}
        }
        
        // Use the music stream for the hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the contentAdLayout container of the main layout.
        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation stays -1 when no display is available.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        
		// Starts with the theme-derived colors; onToolbarSwatchReady applies a custom color later
		// if one arrives.
		applyThemeColors(-1);
	}

    /**************
     * TRACK INFO *
     **************/
	
	// Track info display
	View trackInfoView;
	/**
	 * The trackInfo strings hold the text of the track info dialog; showTrackInfo fills them,
	 * onSaveInstanceState saves them, onCreate restores them and onPrepareDialog copies them into
	 * the views.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; it is saved as a parcelable, so after recreation
	 * onPrepareDialog for the pending dialog starts the fetch again from it.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and
	 * onSaveInstanceState saves it so a recreated activity shows the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * The running fetch, cancelled by the pending dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile as it may be read and written from different threads; isDifferentFromLastHtml
	 * compares it with a live stream's URI, and an equal URI skips the metadata fetch.
	 */
	volatile String lastErrorHtml;
	
	/**
	 * Clears the pending state at once, then posts the dialog work to the handler created with the
	 * activity, so the dialogs are changed on the handler's thread whoever calls this method.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata tm) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
        	handler.post(new Runnable() {
        		@Override public void run() {
        			// The progress dialog is removed rather than dismissed, so the next pending
        			// request gets a new dialog from onCreateDialog.
        			removeDialog(DIALOG_PENDING_TRACK_INFO);

        			String newline = System.getProperty("line.separator");
					// TrackMetadata.empty() marks a failed load and is compared by identity; with
					// it or null only the item's title and description are shown and the stream
					// section is left empty.
					if (tm != null && tm != TrackMetadata.empty()) {	// tm is non-null, and is not load failure
						// Set up live stream text
						if (tm.getStreamTitle().length() > 0) {
							// A stream title is put after a blank line; for example title "Radio"
							// and stream title "Song" give "Radio", two line separators, then
							// "Song".
							trackInfoTitle = item.title + newline + newline + tm.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and any other value as online; the
						// listener, peak, max and bitrate lines follow, each ending in a line
						// separator except the last.
						trackInfoShoutcast = (tm.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;			
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, tm.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, tm.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, tm.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are empty for this path, so onPrepareDialog hides
					// their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info opens at the top instead of the previous dialog's scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog makes onPrepareDialog copy the fields into the views before the
					// dialog appears.
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
        		}
        	});
        }
	}

	/**
	 * The fetch is over: it no longer needs cancelling and no item is pending.
	 */
	void clearPendingTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info opens at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * The dialog's views are filled from the trackInfo fields by onPrepareDialog when it shows,
	 * so nothing is left to refresh before that.
	 */
	void refreshTrackInfo() {
	}

	/**
	 * False for a null URI; otherwise true unless the URI equals lastErrorHtml, e.g. a null
	 * lastErrorHtml and URI "x" give true.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null && !html.equals(lastErrorHtml));
	}
    
    /**********************
     * PLAYLIST MANAGEMENT *
     **********************/

    private void startPlaylistLoad(long maxAgeMilliSecs) {
        // The manager service loads the playlist from the named JSON file; the outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver answers the latter by starting
        // an expansion.
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.action.LOAD", null, this, Audio206380_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206380_playlist.json");
        // onCreate passes 0 when the dialog or a pending fetch must be restored and DAY_IN_MILLIS
        // otherwise; onRestart passes DAY_IN_MILLIS.
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }
    
    /**
     * Update the playlist and current track to match that in an updated playlist player.
     */
    private void applyLoadedPlaylist(Playlist playlistPlayer) {
        // Does nothing without a bound service or with a null playlist, so a load that finishes
        // before the service connects only updates the activity's own list.
        if (audioService != null && playlistPlayer != null) {

            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.logState();
                // When the service's playlist does not match the activity's, the new playlist is
                // given to the service only if isSameAs says it is the same list, after carrying
                // over the playing track's position.
                if (!audioServicePlaylist.matches(playlist)) {
                    // The service plays another playlist, so leave it alone
                    if (!audioServicePlaylist.isSameAs(playlistPlayer)) {
                        return;
                    }

                    // Find the currently playing track in the updated playlist
                    int newPlayingTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or points at an item other
                    // than the one playing; then the playing item is looked up in the new playlist
                    // by identity and then by URI. An index that is still invalid leaves the new
                    // playlist's current index as it was.
                    if (newPlayingTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newPlayingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem newPlayingTrack = audioService.getCurrentItem();
                        if (newPlayingTrack != null) {
                            newPlayingTrackIndex = playlistPlayer.indexOf(newPlayingTrack);
                            if (newPlayingTrackIndex == -1) {
                                newPlayingTrackIndex = playlistPlayer.indexOfUri(newPlayingTrack.uri);
                            }
                        } else {
                            newPlayingTrackIndex = -1;
                        }
                    }
                    if (playlistPlayer.isValidIndex(newPlayingTrackIndex)) {
                        playlistPlayer.setCurrentIndex(newPlayingTrackIndex);
                    }
                }

                // The new playlist takes the service's playback state so its rows show the same
                // state.
                playlistPlayer.playerState = audioService.getState();
            }
            // The service switches to the new playlist object; startPosition is reset to 0 as at
            // the other places that hand the service a playlist.
            audioService.setPlaylist(playlistPlayer);
            audioService.startPosition = 0;
        }
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {
        // The playlist travels to the manager through its static current-playlist slot, set before
        // the service starts, since the intent carries only the file name.
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.action.SAVE", null, this, Audio206380_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206380_playlist.json");
        Audio206380_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private boolean isCachedFilePresent(String uri) {
        // False without a cache service or for a null or empty URI; otherwise true when a file
        // exists at the cache service's path for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /****************
     * RING TONE(S) *
     ****************/

    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, so callers pass only those.
        String label = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    private boolean canWriteSettings() {
        // From API 23 changing system settings is a special permission checked with
        // Settings.System.canWrite; on older versions this returns true. It is checked before each
        // ringtone, notification or alarm change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The request is stored so onActivityResult can continue with the storage step when the
        // user returns from the settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // Ask the user to allow this app to modify the system settings.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry in the write settings screen.
                        intent.setData(Uri.parse("package:com.obvenix.funny.ringtone"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    // The negative button, or any other button id, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void requestStorageAndSave(int requestCode, int itemIndex) {

        // Stored first because the permission dialogs and onRequestPermissionsResult read these
        // fields instead of the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // If we already have permission, do it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Check if the user has denied permission in the past (so we need to show a rationale)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show the rationale; the user can accept or reject it.
                String message = getString(R.string.file_save_permission_request);
                // After an earlier denial a rationale is shown; OK asks the system again, Cancel
                // or dismissing drops the request.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            // The retry reuses pendingRequestCode as the request code so the
                            // answer reaches the matching case of onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Retry the permission request
                                ActivityCompat.requestPermissions(Audio206380.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown directly; the answer arrives in
                // onRequestPermissionsResult, which clears the pending values.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // With permission already granted the work starts now; a code other than the three
            // storage codes starts nothing, and the pending values are cleared either way.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // The same click listener serves both buttons and tells them apart by the button id it
        // receives; leaving with back or a touch outside calls the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Checks the chosen track and hands it to SetRingtoneService, or shows one toast for the first
     * failed check: no mounted external storage, no playlist, no item at that position, a live
     * stream, or a ringtone on a device without telephony.
     */
    private void startSetRingtone(int position, int type) {

        // Check to see if external storage is present
        String state = Environment.getExternalStorageState();
        // External storage counts as present only in the MEDIA_MOUNTED state.
        boolean externalStoragePresent = Environment.MEDIA_MOUNTED.equals(state);

        if (externalStoragePresent) {

            // Create a message for user for many possible error cases
            String message = null;
            AudioItem item = null;

            // Get the Playlist
            if (playlist != null) {

                // Get the AudioItem
                if (playlist.isValidIndex(position)) {
                    // An invalid position leaves item null, which gives the could-not-get-item
                    // message.
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Check for a live stream
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be used for any of the three types; the message
                        // names the type through getTypeLabel.
                        message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                    }

                    // A ringtone can only be set on a device with telephony
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {

                        // Start the set ringtone process
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the type travel as extras; the outcome
                        // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                message = getString(R.string.error_no_playlist);
            }

            // If there's been an error, show the toast
            if (message != null) {
                // Exactly one message is set on each failing path, and none when the service was
                // started.
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    //
    // PLAYER HANDLERS
    //

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the preferences each time the activity starts.
        this.playbackType = PodcastPreferences.getPlayerType(this);

        //
        // PLAYER SERVICE BIND
        //
        Intent intent;
        // Guarded so a binding already requested or made is not requested again; serviceStarting
        // is set before binding and both flags are cleared in onStop.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            intent = new Intent("com.obvenix.funny.ringtone.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection is
            // reported to playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup service state receiver

        IntentFilter filter = null;
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so each onStart and onStop pair keeps one
        // registration per receiver.
        if (audioServiceReceiver == null) {
	        filter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
	        filter.addAction("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED");
	        filter.addAction("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED");
	        filter.addAction("com.obvenix.funny.ringtone.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, filter);
	        }
        }
        
        // Setup receiver for notifications from the SetRingtoneService.

        if (setRingtoneReceiver == null) {
	        // Ringtone results from SetRingtoneService arrive here as RINGTONE_SET or ERROR.
	        filter = new IntentFilter("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	            registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        
        if (playlistManagerReceiver == null) {
	        // All five playlist manager results arrive on this filter: loaded, not loaded, saved,
	        // expanded and error.
	        filter = new IntentFilter("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	            registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        
        // Refreshes the seek bar from whatever service reference is held now; onServiceConnected
        // calls it again once the binding is made.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: a manager status of EXPANDED starts
        // a new expansion, SAVED a load with a day's max age, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio206380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change before the
        // superclass supplies the object to keep.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Scroll position and playback state are stored in the activity's preferences each time it
    	// leaves the foreground.
    	savePlaybackState();
    	
    	retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info fetch in progress, if any
        if (pendingTrackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        
        // Stored under the same "LastBad7Html" key that onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        
        // Save the track info dialog state
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view so a rotation reopens the
        // description at the same place; when the dialog is not showing no offset is written and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
        	View scroller = trackInfoView.findViewById(R.id.scrollview);
        	if (scroller != null) {
	        	trackInfoScrollY = scroller.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save state of progress items
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Lets onCreate put the same title back on the recreated view.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
    	super.onStop();

    	// An expandable playlist is saved on stop unless the manager is already saving or
    	// expanding; expansions are started with SAVE_AFTER_EXPANDING set.
    	if (playlistExpandable && !Audio206380_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
    	}
    	
    	// cancel(true) may interrupt the background loop, which also checks isCancelled between
    	// items.
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
        
        // Disconnect from the service, also when its connection is still pending
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // A paused time stops blinking here and blinks again once the service reconnects.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
		// Unregistering and nulling each receiver lets onStart register a fresh one next time.
		if (audioServiceReceiver != null) {
	        unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
	        unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
	        unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
		}
        
        // Cached views are dropped so setTrackTitle and updateSeekBar look them up again on the
        // next use.
        trackTitleView = null;
        seekBar = null;
        
        // Any running refresh progress is collapsed, and a deferred request is dropped.
        hideRefreshAction();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch is cancelled and the pending item dropped, as no dialog will receive the
        // result.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is only dropped here; onStop unbinds without clearing it.
        audioService = null;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen: read the permission status again.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            // When both pending values survive, the flow goes on to the storage step; for example
            // notification sound on track 3 leads to requestStorageAndSave(2, 3).
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    requestStorageAndSave(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                // Without the write permission the pending request is dropped and nothing is set.
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted storage code calls startSetRingtone with the remembered index; a denial or
        // an empty result array does nothing. The pending values are cleared after every result,
        // also for codes passed to the superclass.
        switch (requestCode) {

            case REQUEST_WRITE_STORAGE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted; set the ringtone now.
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted; set the notification sound now.
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted; set the alarm sound now.
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than the three storage codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Runs once per dialog id until removeDialog discards that dialog; the contents are filled
    	// each time the dialog shows, in onPrepareDialog.
    	final Dialog dialog;
    	switch (id) {
    	
        case DIALOG_TRACK_INFO:
        	// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        	// read its scroll offset.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	dialog = builder.setCancelable(true)
        			.setView(trackInfoView)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int id) {
        					// Clearing the flag keeps a later recreation from opening the dialog
        					// again.
        					showingTrackInfo = false;
        				}
        			})
        			.setOnCancelListener(new DialogInterface.OnCancelListener() {
        				@Override
        				public void onCancel(DialogInterface dialog) {
        					showingTrackInfo = false;
        				}
        			})
        			.create();
        	break;
        	
        case DIALOG_PENDING_TRACK_INFO:
        	ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch and drops the pending item;
            // with no running task nothing else happens.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            	
            	@Override
            	public void onCancel(DialogInterface dialog) {
            		if (trackInfoTask != null) {
            			trackInfoTask.cancel(true);
        	        	trackInfoTask = null;
            	       	pendingTrackInfoItem = null;
            	       	removeDialog(DIALOG_PENDING_TRACK_INFO);
            		}
            	}
            });
            break;
            
        default:
    		dialog = super.onCreateDialog(id);
    	}
    	
    	return dialog;
    }
	
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == DIALOG_TRACK_INFO) {
			// Views are filled only while showingTrackInfo is set and the view exists; each
			// section's heading, divider and text are shown only when its text is non-empty,
			// otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View head = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				head = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				head = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// The stream section has text only for live streams with loaded metadata;
				// showTrackInfo sets it to an empty string otherwise, which hides it.
				head = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				head = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied only when the description is shown,
						// and it is posted so it runs after the new text has been laid out.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}

		} else if (dialogId == DIALOG_PENDING_TRACK_INFO) {
        	// This runs each time the pending dialog is shown, so a recreated activity restarts
        	// the fetch from the restored pendingTrackInfoItem. A null item closes the dialog
        	// with a toast.
        	final AudioItem item = pendingTrackInfoItem;
        	if (item != null) {
        		// Live streams use the metadata fetch; other tracks read their details from an
        		// asset or a file.
        		if (item.type.isLiveStream()) {
        			// Live stream: fetch the stream metadata, unless it failed before
        			if (isDifferentFromLastHtml(item.uri)) {
	        			// The pending item is set again so onSaveInstanceState can save it while
	        			// the fetch runs.
	        			pendingTrackInfoItem = item;
	        			MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio206380_LookupListener(this, item));
	                	trackInfoTask = metadataTask;
		        		metadataTask.execute(item.uri);
        			} else {
        				// A URI equal to lastErrorHtml skips the fetch and shows only the title
        				// and description.
        				showTrackInfo(item, TrackMetadata.empty());
        			}
        		} else {
        			pendingTrackInfoItem = item;
        			TrackDetailsListener listener = new Audio206380_TrackDetailsListener(this, item);
                	// Asset tracks are opened here as an asset file descriptor, which the asset
                	// task reads; other tracks are read by URI.
                	if (item.isAsset()) {
                		AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                		trackInfoTask = assetTask;
                		try {
                			String uri = item.uri;
                			// The playlist may still be loading when the dialog is restored.
                			String folderPath = playlist != null ? playlist.folder : null;
                			// The asset name joins folder and URI, e.g. folder "tracks" and uri
                			// "a.mp3" give "tracks/a.mp3"; a null or empty folder uses the URI
                			// alone.
                			String assetName = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
                			assetTask.execute(getAssets().openFd(assetName));
                		} catch (IOException e) {
                			// When the asset cannot be opened the pending state is cleared and the
                			// fallback runnable is posted to the handler instead.
                			e.printStackTrace();
                			trackInfoTask = null;
                			pendingTrackInfoItem = null;
	                		if (handler != null) {
	                        	handler.post(new Audio206380_ShowTrackInfoTask(this, item));
	                        }
                		}
                	} else {
                		// File tracks are read by their URI on the task's own thread.
                		FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                		trackInfoTask = fileTask;
                		fileTask.execute(item.uri);
                	}
        		}
        	} else {
        		// Without a pending item the dialog has nothing to fetch, so an error toast
        		// runnable is posted.
        		if (handler != null) {
                	handler.post(new Audio206380_TrackInfoErrorToast(this));
                }
        	}
        }
	}

    //
    // OPTIONS MENU HANDLERS
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated fresh, then items are kept or removed by the flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The share item is pinned to the action bar with the share icon.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a progress request made
        // before the menu existed is shown now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	showRefreshAction();
            }
        } else {
        	// With no refresh item the field is nulled, so showRefreshAction only records a
        	// deferred request.
        	this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
 
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // 1. Check the shuffle mode
        Playlist.ShuffleMode shuffle;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                shuffle = getShuffleMode();
                item = subMenu.findItem(shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // 2. Check the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Starts at the off entry so a repeat mode outside the three cases still checks
                // one entry.
                int itemID = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means this method handled the item; false lets the superclass handle it, and its
        // answer is returned.
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.share: {

                String shareText = "";

                // If a track is loaded, share its title, and its URI where appropriate.
                if (audioService != null && audioService.isPrepared()) {
                    // The now-playing text is used unless it is empty or the no_track message; for
                    // a link item the URI follows after a space.
                    String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 
							&& !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the playlist's current item supplies the share
                    // text through buildNowPlayingText.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;

            // Stop playing the current track
            case R.id.stop:

                // The stop request goes to the service as an intent, so it works even though the
                // activity holds only a reference.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Update the list by expanding the playlist again
            case R.id.refresh: {
            	// Scroll and playback state are stored first, because the expanded playlist
            	// replaces the list and refreshList scrolls back to the stored listIndex.
            	savePlaybackState();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Set shuffle mode on
            case R.id.shuffle_mode_on:
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	// The shuffle entries return false after applying the mode, so the superclass also
            	// gets the item and its answer is returned.
            	result = false;
            	break;

            // Set shuffle mode off
            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	result = false;
            	break;

            // Turn off repeat mode
            case R.id.repeat_mode_off:
            	// Without a playlist nothing is applied and the superclass decides.
            	if (this.playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            	} else {
            		result = false;
            	}
            	break;

            // Repeat the current track
            case R.id.repeat_mode_single:
            	if (this.playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	} else {
            		result = false;
            	}
            	break;

            // Repeat all tracks
            case R.id.repeat_mode_all:
            	if (this.playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	} else {
            		result = false;
            	}
            	break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        if (result || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean isPlayingThisPlaylist() {
        // True only when service and playlist both exist and the service's playlist isSameAs this
        // one; broadcasts, the seek bar and prev/next all depend on it.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void savePlaybackState() {
	    if (layoutManager != null) {
    		// The first fully visible row is stored as the list position.
    		int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
    		// visible, so the top is stored instead.
    		if (currentPosition == RecyclerView.NO_POSITION) {
    			currentPosition = 0;
    		}

            // Save the current position
            SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {

                // Save the list position and playback state
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // listIndex is read back by refreshList to restore the scroll position.
                    editor.putInt("listIndex", currentPosition);
                    if (this.playlist != null) {
                        // Player state and current track are written only when a playlist exists;
                        // commit writes synchronously.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
    	}
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        // The preference file is the one setRepeatMode writes; the default is OFF's name, and
        // stored text that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences preferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null) {
            repeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // valueOf never returns null, so the fallbacks to the playlist, then the service, then OFF
        // apply only when no preferences object was obtained.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        // Mirrors getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default;
        // setShuffleMode writes the same key.
        SharedPreferences preferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null) {
            shuffle = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**************
     * UI METHODS *
     **************/
    
    private void refreshList() {
    	// The first call creates the adapter with this activity as all three listeners; later
    	// calls only swap the playlist into the existing adapter.
    	if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206380));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		
            SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                // The stored row position defaults to 0, the top of the list.
                final int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                	layoutManager.scrollToPosition(position);
                }
            }

            // On a fresh start, play the first track if the player is idle
            if (needsRefresh && playlist != null && audioService != null) {
                // Track 0 starts when the service is stopped, or paused on another playlist; a
                // service paused on this playlist stays paused.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                		|| (audioService.isPaused() && !samePlaylist)) {
                    // Start playing the first item
                    playPlaylistIndex(0);
                }
                // Cleared only inside this branch, so a later call that finds both playlist and
                // service can still start playback.
                needsRefresh = false;
            }
    	}
    }
    
    private void playPlaylistIndex(int position) {
        
    	// The playlist index is set first, even if no item or service is available to play it.
    	if (playlist != null) {
    		playlist.setCurrentIndex(position);
    	}
        
        // The recycler view is used without a null check here; the item comes from the adapter at
        // the same position.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Playback is started explicitly by the intent below rather than by auto-play.
            audioService.setAutoPlay(false);

            // Start the playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the track index in the intent, together with the playlist set
            // just before.
            intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", position);
            this.startService(intent);

            // Bind to the service if needed; otherwise refresh the seek bar now.
            trackTitleView = null;
            // Without a binding the same play intent is used to bind, and onServiceConnected
            // refreshes the controls; with a binding the seek bar is refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {

        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is active only when the service plays this playlist; otherwise it is
            // disabled.
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                // Seek bar update
                if (audioService.isPrepared()) {
                    // The maximum is the service's duration, so progress values are positions in
                    // the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title was dropped, by onStop or
                    // playPlaylistIndex, and is rewritten from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown, shown as 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Only start the updates if the track is still playing.
                    if (audioService.isPlaying()) {
                        // One update is posted here; progressUpdater keeps posting itself each
                        // second while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }


                // The seek bar updates the current position in the audio stream
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; setProgress calls from updates report
                        // fromUser false and do not seek.
                        if (fromUser && audioService != null) {

                            // Update the stream position
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                // Set the buttons for the current playback state
                boolean isPlaying = audioService.isPlaying();
                // Buttons follow the service's state, and updatePlayPauseButtons shows pause only
                // while this playlist is playing.
                updatePlayPauseButtons(isPlaying);


            } else {
                // This playlist is not playing, so disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Registered in onStart for the five service broadcasts; every broadcast is ignored while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle intents meant for this playlist
            if (isPlayingThisPlaylist()) {
                if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(action)) {

                	// The state extra holds a PlaybackState name; valueOf throws for a null or
                	// unknown name.
                	String stateName = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
                	intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                	
					switch (AudioService.PlaybackState.valueOf(stateName)) {

						// Stopped resets position and time, shows the play button, stops blinking
						// and clears the title.
						case Stopped:

						    // The track is stopped and has no valid position
						    if (seekBar == null) {
						        seekBar = (SeekBar) findViewById(R.id.seekbar);
						    }
						    if (seekBar != null) {
						        seekBar.setProgress(0);
						    }

						    setCurrentTimeText("0:00");

						    updatePlayPauseButtons(false);

						    if (blinker != null && currentTimeView != null) {
						        blinker.stop();
						        currentTimeView.setVisibility(View.VISIBLE);
						    }

						    // Clear the now playing text unless it shows the "no track" message
						    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						        // The title is cleared unless it already shows the no_track
						        // message.
						        setTrackTitle("");
						    }

						    break;

						// Preparing shows the track title and the pause button and resets the
						// progress to 0.
						case Preparing:
					        if (audioService != null) {
					            setTrackTitle(audioService.getNowPlayingText());
					        }

							// Set the buttons for the playing state
							updatePlayPauseButtons(true);

							// Stop blinking the current time text
							if (blinker != null && currentTimeView != null) {
							    blinker.stop();
							    currentTimeView.setVisibility(View.VISIBLE);
							}

							// Reset the seek bar progress to 0
							if (seekBar != null) {
							    seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							break;

						case Playing:

					        // Playing refreshes the seek bar, which posts the next progress
					        // update.
					        updateSeekBar();

							// Set the buttons for the playing state
							updatePlayPauseButtons(true);

					        // Stop blinking the current time text
					        if (blinker != null && currentTimeView != null) {
					            blinker.stop();
					            currentTimeView.setVisibility(View.VISIBLE);
					        }

							break;

						case Paused:

							// Set the buttons for the paused state
							updatePlayPauseButtons(false);

							// Blink the current time text while paused
							if (blinker != null) {
							    // Paused blinks the time text; the Stopped, Preparing and Playing
							    // cases stop it.
							    blinker.start();
							}

							break;
						}
                    
                    // Rows are redrawn after each state change so their play state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(action)) {

                	// Set the seek bar progress
                    if (seekBar != null) {
                    	// Applied only while a seek bar is cached; after onStop the position
                    	// update is skipped.
                    	final int position = intent.getIntExtra("com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

				} else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String trackTitle = intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no_track message; a non-empty one is blanked
                    // while the service is stopped unless the status already shows no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
					    trackTitle = getString(R.string.no_track);
					} else {

					    // While stopped, clear the text unless it shows the "no track" message
					    if (audioService != null
					    		&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					        trackTitle = "";
					    } 
					}
                    setTrackTitle(trackTitle);

                } else if ("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals(action)) {
                	// Nothing to do

                } else if ("com.obvenix.funny.ringtone.broadcast.ERROR".equals(action)) {

                    // Set the now playing text to the error message
                    String errorMessage = intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
    		if ("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			
    		}

    	}
    }
    
    /**
     * Registered in onStart for the manager's results; PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * install the new playlist the same way, and PLAYLIST_NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Worked out before the playlist field is replaced, so it compares the service's
            	// playlist with the old one.
            	boolean applyToServicePlaylist = audioService != null
                		&& (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
            	
                // Preserve the current repeat and shuffle modes
            	Playlist.RepeatMode repeat = getRepeatMode();
            	// The current modes are read before the new playlist is installed and then copied
            	// onto it.
            	Playlist.ShuffleMode shuffle = getShuffleMode();

            	// The loaded playlist is taken from the manager's static slot; null leaves
            	// everything unchanged.
            	Playlist loadedPlaylist = Audio206380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Apply the desired repeat and shuffle modes to the loaded playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    
                	// The service is reconciled first, then the list shows the new playlist.
                	applyLoadedPlaylist(playlist);
                	refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // The loaded playlist, now carrying the current modes, is saved back through
                    // the manager.
                    savePlaylist();

                    // A service without a playlist, or one playing the old version of this list,
                    // switches to the new object.
                    if (applyToServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the track title and seek bar
                    updateSeekBar();
                    
                    // A paused service starts the time text blinking again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the current time text while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

            	}
	    	} else if ("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// With no usable saved playlist, it is built again from the resources.
	    		startPlaylistExpand();
	    	} else if ("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean applyToServicePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
	    		
	    		Playlist.RepeatMode repeat = getRepeatMode();
	            Playlist.ShuffleMode shuffle = getShuffleMode();
	            
	            Playlist expandedPlaylist = Audio206380_PlaylistManager.getCurrentPlaylist();
	            if (expandedPlaylist != null) {
	                playlist = expandedPlaylist;
	                // Apply the desired repeat and shuffle modes to the expanded playlist
	                playlist.repeatMode = repeat;
	                playlist.shuffleMode = shuffle;

	            	applyLoadedPlaylist(playlist);
	            	refreshList();
	                
	                updateShuffleIcon(getShuffleMode());
	                updateRepeatIcon(getRepeatMode());

	                if (applyToServicePlaylist) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startPosition = 0;
	                }
	            }
	            // The progress is hidden even when the expansion produced no playlist.
	            hideRefreshAction();
	    	} else if ("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		// Nothing to do
	    	} else if ("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING hides the progress; other statuses are ignored, and a
					// name that is not a PlaylistStatus makes valueOf throw.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
    }
    
    /****************
     * SEEK METHODS  *
     **************/
    
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time text between visible and invisible; BlinkTimer decides when
     * runs happen, and start and stop come from the pause handling.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * Starts false, so the first run hides the time text and the next shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Runs on the seek bar's posted queue, refreshing position and time, and posts itself again
     * only while the service is still playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to setProgress, which the progress bar clamps
                        // to 0, and the text shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while the track is still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
     };

    /***********
     * CLICKED *
     ***********/

    @Override
    public void onTrackClick(int index) {

        // Start the track playing
        if (index >= 0) {
            // Negative indexes are ignored; any other index goes to playPlaylistIndex.
            playPlaylistIndex(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Context menu
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    	
    	// Each entry's item id is the track index and its group id the action, which is how
    	// onContextItemSelected recovers both.
    	if (playlist != null) {

    		if (playlist.isValidIndex(index)) {
    			
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                	menu.setHeaderTitle(item.title);
                	menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, matching the check in
                // startSetRingtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }

    }

    /**
     * Builds "title (artist, album, year)" with missing parts and their commas left out and the
     * URI appended for links; for example title "Song", album "X", year "1999" and no artist give
     * "Song (X, 1999)", then wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            trackTitle = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
            boolean haveAlbum = (album != null && album.length() > 0) ? true : false;
            boolean haveYear = (year != null && year.length() > 0) ? true : false;

            if (haveArtist || haveAlbum || haveYear) {
                trackTitle += " (";

                if (haveArtist) {
                    trackTitle += artist;
                    if (haveAlbum) {
                        trackTitle += ", " + album;
                    }
                    if (haveYear) {
                        trackTitle += ", " + year;
                    }
                } else if (haveAlbum) {
                    trackTitle += album;
                    if (haveYear) {
                        trackTitle += ", " + year;
                    }
                } else if (haveYear) {
                    trackTitle += year;
                }

                trackTitle += ")";
            }

            // Append the URI if appropriate
            if (item.isLink()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            // Without a title the URI is used; with neither, an empty string goes into
            // listening_to.
            trackTitle = item.uri;
        }

        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id is the track index set in onCreateTrackContextMenu.
        final int index = item.getItemId();
        Intent intent;

        if (index != -1) {
            switch (item.getGroupId()) {
            // Ringtone, notification and alarm run the same chain: write settings, then storage
            // permission, then startSetRingtone.
            case GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(REQUEST_WRITE_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                }
            }
            break;

            case GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                }
            }
            break;

            case GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(REQUEST_WRITE_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                }
            }
            break;

            case GROUP_SHARE: {
                if (shareEnabled) {
                    intent = null;

                    // Get the Playlist
                    if (playlist != null) {

                        // Get the AudioItem
                        AudioItem audioItem = playlist.getItem(index);
                        // A null item shows a toast and no share is started.
                        if (audioItem != null) {

                            String text = buildNowPlayingText(audioItem);

                            // Use the default text if there's no item to share
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start the Share Intent if we can
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case GROUP_TRACK_INFO: {
            	if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for the pending dialog, which
                        // reads this item.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PENDING_TRACK_INFO);
                    }
                }
            }
            break;

            case GROUP_SAVE: {

                // Download the track and play it
                if (playlist != null) {

                	AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded; the third download argument
                    // matches the intent's AUTOPLAY extra, true here and false for GROUP_DOWNLOAD.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            // Without a bound cache service the request goes to AudioCacheService
                            // as a DOWNLOAD intent with the application context.
                            intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }

            break;

            case GROUP_DOWNLOAD: {

                // Download the track without playing it
                if (playlist != null) {

                	AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
            }

            break;

            case GROUP_CLEAR_SAVED: {

                if (playlist != null && audioCacheService != null) {

                	AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Needs a bound cache service; otherwise the entry does nothing.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }

            break;

            case GROUP_PLAY: {
                // Play and resume both call playPlaylistIndex for the chosen track.
                playPlaylistIndex(index);

                getEventName();
                getActivityTitleForAnalytics();
            }

            break;

            case GROUP_RESUME: {
                playPlaylistIndex(index);

                getEventName();
                getActivityTitleForAnalytics();
            }

            break;

            case GROUP_PAUSE: {

                // Pause only if the selected track is the current track of the playing playlist
                if (audioService != null && playlist != null) {
                	// Pauses only when this playlist is the service's and the index is its current
                	// track; otherwise the selection is ignored.
                	boolean playing = playlist.isSameAs(audioService.getPlaylist());
                	if (playing && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
            }

            break;

            case GROUP_STOP: {

                // Stop only if the selected track is the current track of the playing playlist
                if (audioService != null && playlist != null) {
                	boolean playing = playlist.isSameAs(audioService.getPlaylist());
                	// Same check as pause, sending the stop action instead.
                	if (playing && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }

            break;

            case GROUP_START_FROM_BEGINNING: {

                // Move the playback position of the selected track back to the start
                if (audioService != null && playlist != null) {
                    // The current playing track seeks to 0 and its cached position is reset;
                    // another track only has its cached position reset; without a cache service
                    // the break skips the row refresh.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                        	audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                	} else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                    } else {
                        break;
                    }

                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
                	if (adapter != null) {
            					adapter.notifyDataSetChanged();
					}
                }
            }

            break;

            case GROUP_CLEAR_DOWNLOAD: {
                // Remove the downloaded file from the cache
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent asks the service.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        // Ask the service to remove the file from the cache
                        intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                    }
                }
            }

            break;

            default:
                // Unknown groups go to the superclass and its answer is returned directly.
                return super.onContextItemSelected(item);
            }

            result = true;
        } else {

            // An item id of -1 carries no track index, so the superclass handles it.
            result = super.onContextItemSelected(item);
        }

        return result;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /************************
     * BUTTON CLICK HANDLER *
     ************************/

    @Override
    public void onClick(View view) {

        Intent intent;

        if (view != null) {
            // A null view is ignored; unknown ids fall through the switch without effect.
            switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                    // The service plays this playlist from its current index, or 0 when there is
                    // no playlist.
                    intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause: {
            	if (audioService != null) {
            		intent = new Intent(audioService.getPauseAction(),
	                        null, this, audioService.getClass());
	            	this.startService(intent);
            	}
            }
            break;

            case R.id.stop: {
            	if (audioService != null) {
            		intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
            		this.startService(intent);
            	}
            }
            break;

            case R.id.prev: {
                // When the service plays this playlist it moves to the previous track; otherwise
                // only the local playlist's current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                		playlist.previous();
                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
                }
            }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.next: {
            	// Mirrors prev: the service moves on, or the local playlist advances as a manual
            	// step.
            	if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		this.startService(intent);
                }
                else if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                		if (adapter != null) {
                    				adapter.notifyDataSetChanged();
                }
            }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.indicator_shuffle: {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat: {
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode repeat = getRepeatMode();

                // Advance to the next repeat mode. OFF goes to ONE_TRACK, ONE_TRACK goes to ALL_TRACKS, and ALL_TRACKS goes to OFF.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        		getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
            }
        }
    }
    
    private void setTrackTitle(String title) {
        // statusText keeps the text so it can be saved and compared with the no_track message.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    private void setCurrentTimeText(String time) {
        // The view is looked up lazily because onCreate and broadcasts may call this first.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
    	// The local playlist is reshuffled every time SHUFFLE is set, even if it was already
    	// shuffled.
    	if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
    	
    	// Also update the service playlist
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service's playlist is reshuffled unless hasSameShuffleOrder says it already
            // follows the local order; with no local playlist it is always reshuffled.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffleOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        // Save the shuffle mode
        SharedPreferences preferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode and onPrepareOptionsMenu read.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // Update the shuffle icon
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
        	// SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL and any
        	// other mode restore the shuffle icon with the icon color.
        	switch (shuffle) {
                case SEQUENTIAL:
                	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            		break;
            }
        }
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
    	// The service, the local playlist, the icon and the stored preference are all updated,
    	// then the toast is shown if a message was given.
    	if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
    	
    	if (playlist != null) {
			playlist.repeatMode = repeat;
		}
    	
        updateRepeatIcon(repeat);

        // Save the repeat mode
        SharedPreferences preferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
    	// Highlight the repeat icon unless the repeat mode is OFF
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
        	// OFF shows the repeat icon in the icon color, ONE_TRACK the repeat-one icon in the
        	// accent, ALL_TRACKS the repeat icon in the accent.
        	switch (repeat) {
        		case OFF:
        			indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                	indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                	break;
                
                default:
                	indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            		break;
            }
        }
	}

	/**
	 * Exactly one of play and pause is visible whenever both buttons are found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

        // Show the pause button only while this playlist is playing
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // A missing cached button is looked up again before use.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {    
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }
    
    /**
     * Show a toast notification, such as the state of the shuffle or repeat mode.
     *
     * @param message the message to show
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Use the same toast object each time to keep toast messages from stacking up
            if (toast == null) {
                // The toast is created once with empty text and reused, so each new message
                // replaces the one on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;
    
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*************************
     * GET SERVICE SECTIONS  *
     *************************/
    
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder must be a ServiceBinder; its serviceRef gives the running AudioService
        // object.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get a reference to the actual Service object from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Sync the UI with any state change that occurred while the UI was not visible.
            updateSeekBar();
            // A service that was paused while the activity was away starts the blinking again.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the playlist with the one in the audio service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist that isSameAs this one replaces the
                // activity's copy, so activity, adapter and service share one object; a different
                // playlist is left playing; an empty or missing one receives this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of this playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // The service does not have a playlist, so give it the current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start, play the first track if the player is idle, as refreshList does
                if (needsRefresh) {
                    // The same autoplay rule as refreshList: stopped, or paused on another
                    // playlist, starts track 0.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playPlaylistIndex(0);
                    }
                    needsRefresh = false;
                }
            }

            // Update the UI for the playlist playback mode information
            updateShuffleIcon(getShuffleMode());
            // Icons are refreshed from the stored modes once the service is known.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // Get a reference to the actual Service object from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at this activity's cache file as soon as it connects.
            audioCacheService.select("Audio206380_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    
    /*****
     * PLAYLIST EXPANSION AND REFRESH ACTION *
    *****/
    private void startPlaylistExpand() {
    	// Hands the manager a configured expander's playlist through the static slot plus the
    	// resource ids to expand; with SAVE_AFTER_EXPANDING the manager also saves it, and the
    	// result comes back as PLAYLIST_EXPANDED.
    	Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206380_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio206380/playlist_682429_672437_206380";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio206380_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206380_track_files);
		intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206380_track_titles);
		intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206380_track_descriptions);
		intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206380_track_types);
		intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206380_playlist.json");
    	intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);		
    	// Shows the progress at once, or once the menu exists.
    	showRefreshAction();
    }

    private void hideRefreshAction() {
    	// Collapses the progress if the item exists, and always drops a deferred request.
    	if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }

    private void showRefreshAction() {
    	// Without the menu item yet, the request is recorded for onCreateOptionsMenu.
    	if (refreshMenuItem != null) {
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    	} else {
    		// The menu is not created yet, so show the progress once it is
    		startProgressWhenReady = true;
    	}
    }

    /**
     * Keeps the cache entries of the playlist in sync with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execution; doInBackground reads the activity's playlist and services
         * through it on a worker thread.
         */
        Audio206380 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist and a bound cache service nothing changes and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // isCurrent is decided against that empty item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clear the downloaded flag when the cached file is gone
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued entries for cacheable non-live
                                // items start downloading.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // An entry marked playing or streaming that is not the current
                                    // item of this playlist is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files on
                    // disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The result tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*****************
     * PLAYLIST TAGS *
     ****************/

    // Group ids that identify the context menu function
    private static final int GROUP_RINGTONE = 1;
    /**
     * Menu group ids name the context menu action; onCreateTrackContextMenu sets them and
     * onContextItemSelected switches on them, with the item id carrying the track index.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_SAVE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CLEAR_SAVED = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START_FROM_BEGINNING = 18;
    private static final int GROUP_CLEAR_DOWNLOAD = 19;

    /**
     * Track info dialog
     */
    static final int DIALOG_TRACK_INFO = 2;

    // Track info in progress dialog
    static final int DIALOG_PENDING_TRACK_INFO = 3;
}
