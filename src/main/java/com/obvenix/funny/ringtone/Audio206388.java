/*
 * Runs one audio playlist page. It shows the tracks in a RecyclerView through PlaylistAdapter and
 * drives playback by binding to AudioService and sending it intents whose actions the service
 * itself supplies. The playlist is either built straight from resource arrays in onCreate or, when
 * expandable, requested from the Audio206388_PlaylistManager service, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and resync the service's copy. onStart binds the player
 * service and registers three broadcast receivers, and onStop unbinds and unregisters them, so
 * service updates reach the page only between those calls. Shuffle and repeat modes live in one
 * shared preferences file and are read back on each use, while sound setting and track info each
 * run through their own permission, task and dialog chains.
 */
package com.obvenix.funny.ringtone;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Shows the playlist of this audio page and controls its playback through the audio service (AudioService).
 */
public class Audio206388 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /** The request code of the write system settings screen */
    private static final int RC_WRITE_SETTINGS = 50;

    private static boolean initialized = true;

    /** The navigation helper */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The toolbar swatch color */
    private int toolbarSwatchColor;

    /** The audio service that performs all the playback stuff */
    private AudioService audioService;

    /** The audio cache service */
    private AudioCacheService audioCacheService;

    /** Cache service bound flag */
    private boolean cacheServiceBound;

    /** The cache state update task */
    private CacheStateUpdateTask cacheStateTask;

    /** Updates the cache state of the playlist's tracks */
    final class CacheStateUpdateTask extends AsyncTask {

        /**
         * The owning page, read for every field the task touches; it must be assigned before
         * execute, because doInBackground dereferences it with no null check.
         */
        Audio206388 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean result;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service counts as playing this page only when its playlist isSameAs
                    // ours. Otherwise currentItem becomes AudioItem.empty(), so the isSameAs
                    // checks below compare each track against that placeholder instead of the
                    // service's real track.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    result = false;
                    // isCancelled is checked on every pass, so a cancel(true) from onStop ends the
                    // scan after the current track instead of walking the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // The flag is cleared when caching is off or the file is no longer
                                // on disk. Example: caching is enabled but the cached file was
                                // deleted, so cachedFileExists is false, the flag is cleared and
                                // result becomes true.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.cachedFileExists(key))) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only entries still QUEUED are started, and only for cacheable,
                                // non-live items. The arguments match the plain Download menu
                                // action, while Download and play passes true as the last
                                // argument.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlaylistPlaying || !isCurrentItem)) {
                                    // A track left marked PLAYING or STREAMING is reset to STOPPED
                                    // whenever it is not the current track of a service playing
                                    // this list. The current track is excluded here, so it is
                                    // never reset just before its real state is written below.
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When the service is
                            // neither playing nor paused, the entry keeps whatever state it had.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, playing states cannot be checked, so only the downloaded
                    // flags are brought back in line with the files on disk.
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).downloaded
                                    && !(cachingEnabled && activity.cachedFileExists(key))) {
                                activity.audioCacheService.setDownloaded(key, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }

            // The task is a raw AsyncTask, so the flag travels as an Object and onPostExecute
            // casts it back to Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object genericResult) {
            Boolean cacheChanged = (Boolean) genericResult;
            // The list is redrawn only for an uncancelled run that changed something, because
            // notifyDataSetChanged rebinds every visible row.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The play list that's showing in the UI */
    private Playlist playlist;

    /** The task that loads the playlist */
    private PlaylistLoadTask pendingPlaylistTask;

    /** The audio service connection */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder, and the service instance is taken from
            // its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // onStop stops the blink timer, so a paused service resumes the blinking time display
            // when the page reconnects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {

                // If the service already has a playlist, compare it to our playlist

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this page's playlist but is set not to autoplay, so
                // binding alone never starts audio.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // If no playlist in service, attach ours to the service

                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {

                    // If service already has the same playlist, replace ours with the one that
                    // the service has, so we have the same playlist object.

                    if (playlist.isSameAs(servicePlaylist)) {

                        // Adopting the service's own object means index and state changes the
                        // service makes later are seen directly by the page and by its adapter.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update the list adapter

                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // On a fresh start (no saved state) the first track is started once the service is
                // connected, if as in refreshPlaylistView the service is stopped or paused on a
                // different playlist. The flag is then cleared so that rebinding does not restart
                // playback.
                if (needsInitialLoad) {
                    // Example: a service that is playing anything, or is paused on this same list,
                    // is left alone. A stopped service, or one paused on another list, starts
                    // track 0 of this page.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }

                    needsInitialLoad = false;
                }
            }

            // The indicators are redrawn from the saved preference values, which may have changed
            // on another page while this one was unbound.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its last value.
            serviceBound = false;
        }
    };

    /** The cache service connection */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this page's own cache data file.
            audioCacheService.select("Audio206388_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A pending playlist task is dropped once the cache service goes away.
            pendingPlaylistTask = null;
        }
    };

    /** The cache service broadcast receiver */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Whether we're bound to the audio service */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. onStart checks it so a second bind is not made
     * before the first connects, and onStop checks it so a connection that never completed is
     * still unbound. onServiceConnected leaves it set.
     */
    private boolean serviceBindPending = false;

    /** Whether the ringtone context menu item is enabled */
    private boolean ringtoneEnabled = true;

    /** Whether the notification sound context menu item is enabled */
    private boolean notificationEnabled = true;

    /** Whether the alarm sound context menu item is enabled */
    private boolean alarmEnabled = true;

    /** Whether the share context menu item is enabled */
    private boolean shareEnabled = true;

    /** Whether the action menu entry for sharing is enabled */
    private boolean showShareAction = true;
    /**
     * The refresh item from the last created options menu. It is null before the menu exists or
     * when needRefreshAction is false, and then showRefreshItem only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show refresh progress, made before the menu item existed.
     * onCreateOptionsMenu acts on it and it is kept across instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only when the playlist is
     * expandable and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays. It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a page created without saved state. It is cleared by whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a bound service, so
     * the automatic first play is tried once.
     */
    private boolean needsInitialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingForConfigChange;
    /**
     * Drives whether onPrepareDialog fills the track info dialog. The dialog's OK and cancel
     * handlers clear it, and it is saved so a recreated page shows the dialog again.
     */
    boolean showingTrackInfo;

    /** The text view that shows the title of the currently playing track */
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing and
     * saved with the instance state, and the receivers compare it with the no_track string before
     * blanking the title.
     */
    private String statusText;

    /** The text view that shows the current playback time */
    private TextView currentTimeView;

    /** The text view that shows the total track time */
    private TextView totalTimeView;

    /** The playback seek bar */
    private SeekBar seekBar;

    /** Whether the current time view is shown in the next blink step */
    private boolean blinkVisible = false;

    /** The RecyclerView that displays the audio items */
    protected RecyclerView recyclerView;

    /** The layout manager of the RecyclerView */
    protected LinearLayoutManager layoutManager;

    /** Get the names of the parent activity classes */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Get the analytics title for the activity */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206388_activity_title);
    }

    /**
     * Get the type for this activity (for use by analytics).
     *
     * @return The type for this activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker decides whether the parent page can be reached, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The request type and the index of the track for which a context menu option is pending at the next permission result
     */
    private int pendingPermissionType = -1;
    /**
     * -1 means nothing is pending. Both pending fields are always set and cleared together, and
     * they survive the round trip through the system dialogs only while this instance lives.
     */
    private int pendingPermissionIndex = -1;

    /** Intercept and handle results from the permissions request */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request codes 1 to 3 are the context menu group ids, passed as request codes by
        // applySoundWithPermission, and each one maps to a RingtoneManager sound type.
        // pendingPermissionIndex is read here before it is cleared below.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including a denial, an empty
        // (cancelled) result or an unrelated request code, so a stale index can never be reused.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /** Called when the system settings activity exits */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the write-settings grant is checked again directly with
        // canWriteSettings.
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission was granted, do the task again
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    // Re-entering this method may still ask for the storage permission, so a sound
                    // is only set once both grants are in place.
                    applySoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206388_activity_title);

        // Initialize the music controls view

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            if (controlsView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later. The other buttons only need a click listener, so they stay local.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Changes in content do not change the layout size of the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name id as not yet looked up, so the lookup runs only once per
        // instance.
        if (appNameId == -1) appNameId = AppDefaults.getAppNameId(this);

        boolean loadPlaylistPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata fetch that was in progress, or an info dialog that was open, means the
            // recreated page is about to show track info again; that shortens the playlist age
            // limit below.
            loadPlaylistPending = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may start playback on its own; a recreated page keeps whatever the
        // service is doing.
        needsInitialLoad = savedInstanceState == null;

        // While the manager is still loading or expanding for this page, no new request is made;
        // the broadcast from the running job delivers the playlist instead.
        if (!Audio206388_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist is expandable depending on the track type and file arrays, and that
            // decides whether it is loaded through the manager or built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206388_track_types, R.array.Audio206388_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs = 86400000; // 24 hours
                if (showingTrackInfo || loadPlaylistPending) {

                    // Prevent reload when automatically showing the metadata

                    maxAgeMillisecs = 0;
                }

                // The load request carries the age limit to the manager service, and its result
                // arrives later through PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed playlist is built at once from the resource arrays, with the saved
                // shuffle and repeat modes, and shown with no service round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Audio206388/playlist_682429_672437_206388";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio206388_track_files, R.array.Audio206388_track_titles, R.array.Audio206388_track_descriptions, R.array.Audio206388_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags were not restored from state, so they are recomputed from the same
                // resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio206388_track_types, R.array.Audio206388_track_files);
            }

            if (Audio206388_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress keeps showing its refresh progress on the new
                // page.
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads

        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial display rotation

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the colors from the toolbar theme.
        applyColorTheme(-1);
    }

    /** The play button */
    private ImageButton playButton;

    /** The pause button */
    private ImageButton pauseButton;

    int appNameId = -1;

    /** Apply the color theme to the player controls */
    private void applyColorTheme(int requestColor) {

        // -1 means no explicit color, so the active color comes from the toolbar theme's
        // foreground. If that theme id is 0, activeColor keeps its current value.
        if (requestColor == -1) {

            // Use the toolbar theme color as the active indicator color

            int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarThemeResourceId));
            }
        } else {
            activeColor = requestColor;
        }

        // The inactive color falls back to the active one and is only refined when the toolbar
        // theme resolves. Transport controls, title and times use the active color, while the
        // shuffle and repeat indicators start inactive until updateShuffleIcon or updateRepeatIcon
        // recolor them by mode.
        inactiveColor = activeColor;

        int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeResourceId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /** The active and inactive indicator colors */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /** Play the clicked track */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Fill the context menu of a track */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the track position, and
        // onContextItemSelected reads both back. Example: the ringtone entry for track 3 is added
        // with group 1 and id 3.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; the other entries are still added
                // with a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone radio, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the page's playlist and to the service's playlist, which may be the same
     * object. The service list is reshuffled only when its order differs from the page's, so a
     * shared or already matching list keeps the order just made. The mode is then committed to the
     * shared preferences that getPlaylistMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameShuffleOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the page's playlist, redraws the indicator, and commits
     * the mode under REPEAT_MODE in the same preferences file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Perform the selected context menu action; the group id identifies the action */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result;

        // The item id carries the track position, with -1 meaning no track, and the group id
        // selects the action. Every handled group returns true even when its action is disabled
        // and nothing happens.
        int which = item.getItemId();
        if (which != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // When settings are already writable, the break skips the write-settings
                        // request and goes straight to the storage permission step.
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, which);
                            break;
                        }
                        requestWriteSettings(1, which);
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, which);
                            break;
                        }
                        requestWriteSettings(2, which);
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, which);
                            break;
                        }
                        requestWriteSettings(3, which);
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(which);
                            if (selectedItem != null) {
                                // Builds the shared "listening to" text from the track's title,
                                // album, artist, genre and link.
                                String text = describeItem(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is stored first because showDialog calls onPrepareDialog,
                            // which reads pendingTrackInfoItem to start the metadata fetch.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_METADATA_ID);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);

                        // Don't download live items

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                // Without a bound cache service, the same download is requested by
                                // starting the service with a DOWNLOAD intent, whose AUTOPLAY
                                // extra mirrors the last argument of the direct call.
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);

                        // Don't download live items

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                                // The break skips the intent fallback once the bound service has
                                // taken the request.
                                break;
                            }
                            Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the selected track.
                case 14:
                case 15: // Play
                    playTrackAt(which);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause acts only when the service plays this page's list and the selected row
                    // is its current track; for any other row nothing happens.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current track, the service seeks to 0 and the stored cache position is
                // reset. For any other track, only the stored cache position is reset, and only if
                // the cache service is bound. The list is redrawn only when something was actually
                // reset.
                case 18: // Restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean positionReset;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(which), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(which), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete the cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                // The break skips the intent fallback once the bound service has
                                // handled the delete.
                                break;
                            }
                            Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, whether or not its action ran.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /** Create the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share entry is pinned to the action bar, and the refresh entry is kept only for
        // expandable playlists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // A progress request made before the menu existed is carried out now that the
                // refresh item has been found.
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Cancel the pending track info task */
    @Override
    protected void onDestroy() {
        // The track info task is cancelled so its listener does not post a dialog to a destroyed
        // page.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /** Return the "listening to" text for an item */
    private String describeItem(AudioItem item) {
        // With no item, or an item with neither title nor uri, the described part is empty and
        // only the listening_to wrapper remains.
        String describedItem = "";

        if (item != null) {
            String title = item.title;

            // An untitled track is described by its uri alone.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    describedItem = item.uri;
                }
            } else {
                StringBuilder description = new StringBuilder();

                description.append(title);

                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                // Only the fields that are present go inside the brackets, in the order album,
                // artist, genre. Example: title "Song", artist "Band", no album or genre gives
                // "Song (Band)".
                if (hasAlbum || hasArtist || hasGenre) {
                    description.append(" (");

                    if (hasAlbum) {
                        description.append(album);
                        if (hasArtist) {
                            description.append(", ");
                            description.append(artist);
                        }
                        if (hasGenre) {
                            description.append(", ");
                            description.append(genre);
                        }
                    } else if (hasArtist) {
                        description.append(artist);
                        if (hasGenre) {
                            description.append(", ");
                            description.append(genre);
                        }
                    } else if (hasGenre) {
                        description.append(genre);
                    }

                    description.append(")");
                }

                // Link items also get their uri appended after a space.
                if (item.isLink()) {
                    if (description.length() > 0) {
                        description.append(" ");
                    }

                    description.append(item.uri);
                }

                describedItem = description.toString();
            }
        }

        return getString(R.string.listening_to, describedItem);
    }

    /** Perform the appropriate action for the selected item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case R.id.share: {

                String text = "";
                // The service's now-playing text is preferred while it is prepared, unless it is
                // just the no_track placeholder. A link item also gets its uri appended.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the shared text falls back to "listening to" plus the
                // app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                result = true;

                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }

                result = true;

                break;
            case R.id.refresh:
                // The scroll position is saved first because expansion replaces the list, and
                // refreshPlaylistView restores that position afterwards.
                saveListIndex();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                // Shuffle selections report false, so super.onOptionsItemSelected still runs for
                // them after the mode is set.
                result = false;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                result = false;

                break;

            case R.id.repeat_mode_off:
                // Repeat modes are changed only while a playlist exists; otherwise the selection
                // falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else result = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else result = false;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else result = false;

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;

                break;
            default:
                result = false;

                break;
        }

        // Unhandled or false results are passed on to super.onOptionsItemSelected.
        return result ? result : super.onOptionsItemSelected(item);
    }

    /** Check the current shuffle and repeat modes in the menu */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The submenus are checked from the saved preferences rather than from the playlist, so
        // they agree with the indicator icons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleSubMenuItemResId = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleSubMenuItemResId);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatSubMenuItemResId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatSubMenuItemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatSubMenuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubMenuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatSubMenuItemResId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatSubMenuItemResId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings() {

        // Below Android 6.0 writing system settings needs no runtime grant, so the check always
        // passes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Request write system settings permission */
    private void requestWriteSettings(int type, int which) {
        // Save which ringtone type we need to request permissions for

        pendingPermissionType = type;
        // The pending type and index tell onActivityResult what to retry once the system
        // write-settings screen returns.
        pendingPermissionIndex = which;

        String permissionRequest = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int button) {

                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings screen for this package, and
                        // onActivityResult picks up RC_WRITE_SETTINGS when it closes.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.obvenix.funny.ringtone"));

                        startActivityForResult(intent, RC_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // A refusal or any other button drops the pending request, so a later
                        // result cannot replay it.
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Dismissing the dialog without a button also drops the pending request.
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showPermissionDialog(permissionRequest, buttonClickListener, cancelListener);
    }

    /** Set the sound once the write external storage permission is granted */
    private void applySoundWithPermission(int type, int which) {
        // Save which ringtone type we need to request permissions for

        pendingPermissionType = type;
        // The pending fields are set again here because this is also the entry point when settings
        // were already writable.
        pendingPermissionIndex = which;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If we should show the system permission rationale, show our own first

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, so
                                // onRequestPermissionsResult can map the answer back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio206388.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), buttonClickListener, cancelListener);
            } else {
                // The sound type doubles as the request code here too.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has been granted, so set the sound

            switch (type) {
                case 1:
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Once the sound has been handed off, the pending request is finished and cleared.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /** Return the ringtone type name */
    private String getRingtoneTypeName(int type) {
        // Turns a RingtoneManager type into its display name for error toasts; any other type
        // throws IllegalArgumentException. Every caller here passes one of the three sound
        // constants.
        String typeNameString;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameString = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameString = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameString = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeNameString;
    }

    /** Start the set ringtone service */
    private void startSetRingtone(int which, int type) {
        // Sound setting needs mounted external storage, then a playlist, a valid index and a
        // non-live track. Ringtones additionally need a phone radio. Each failure shows its own
        // toast, and only when every check passes is SetRingtoneService started with the item, the
        // playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null and falls through to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }

                if (item != null) {
                    // Don't try to set a live stream as the sound

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Don't allow ringtone setting on devices with no phone service

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /** Save the list position when the activity is paused */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause means the scroll position and player state are stored before the
        // page can be stopped or killed.
        saveListIndex();

        retainingForConfigChange = false;
    }

    /** Save the current list index for the next time the activity is created */
    private void saveListIndex() {

        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION means none is fully visible, for example
            // an empty list, and is stored as 0 so refreshPlaylistView always scrolls to a valid
            // position.
            int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition(); // index of first completely visible position
            if (lastPosition == RecyclerView.NO_POSITION) {
                lastPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Save the list position

                    editor.putInt("listIndex", lastPosition);

                    // Save the player state and the current track

                    if (playlist != null) {
                        // The player state and current index go into the page's own preferences,
                        // which are separate from the shared file that holds the shuffle and
                        // repeat modes.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Handle the player control buttons */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the page's playlist to the service and asks it to play the list's current
            // index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and Next go through the service only while it is playing this list.
                // Otherwise they just move the page list's cursor and redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and confirms the new mode with
                // a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** The display rotation when the activity was created */
    private int displayRotation = -1;

    /** The player type, stream or previews */
    private PlayerType playerType = PlayerType.STREAM;

    /** A receiver registered to receive intents for changes in audio playback status */
    private AudioServiceReceiver audioServiceReceiver;

    /** A receiver registered to receive intents for changes in the ringtone set status */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** A receiver registered to receive intents for changes in the playlist manager status */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast receiver class to handle service messages */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(action)) {

                    String stateValue = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
                    intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);

                    // The STATE extra is expected to hold a PlaybackState constant name, since
                    // valueOf rejects anything else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar also restarts the once-per-second progress updates
                            // while playing.
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // A track being prepared starts from zero, so the bar and the time
                            // text are reset before any position broadcast arrives.
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player blanks the title, unless it already shows the
                            // no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when it is missing.
                        int position = intent.getIntExtra("com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingTitle = intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder. A non-empty text
                    // that arrives while the service is stopped blanks the title instead, unless
                    // the title already shows no_track.
                    if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                        nowPlayingTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = "";
                    }
                    setTrackTitle(nowPlayingTitle);
                } else if (!"com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obvenix.funny.ringtone.broadcast.ERROR".equals(action)) {
                    // An error broadcast replaces the title with its message; without a message
                    // the title is left as it was.
                    String errorMessage = intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Broadcast receiver class to handle ringtone set responses */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvenix.funny.ringtone.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Broadcast receiver class to handle playlist loading or expansion messages */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playServicePlaylist = true;
                // Whether the service should take the new list is decided before the playlist
                // field is replaced. It does when the service has no playlist, or has one that
                // isSameAs the old page list, but not when it plays another list or is not bound.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playServicePlaylist = false;
                }
                // The saved modes are read first and applied to the loaded list, so a stored
                // playlist cannot bring back older shuffle or repeat settings.
                Playlist.RepeatMode replaceServiceRepeatMode = getRepeatMode();
                Playlist.ShuffleMode replaceServiceShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio206388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = replaceServiceRepeatMode;
                    playlist.shuffleMode = replaceServiceShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager with the current
                    // modes.
                    savePlaylist();

                    if (playServicePlaylist) {
                        // Update the play queue with the new playlist

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this list gets its blinking time display back after
                    // the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, it is rebuilt by expansion from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, minus the save, since the expand request already asks the
                // manager to save afterwards. The refresh progress is hidden whether or not a
                // playlist arrived.
                boolean playServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playServicePlaylist = false;
                }
                Playlist.RepeatMode replaceServiceRepeatMode = getRepeatMode();
                Playlist.ShuffleMode replaceServiceShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio206388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = replaceServiceRepeatMode;
                    playlist.shuffleMode = replaceServiceShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playServicePlaylist) {
                        // Update the play queue with the new playlist

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra must name a PlaylistStatus constant. Only an expansion
                    // error needs handling, which stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Hand a new playlist to the audio service, keeping the service's current track */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service the new playlist while keeping the service's current track. When the
        // service has a list that does not match the page's, and the new list is not isSameAs it,
        // the method returns without touching the service. Both callers assign the playlist field
        // before calling, so the matches check compares against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.logState();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old list's current index is trusted only while it still points at the
                    // item the service is playing. Otherwise that item is looked up in the new
                    // list, first as an object and then by uri. Example: the service plays an item
                    // that moved from index 2 to 5, so the new list's current index becomes 5.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state, so saveListIndex records
                // the real state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** The handler used to post to the UI thread */
    private final Handler handler = new Handler();

    /** Set the current time view text */
    private void setCurrentTimeText(String text) {
        // The view is looked up lazily, because onStop and playTrackAt can drop or replace cached
        // views.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Set the total time view text */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Update the seek bar */
    private void updateSeekBar() {
        // The seek bar is looked up again on each call and is enabled only while the service plays
        // this page's list. Its maximum is the track duration, and an unknown position or duration
        // (-1) is shown as 0:00. While playing, a progress update is scheduled one second out, and
        // only changes made by the user are sent to the service as seeks.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title has not been set since playTrackAt or
                    // onStop, so the service's now-playing text is shown now.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the current time text
                    int serviceProgress = audioService.getCurrentPosition();
                    if (serviceProgress != -1) {
                        seekBar.setProgress(serviceProgress);

                        setCurrentTimeText(TimeFormatter.format(serviceProgress));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    // Update the total time text
                    int serviceDuration = audioService.getDuration();
                    if (serviceDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(serviceDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Periodically update the progress bar while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar targetSeekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls report fromUser as false, so only a drag
                        // by the user seeks the service, and only while it plays this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // The Play and Pause buttons follow the service's playing state each time the bar
                // is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Update the shuffle mode icon */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Sequential mode shows the plain shuffle icon in the inactive color. Shuffle mode only
        // recolors the current drawable to the active color.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Update the repeat mode icon */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
        // drawable and differ only in color.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Update the Play and Pause buttons */
    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown instead of Play only when the service is playing this page's list, so
        // another page's playback leaves Play visible here.
        boolean showPauseButton = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Blinks the current time view while playback is paused */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time view between visible and invisible; blinkVisible
            // holds the state for the next tick.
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

    /** Update the seek bar progress once per second */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms for as long as the service reports playing, so the
            // chain ends by itself when playback stops. It reads the seekBar field, which onStop
            // sets to null, so no further update runs after the page stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);

                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Play the track at the given index */
    private void playTrackAt(int index) {
        // The current index is set first, so the page list shows the selection even when no
        // service is available to play it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has a row at this index and a service instance is
        // known. The service is given the page's list, set not to autoplay, and sent a play intent
        // carrying the index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", index);
            startService(audioServiceIntent);

            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                // When not bound, the page binds again using the play intent, and
                // onServiceConnected refreshes the controls once it connects.
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Load the saved playlist */
    private void loadPlaylist(long maxAgeMillisecs) {

        // The manager reads the playlist file named here, applying the age limit, and answers with
        // one of the PlaylistManager broadcasts.
        Intent playlistIntent = new Intent("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.LOAD", null, this, Audio206388_PlaylistManager.class);
        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206388_playlist.json");
        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(playlistIntent);
    }

    /**
     * The dialog ID for the track info dialog
     */
    static final int DIALOG_TRACK_INFO_ID = 2;

    /**
     * The cancelable progress dialog that's displayed while getting the metadata
     */
    static final int DIALOG_GETTING_METADATA_ID = 3;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to save the scroll offset.
     */
    private View trackInfoView;

    /**
     * The description's scroll offset, restored from state and reapplied after the dialog is
     * filled.
     */
    int trackInfoScrollY;

    /**
     * The info dialog's texts. They are filled by showTrackInfo and kept across recreation so a
     * restored dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose metadata is being fetched. It is parceled into the saved state so a
     * recreated page can restart the fetch when the progress dialog is shown again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The asynchronous task that's used to fetch the track metadata
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last URL that fetched bad metadata (prevents endless retries for the same file)
     */
    volatile String lastBadHtml;

    /**
     * Managed dialogs: the info dialog clears showingTrackInfo on OK or cancel, and the progress
     * dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_METADATA_ID: {
                // A cancelable progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // removeDialog discards the managed instance, so the next showDialog
                            // builds a fresh one and onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_GETTING_METADATA_ID);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog, so the info dialog is refilled from the trackInfo fields and
        // each metadata fetch starts here, including when the progress dialog is restored after
        // recreation.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Only fill the dialog when it's supposed to be showing
                // and there's a valid view to show it in

                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show or hide the artist fields

                    View artistHeadingField = trackInfoView.findViewById(R.id.artist_heading);
                    View artistFieldSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingField != null) {
                            artistHeadingField.setVisibility(View.VISIBLE);
                        }
                        if (artistFieldSeparator != null) {
                            artistFieldSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingField != null) {
                            artistHeadingField.setVisibility(View.GONE);
                        }
                        if (artistFieldSeparator != null) {
                            artistFieldSeparator.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the album fields

                    View albumHeadingField = trackInfoView.findViewById(R.id.album_heading);
                    View albumFieldSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingField != null) {
                            albumHeadingField.setVisibility(View.VISIBLE);
                        }
                        if (albumFieldSeparator != null) {
                            albumFieldSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingField != null) {
                            albumHeadingField.setVisibility(View.GONE);
                        }
                        if (albumFieldSeparator != null) {
                            albumFieldSeparator.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the year fields

                    View yearHeadingField = trackInfoView.findViewById(R.id.year_heading);
                    View yearFieldSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeadingField != null) {
                            yearHeadingField.setVisibility(View.VISIBLE);
                        }
                        if (yearFieldSeparator != null) {
                            yearFieldSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingField != null) {
                            yearHeadingField.setVisibility(View.GONE);
                        }
                        if (yearFieldSeparator != null) {
                            yearFieldSeparator.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the Shoutcast fields

                    View shoutcastHeadingField = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastFieldSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingField != null) {
                            shoutcastHeadingField.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastFieldSeparator != null) {
                            shoutcastFieldSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingField != null) {
                            shoutcastHeadingField.setVisibility(View.GONE);
                        }
                        if (shoutcastFieldSeparator != null) {
                            shoutcastFieldSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Show or hide the description fields

                    View descriptionHeadingField = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionFieldSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingField != null) {
                            descriptionHeadingField.setVisibility(View.VISIBLE);
                        }
                        if (descriptionFieldSeparator != null) {
                            descriptionFieldSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be clamped by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingField != null) {
                            descriptionHeadingField.setVisibility(View.GONE);
                        }
                        if (descriptionFieldSeparator != null) {
                            descriptionFieldSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

            }
            break;

            case DIALOG_GETTING_METADATA_ID: {

                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Fetch the stream metadata unless this URL already failed
                        if (isHtmlChanged(item.uri)) {
                            pendingTrackInfoItem = item;

                            MetadataFetchTask postInfoTask = new MetadataFetchTask(new Audio206388_LookupListener(this, item));

                            trackInfoTask = postInfoTask;
                            postInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackDetailsListener metadataListener = new Audio206388_TrackDetailsListener(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask postInfoTask = new AssetTrackInfoTask(metadataListener);

                            trackInfoTask = postInfoTask;

                            try {
                                // Make a full path for the asset file (including any folder name)

                                String url = item.uri;
                                // The playlist may still be loading when the dialog is restored.
                                String folderName = playlist != null ? playlist.folder : null;
                                // Assets are opened under the playlist folder when there is one.
                                // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                                String path = (folderName != null && !"".equals(folderName)) ? folderName + "/" + url : url;

                                postInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException exception) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the info is shown through a posted task instead.
                                exception.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio206388_ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Any other track is read by uri on a background task.
                            FileTrackInfoTask postInfoTask = new FileTrackInfoTask(metadataListener);

                            trackInfoTask = postInfoTask;
                            postInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore with nothing pending, the
                    // progress dialog is removed and the user is told the info could not be got.
                    if (handler != null) {
                        handler.post(new Audio206388_TrackInfoErrorToast(this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /** Return whether the URL differs from the last one that failed */
    private boolean isHtmlChanged(String url) {
        // A null url never counts as changed.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Return whether the cached file of a track exists */
    private boolean cachedFileExists(String uri) {
        // A cached file exists only when the cache service is bound, the uri is non-empty and the
        // service's file path points to an existing file.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * The fetch state is cleared at once, and the UI work is posted to the handler. The posted
     * step removes the progress dialog, fills the trackInfo fields from the item and metadata, and
     * opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_METADATA_ID);

                    // TrackMetadata.empty() is compared by reference and means nothing was fetched.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty stream title is placed under the item title, separated by a
                        // blank line.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The Shoutcast block has one line each for status, current and unique
                        // listeners, peak listeners, max listeners and bitrate. Any non-zero
                        // status counts as online.
                        String status = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so the dialog hides those sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved so the metadata fetch restarts after recreation.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Track if the info dialog is showing
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If showing the info dialog, save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is read here, so the restored dialog reopens at the same
                // place.
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info content
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Bind to the audio service and register to listen for messages from the services */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start, so a change made in the preferences applies the next time the page
        // is shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed, and the connection callback completes
        // the setup.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent playerIntent = new Intent("com.obvenix.funny.ringtone.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);

            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter listenFilter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
            listenFilter.addAction("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            listenFilter.addAction("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED");
            listenFilter.addAction("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED");
            listenFilter.addAction("com.obvenix.funny.ringtone.broadcast.ERROR");

            listenFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, listenFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter listenFilter = new IntentFilter("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
            listenFilter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");

            listenFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, listenFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter listenFilter = new IntentFilter("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listenFilter.addAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listenFilter.addAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listenFilter.addAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listenFilter.addAction("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.broadcast.ERROR");

            listenFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, listenFilter);
            }
        }

        // Refreshes the controls, or disables the bar, from whatever service state is already
        // known.
        updateSeekBar();
    }

    /** Save an expandable playlist, unbind from the audio service and unregister the receivers */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio206388_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            // The cache scan must not keep running after the page is stopped.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // The receivers registered in onStart are removed here, so broadcasts reach the page only
        // between onStart and onStop. A bind still waiting for its connection is released too.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindPending = false;
        }

        // A paused time stops blinking here and blinks again once the service reconnects.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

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

        // The cached views are dropped, so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /** Apply the toolbar swatch colors to the music controls */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the background stays unchanged. The text color still
        // becomes the controls' active color.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Reload or expand the playlist when the activity restarts */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. The manager's saved status picks the
        // path: an expanded list is expanded again, and a saved one is reloaded with a 24 hour
        // limit.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio206388_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000;

                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being handed over for a configuration change.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Return whether the audio service is playing this playlist */
    private boolean isPlayingThisPlaylist() {

        // The rule most controls use to decide whether the service's state belongs to this page.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.SAVE", null, this, Audio206388_PlaylistManager.class);
        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206388_playlist.json");
        // The playlist is handed over through a static field, because the SAVE intent carries only
        // the file name.
        Audio206388_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    private void expandPlaylist() {

        // Builds an expander playlist with no tracks added as the manager's current playlist, and
        // passes the track array ids so the manager adds the tracks itself. The result comes back
        // as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
        Intent playlistIntent = new Intent("com.obvenix.funny.ringtone.Audio206388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206388_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio206388/playlist_682429_672437_206388";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.activityClassName = getClass().getName();

        Audio206388_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Add the expander arrays resource identifiers

        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206388_track_files);
        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206388_track_titles);
        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206388_track_descriptions);
        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206388_track_types);

        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206388_playlist.json");
        playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        showRefreshItem();
    }

    /** Show the playlist in the list view */
    private void refreshPlaylistView() {

        // The adapter is created once and afterwards only given the new playlist. The saved scroll
        // index is restored from the page's preferences.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206388));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                // Restore the list index

                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // The fresh-start autoplay runs here when the service is already bound; otherwise
            // onServiceConnected runs it.
            if (needsInitialLoad && playlist != null && audioService != null) {
                // Check if the playlist and the playlist of the audio service are the same
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                needsInitialLoad = false;
            }
        }
    }

    /** Return the repeat mode */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is turned back into an enum, with OFF as the default. The playlist and
        // service fallbacks are reached only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /** Return the shuffle mode */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /** Show a permission dialog */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener, which tells them apart by the button argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** Check if the device has phone service */
    private boolean hasPhoneService() {
        // The device counts as having phone service unless TelephonyManager reports
        // PHONE_TYPE_NONE; a missing TelephonyManager also counts as having it.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /** Show the refresh progress in the refresh menu item, or remember to do so once the item exists */
    private void showRefreshItem() {

        // A request made before the menu exists is stored and carried out by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Hide the refresh progress in the refresh menu item */
    private void hideRefreshItem() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels any deferred show request, so a later menu creation does not bring the
        // progress back.
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so a missing view still leaves the text
        // saved and comparable.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
