/*
 * Shows one bundled audio playlist as a list with player controls and drives a separate playback
 * service by sending it intents, while a bound connection gives direct access to that service for
 * state, position and seeking. The playlist is built straight from resource arrays or, when
 * expandable, obtained from a playlist manager service whose broadcasts hand back the loaded or
 * expanded list, which the activity then shares with the playback service. Playback broadcasts
 * update the title, seek bar, play/pause buttons and list rows, but only while the service is
 * playing this same list. Track context menus can set a track as ringtone, notification or alarm
 * sound after a write-settings and storage permission chain, share it, manage its cache entry or
 * open a metadata dialog. Shuffle and repeat modes persist in shared preferences and are reapplied
 * to every list the activity receives.
 */
package com.obvenix.funny.ringtone;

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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. The playback service reference is set only in audioServiceConnection and
 * cleared in onDestroy, so almost every path checks it for null before use.
 */
public class Audio206384 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sFirstLaunch = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) should be showing. It is saved in instance state so
     * onCreate and onPrepareDialog can rebuild the dialog after recreation, and it is cleared by
     * the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo and resetTrackInfoScroll
     * set it back to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text dialog 2 displays; showTrackInfo fills them, and a null
     * or empty value hides that section with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way or about to start in onPrepareDialog(3). A non-null
     * value restored from saved state makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * set to null once its result reaches showTrackInfo.
     */
    TrackInfoTask pendingTrackInfoTask;

    /**
     * Views are looked up lazily and cached; onStop and playTrackAt set titleView (and onStop also
     * seekBar) back to null so the next use finds the current view again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitleText, kept even when no view exists yet. It is saved across
     * recreation and compared with the no_track string before the title is cleared.
     */
    private String statusText;

    /**
     * Sound chosen from the context menu while permissions are pending: 1 ringtone, 2
     * notification, 3 alarm, -1 none. The same number is the request code for the storage
     * permission request, so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingRequestType = -1;
    /**
     * Row position of the track waiting for permissions, or -1 when nothing is pending.
     */
    private int pendingRequestTrack = -1;

    /**
     * The activity's list. After the service connects it may be the very object the service holds,
     * so index and mode changes made here are seen by the service too.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays; it selects the load path
     * in onCreate and gates the refresh in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * True only when onCreate ran without saved state; cleared by whichever of onServiceConnected
     * or refreshTrackList first decides whether to start track 0.
     */
    private boolean needsInitialLoad;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused so repeated messages replace its text rather than queueing new toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int accentColor = -536870913;  // 0xDFFFFFFF
    /**
     * Stays -1 until onCreate looks up the app name resource; the share paths use it for their
     * fallback text.
     */
    int appNameId = -1;
    private int indicatorColor = -536870913;  // 0xDFFFFFFF
    /**
     * Reflects the cache service connection; set and cleared by audioCacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceStartRequested = false;

    /**
     * These flags gate both which context-menu entries are created and whether their selections
     * are acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionVisible = true;

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after each tick alternates the time between visible and hidden; since
                // blinkOn starts false, the first tick hides it.
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so its posted runnables run there and may
     * touch views and show dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service: on connect it keeps the service reference and loads the
     * cache index from the file named below.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object, which the cast and get()
            // retrieve directly.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio206384_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // On an unexpected disconnect the bound flag is cleared and playlistLoader is dropped.
            playlistLoader = null;
        }
    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as -1 for a row that no longer has an adapter position, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // For an invalid position nothing is added, so the menu ends up empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The info entry appears only when the row's item exists; without one, a generic
                // header is used.
                menu.setHeaderTitle(audioItem.title);
                // Each entry's item id is the row position and its group id the action (6 info, 1
                // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both
                // back.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires hasCellularPhone.
            if (ringtoneMenuEnabled && hasCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the activity's list to the service with start position 0,
                        // then asks it to play the list's current index, or index 0 when there is
                        // no list, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this list, previous and next are delegated to
                    // it; otherwise only the activity's own list cursor moves and the rows are
                    // redrawn.
                    if (isPlayingThisPlaylist())
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                    // SEQUENTIAL, each with a toast.
                    switch (getShuffleMode()) {
                        case SEQUENTIAL:
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            break;
                        default:
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            break;
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                    break;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart and unregistered in onStop; it turns the playback service's broadcasts
     * into UI updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another list's playback never changes this screen.
            if (isPlayingThisPlaylist()) {
                int seekPosition;
                String title;
                if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
                    intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries an enum name that valueOf maps back to a
                    // PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // While preparing, the pause button is already shown and the time is reset
                        // to the start.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar reads duration and position and restarts the periodic
                        // updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null)
                                titleBlinker.start();
                            break;
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // text; for example "Song" becomes "" while the no_track text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                    }
                    // After any state change the rows are redrawn so they reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing and drives both the bar
                        // and the time text.
                        seekPosition = intent.getIntExtra("com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no_track text. If the service is stopped and the
                    // screen shows something other than no_track, the title is cleared instead;
                    // for example, a stopped service sending "Song" while "Song" is shown yields
                    // "".
                    if (title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitleText(title);
                }
                else if ("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.obvenix.funny.ringtone.broadcast.ERROR".equals(action)) {
                    // Error broadcasts replace the title with their message when one is present.
                    title = intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");
                    if (title != null)
                        setTrackTitleText(title);
                }
            }
        }
    }

    /**
     * Registered in onStart for the playlist manager's load, expand, save and error broadcasts,
     * and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the list about to be replaced: true when the service has no
                // list or holds the same list as the current one, so the service is handed the new
                // list as well.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the swap so the loaded list takes the user's saved
                // modes rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the list through its static current-playlist slot; the
                // broadcast carries no list.
                Playlist loadedPlaylist = Audio206384_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over before the rows
                    // are rebuilt.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list resumes the blinking time.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if ((playbackState == AudioService.PlaybackState.Paused) && (titleBlinker != null))
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is built by expansion from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded list but without saving here, since the expand
                // request itself asks the manager to save.
                boolean sync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio206384_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sync){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING is acted on, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without both a service and a new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                // When the service's list does not match the activity's but isSameAs the new one,
                // the service's current track is carried into the new list; when it is a different
                // list altogether, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only if it is set and still points at the
                    // item the service is playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null)
                        {
                            // Otherwise the playing item is looked up in the new list, first as an
                            // item and then by uri; for example, a service at index 3 whose item
                            // now sits at 5 moves the new list to 5.
                            currentTrack = newPlaylist.indexOf(currentAudio);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(currentAudio.uri);
                        }
                        else
                            currentTrack = -1;
                    }
                    // An index of -1 or out of range leaves the new list's own index untouched.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The service's playback state is copied so savePlaylistState stores it with the
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up with the new list and restarts position tracking at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The stored name under PLAYLIST_MODE, written by setShuffleMode, comes first, defaulting to
     * SEQUENTIAL when the key is absent; the list and service modes are consulted only when no
     * mode was parsed.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Same order for repeat: the REPEAT_MODE preference defaulting to OFF, then the list, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Connection to the playback service, bound in onStart and playTrackAt and released in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the seek bar, times and buttons can reflect its
            // state.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null)
                titleBlinker.start();
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // If the service already holds a non-empty copy of the same list, the activity
                    // adopts the service's object so both share one index and mode state, and the
                    // adapter shows it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // Auto-play is turned off so adopting or pushing a list does not start
                        // playback by itself.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no list, or an empty one, receives the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Only a fresh launch (no saved state) starts track 0, and only once: the flag is
                // cleared here and in refreshTrackList, whichever comes first. As there, a service
                // busy with this list, or playing another, is left alone.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(0);
                    needsInitialLoad = false;
                }
            }
            // Indicators are refreshed from the saved modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * SHUFFLE is shown by tinting the existing icon with the accent color; every other mode resets
     * the shuffle icon and tints it with the indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are accent-tinted, while OFF
     * and any other value use the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
            }

    }

    /**
     * Applies the mode to the service, the activity's list and the indicator, then commits it to
     * preferences synchronously so getRepeatMode reads it back at once; a null or empty toast
     * string shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * Turning shuffle on reshuffles the activity's list. The service's list is reshuffled only
     * when there is no activity list or hasSameShuffleOrder reports a different order, then the
     * mode is committed under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
    {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameShuffleOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * Copies the service's position into the bar and time text and reschedules itself every 1000
     * ms while the service is playing; it stops once playback stops. A position of -1 shows
     * "0:00".
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekProgressUpdater, (long)(1 * 1000));
                }
            }
        }
    };

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, then the
     * live-stream and phone rules; each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // "mounted" is the state string Environment reports when external storage is available.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Live streams cannot be set as a sound. The ringtone type (1) is also refused
                    // when hasCellularPhone is false; the other types are not.
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    else if ((!hasCellularPhone()) && (soundType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // SetRingtoneService does the work with the item, the playlist's folder
                        // and the RingtoneManager type; its result and error broadcasts are the
                        // actions SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
    }

    /**
     * The text is kept in statusText even when the view cannot be found yet.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * These setters look their view up only when none is cached.
     */
    private void setTotalTimeText(String string)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(string);
    }

    private void setCurrentTimeText(String string)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(string);
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop drops the cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list; otherwise it is disabled
            // and left as it is.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units.
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The title is pulled from the service only when no title view is cached, as
                    // after playTrackAt clears it.
                    if (titleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    total = audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormatter.format(total));
                    else
                        setTotalTimeText("0:00");
                    // The periodic updater is started only while playing; the Playing broadcast
                    // starts it again after a pause.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekProgressUpdater, (long)(1 * 1000));
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it plays this list,
                        // while the time text follows the thumb either way.
                        if (fromUser && (audioService != null)){
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this list; in every other
        // case the play button shows. For example, the service playing another list leaves play
        // visible here.
        int visible = (isPlaying) && (isPlayingThisPlaylist()) ? 1 : 0;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (visible == 1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible == 1)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A color of -1 means none was supplied, so the accent becomes the contrast color of the
     * toolbar theme's color when the theme attribute resolves to a non-zero resource; otherwise
     * the previous accent stays.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int paletteColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteColor != 0)
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, paletteColor));
        }
        else {
            accentColor = color;
        }
        // Indicators default to the accent, but with a toolbar theme the icon color is derived
        // from that theme color and the accent.
        indicatorColor = accentColor;
        int paletteColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (paletteColor != 0) {
            paletteColor = ThemeUtils.getThemeColor(this, paletteColor);
            indicatorColor = ThemeUtils.getIconColor(paletteColor, accentColor);
        }
        // Transport buttons and time texts take the accent; the shuffle and repeat indicators take
        // the indicator color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * If the refresh menu item does not exist yet, the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing also cancels any remembered request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206384_PlaylistManager.class);
        // The expander is built without tracks and staged in the manager's static slot before the
        // service starts; the track data travels as resource array ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio206384/playlist_682429_672437_206384";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio206384_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206384_track_files);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206384_track_titles);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206384_track_descriptions);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206384_track_types);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206384_playlist.json");
        // The manager is asked to save the list under the same file name once expanded.
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until the expanded or expanding-error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * The manager loads the saved JSON list if it is no older than maxAgeMillis; onCreate passes 0
     * or one day (24*60*60*1000 = 86,400,000 ms).
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.action.LOAD", null, this, Audio206384_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206384_playlist.json");
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void playTrackAt(int track) {
        // The list's index moves first so the service is handed the list already pointing at the
        // track.
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so nothing is played before an adapter exists or
        // without a service.
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar pull the now-playing
            // text from the service.
            titleView = null;
            // If not yet bound, the same play intent is used to bind, and updateSeekBar runs later
            // from onServiceConnected.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void showToast(String toastString)
    {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Reports true when no TelephonyManager is available, and otherwise only when the device has a
     * phone radio type.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when both a service and a list exist and the list isSameAs the service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;
        if (audioService != null) {
            if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())))
                isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * False without a bound cache service or for a null or empty uri; otherwise checks that the
     * cache service's path for the uri exists on disk.
     */
    private boolean hasCachedFile(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Below API 23 (Marshmallow) writing system settings needs no runtime grant, so this is always
     * true there.
     */
    private boolean canWriteSettings(){
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            writeSettings = Settings.System.canWrite(this);
        return writeSettings;
    }

    /**
     * Saves the pending sound and track, then asks for confirmation before opening the system
     * screen that grants write-settings access.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingRequestTrack){
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:{
                        // The settings screen is opened for this package with request code 50,
                        // which onActivityResult uses to resume the chain.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvenix.funny.ringtone"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    // Both dialog buttons share this listener, so negative, any other button and
                    // cancel all drop the pending request.
                    case Dialog.BUTTON_NEGATIVE:
                        Audio206384.this.pendingRequestType = -1;
                        Audio206384.this.pendingRequestTrack = -1;
                        break;
                    default:
                        Audio206384.this.pendingRequestType = -1;
                        Audio206384.this.pendingRequestTrack = -1;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio206384.this.pendingRequestType = -1;
                Audio206384.this.pendingRequestTrack = -1;
            }
        });
    }

    /**
     * The second step of the chain: without storage permission it either shows a rationale dialog
     * or requests the permission directly with the pending type as request code; with permission
     * already granted it sets the sound at once.
     */
    private void requestStoragePermission(final int pendingRequestType, final int pendingRequestTrack){
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestTrack = pendingRequestTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:{
                                // The request code is the saved pending type, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio206384.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio206384.this.pendingRequestType);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                                Audio206384.this.pendingRequestType = -1;
                                Audio206384.this.pendingRequestTrack = -1;
                                break;
                            default:
                                Audio206384.this.pendingRequestType = -1;
                                Audio206384.this.pendingRequestTrack = -1;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio206384.this.pendingRequestType = -1;
                        Audio206384.this.pendingRequestTrack = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (pendingRequestType)
            {
                // Types map to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
                // alarm.
                case 1:
                    this.setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            // Cleared after the immediate path so a later result cannot reuse it.
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode){
            case 50:
                // On return from the settings screen the chain continues only if the grant was
                // given and a request is still pending; otherwise it is dropped.
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
                        requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
                else
                {
                    this.pendingRequestType = -1;
                    this.pendingRequestTrack = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position and the group id the action, as set when the menu
        // was built.
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {

                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings access is checked first; the storage permission step
                        // follows from there or from onActivityResult.
                        if(canWriteSettings())
                            requestStoragePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if(canWriteSettings())
                            requestStoragePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if(canWriteSettings())
                            requestStoragePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text comes from buildListeningText, with the app name
                                // as fallback when it is empty.
                                String message = buildListeningText(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, new Object[] { AppDefaults.getAppName(this, appNameId) });
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Group 12 downloads the track without auto-play, group 11 with auto-play, either
                // through the bound cache service or by intent when it is not bound; live streams
                // and non-cacheable items are skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 15:
                    this.playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 14:
                    this.playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null){
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached file directly when the cache service is bound, otherwise by
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null){
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteCacheFileIntent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheFileIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", audioItem.uri);
                                startService(deleteCacheFileIntent);
                            }
                        }
                    }
                    break;

                // Stop and pause act only when the row is the current track of the list the
                // service is playing.
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)
                            && (isPlayingThisPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)
                            && (isPlayingThisPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Group 18 rewinds: the current track seeks to 0 and its cached position is reset;
                // another track only has its cached position reset, which needs the cache service.
                // Rows are redrawn only if something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean contentUpdated = false;
                        if ((isPlayingThisPlaylist()) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            contentUpdated = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                                contentUpdated = true;
                            }
                        }
                        if (contentUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is kept for onPrepareDialog(3), which starts the lookup
                            // while the progress dialog shows.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    // Unknown groups return here directly, skipping the handled = true below.
                    return super.onContextItemSelected(item);

            }
            // Every listed group counts as handled, even when its checks led to no action.
            handled = true;
        } else {
            // A position of -1 goes to the base class.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            // Request codes are the pending types; an empty results array means the request was
            // interrupted and nothing is set.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome.
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Set while this instance is being retained across a configuration change and cleared in
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206384_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout's root declares instead of assigning one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        boolean queuePlaylist = false;
        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);

        if (savedInstanceState != null) {
            // Restores the info dialog state, the last bad uri and the refresh flags saved by
            // onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            queuePlaylist = false;
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight at save time makes the load below bypass the age limit.
            if (pendingTrackInfoItem != null)
                queuePlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away.
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            queuePlaylist = false;
        }

        // Only a launch without saved state may auto-start track 0.
        needsInitialLoad = savedInstanceState == null;

        // When the manager is idle, an expandable list is requested from it, while a fixed one is
        // built from the resource arrays and shown at once.
        if (!Audio206384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206384_track_types, R.array.Audio206384_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Showing or fetching track info forces a fresh load (max age 0); otherwise a
                // saved list up to one day old is accepted.
                startPlaylistLoad(showingTrackInfo || queuePlaylist ? 0 : 1 * 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio206384/playlist_682429_672437_206384";
                expander = expander.addTracks(this, R.array.Audio206384_track_files, R.array.Audio206384_track_titles, R.array.Audio206384_track_descriptions, R.array.Audio206384_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // The non-expandable list is complete here, so the rows can be shown without
                // waiting for any broadcast.
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // With the manager busy, no second request starts; expandability is recomputed only on
            // a fresh launch, since restored values apply otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206384_track_types, R.array.Audio206384_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation until its broadcast arrives.
            if (Audio206384_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    /**
     * OnSaveInstanceState
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved so onCreate can force a fresh load after recreation.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is saved only while it is showing.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returns the base class's retained object; only the flag is set here.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; onStop resets both flags.
        if ((!serviceBound) && (!serviceStartRequested)) {
            serviceStartRequested = true;
            // The bind intent uses the START action with player type 0.
            Intent intent = new Intent("com.obvenix.funny.ringtone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not already present; onStop unregisters them and
        // sets them to null so the next start registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Brings the bar up to date if the service is already bound.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to an expandable list, ads refresh and the manager's saved status decides the
        // next step: EXPANDED expands again, SAVED reloads a list up to one day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio206384_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list's scroll position, player state and current index are written on every pause.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio206384_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // A running cache sync is cancelled so it stops touching this activity after it stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released as well.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // A paused time stops blinking here and blinks again once the service reconnects.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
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
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // Also clears any remembered refresh request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgbColor, int iconColor)
    {
        // -1 means no swatch color; the controls background is set only for a real color.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null)
                llMusicControls.setBackgroundColor(toolbarColor);
        }
        // iconColor of -1 again means derive from the theme.
        applyThemeColors(iconColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon; when sharing is hidden it is
        // removed.
        if (shareActionVisible) {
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

        // The refresh item exists only for expandable lists, and a request remembered before it
        // existed starts the animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Marks the submenu entry that matches the saved shuffle mode.
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkboxID;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Marks the repeat entry matching the saved mode, with OFF for any unknown value.
                switch (repeatMode) {
                    case OFF:
                        checkboxID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkboxID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkboxID = R.id.repeat_mode_all;
                        break;
                    default:
                        checkboxID = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(checkboxID);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible, for
            // refreshTrackList to scroll back to.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        // Player state and current index are stored only when a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206384.PlaylistManager.action.SAVE", null, this, Audio206384_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206384_playlist.json");
        // The list is staged in the manager's static slot before the save is requested.
        Audio206384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as its listeners; later calls swap
            // the list into the existing adapter.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206384);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                // Restores the scroll position saved by savePlaylistState, or the top when none
                // was saved.
                int firstVisibleIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleIndex);
            }
            // Same first-launch rule as in onServiceConnected: start track 0 when the service is
            // stopped, or paused on another list, and then clear the flag.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean serviceAndPlaylistTheSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceAndPlaylistTheSame))
                    playTrackAt(0);
                needsInitialLoad = false;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both buttons share okListener, which tells them apart by the which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio206384_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether a parent activity can be reached is delegated to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * OnDestroy
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running lookup is cancelled so its result does not arrive after the activity is gone.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropping the reference stops later callbacks from using the service.
        audioService = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent share = null;
        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // With a prepared service, the text is "listening to" the now-playing text,
                // followed by the item's uri when it is cacheable; the no_track text is never
                // shared.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                        message = getString(R.string.listening_to, new Object[] { nowPlaying });
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isCacheable())) {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a prepared service, the current list item is described by
                    // buildListeningText instead.
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildListeningText(audioItem);
                }
                // If nothing could be built, the app name fills the message.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, new Object[] { AppDefaults.getAppName(this, appNameId) });
                share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", message);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also sees these items.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a list exists.
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Anything not handled here goes to the base class.
        if (handled == false)
            handled = super.onOptionsItemSelected(item);
        return handled;

    }

    // Brings the cache state of each playlist item in line with the player and cache settings
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields off the main
         * thread.
         */
        Audio206384 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean downloadNewFiles;
            boolean keepDownloadedFiles;
            // Needs both a list and a bound cache service; otherwise no state changes.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // keepDownloadedFiles and downloadNewFiles come from the global cache settings.
                keepDownloadedFiles = CacheSettings.isCachingEnabled();
                downloadNewFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistEqualToPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the one playing, an empty placeholder item stands in
                    // for the playing item.
                    AudioItem playingItem = isPlaylistEqualToPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // Each pass checks isCancelled so onStop's cancel ends the loop early.
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean equalsPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry stays marked only if caching is on and the
                                // file still exists; for example, downloaded with caching on but
                                // the file gone gives false, so the flag is cleared and changed
                                // becomes true.
                                boolean doDownload = (cacheItem.downloaded) && (keepDownloadedFiles) && (activity.hasCachedFile(uri));
                                if (cacheItem.downloaded && !doDownload) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading.
                                if ((downloadNewFiles) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isPlaylistEqualToPlayingPlaylist) || (!equalsPlayingItem))) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current item is set to stopped.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING by how the service plays
                            // it, or PAUSED when paused.
                            if ((isPlaylistEqualToPlayingPlaylist) && (equalsPlayingItem)) {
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
                    // Without a playback service, only the downloaded flags are checked.
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean doDownload = (cacheItem.downloaded) && (keepDownloadedFiles) && (activity.hasCachedFile(uri));
                                if (cacheItem.downloaded && !doDownload) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // Reports whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.obvenix.funny.ringtone.SetRingtoneService.ERROR".equals(action))
            {
            }

        }

    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, then the uri for cacheable
     * items; for example title "Song", album "Best" and artist "Band" give "Song (Best, Band)". An
     * empty title falls back to the uri or "".
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (audioItem.isCacheable()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioItem.uri;
                }
            }
            else {
                title = audioItem.uri;
                if ((title == null) || (title.length() <= 0))
                    title = "";
            }
            trackTitle = title;
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, new Object[] { trackTitle });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Dialog 2 shows track info in this view, which onPrepareDialog fills each time it
                // is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the dialog as no longer showing, so it is not
                        // restored after recreation.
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
            case 3:
                // Dialog 3 is the indeterminate progress shown while the lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so it is created
                        // afresh next time; with no task running, nothing happens.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while showingTrackInfo holds, from the trackInfo fields.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    View view = null;
                    TextView descriptionTextView = null;
                    ScrollView scrollview = null;

                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleTextView.setText(trackInfoTitle);
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream and description each show heading, divider and
                    // text together, or hide all three when the value is empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    TextView artistTextView = (TextView)view;
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    TextView albumTextView = (TextView)view;
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    TextView yearTextView = (TextView)view;
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    TextView shoutcastTextView = (TextView)view;
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    descriptionTextView = (TextView)view;
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can apply.
                            scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                final ScrollView scrollView = scrollview;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Starting the lookup here means it runs whenever dialog 3 is prepared, including
                // after restoration.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    // Live streams fetch stream metadata unless the uri equals lastBadHtml, in
                    // which case empty metadata is shown at once.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            MetadataFetchTask metadataFetcher = new MetadataFetchTask(new Audio206384_LookupListener(this, trackItem));
                            pendingTrackInfoTask = metadataFetcher;
                            metadataFetcher.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    } else {
                        // Other tracks read their tag details, from an asset descriptor or from a
                        // file path.
                        pendingTrackInfoItem = trackItem;
                        TrackDetailsListener callback = new Audio206384_TrackDetailsListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                            pendingTrackInfoTask = assetTrackInfoTask;
                            try {
                                String fullFilePath = trackItem.uri;
                                // The playlist may still be loading when the dialog is restored.
                                String folderName = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's folder when it is set
                                // and not empty.
                                if ((folderName != null) && (!"".equals(folderName)))
                                    fullFilePath = folderName + "/" + fullFilePath;
                                AssetFileDescriptor afd = getAssets().openFd(fullFilePath);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Audio206384_ShowTrackInfoTask(this, trackItem));
                            }
                        }
                        else {
                            FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(callback);
                            pendingTrackInfoTask = fileTrackInfoTask;
                            fileTrackInfoTask.execute(new String[] { trackItem.uri });
                        }
                    }
                }
                else if (uiHandler != null) {
                    // With no pending item, an error toast is posted instead.
                    uiHandler.post(new Audio206384_TrackInfoErrorToast(this));
                }
                break;
        }

    }

    /**
     * Volatile so a value written on another thread is seen on the UI thread; it is saved and
     * restored as instance state.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String html)
    {
        // True for a non-null uri that differs from lastBadHtml.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /** The info of the pending lookup now fills the trackInfo fields: the lookup is done. */
    void clearPendingTrackInfo()
    {
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The info dialog opens scrolled to the top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem trackItem, final TrackMetadata result)
    {
        // Clearing the pending fields first marks the lookup as finished before the posted work
        // runs.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;
        // Posted to the UI handler so callers on other threads can end here safely.
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(3);

                    String lineFeed = System.getProperty("line.separator");
                    // Real metadata is any result other than the shared empty instance, compared
                    // by reference.
                    if ((result != null) && (result != TrackMetadata.empty())) {
                        // A non-empty stream title is appended after a blank line; for example
                        // "Radio", a blank line, then "Now playing".
                        if (result.getStreamTitle().length() > 0)
                            trackInfoTitle = (trackItem.title + lineFeed + lineFeed + result.getStreamTitle());
                        else
                            trackInfoTitle = trackItem.title;

                        String online;
                        // Any non-zero status counts as online.
                        if (result.status != 0)
                            online = getString(R.string.metadata_status_online);
                        else {
                            online = getString(R.string.metadata_status_offline);
                        }

                        // Stream details become lines for status, current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = (online + lineFeed + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + lineFeed + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + lineFeed + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + lineFeed + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) }));
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Tag fields are cleared so stale values from an earlier track are not shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Showing dialog 2 runs onPrepareDialog, which reads the fields set above.
                    showDialog(2);

                    isNewBadHtml(trackItem.uri);
                }

            }
            );
    }
    /**
     * The receivers are null whenever they are not registered; onStart and onStop rely on this.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only by audioServiceConnection and cleared in onDestroy.
     */
    private AudioService audioService;

}
