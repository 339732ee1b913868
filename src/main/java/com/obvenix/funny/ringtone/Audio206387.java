/*
 * Shows one playlist defined by resource arrays, plays it through a bound AudioService, and lets
 * each row be set as ringtone, notification or alarm sound, shared, or inspected. The list is
 * built in onCreate or comes from Audio206387_PlaylistManager through a static slot and broadcasts
 * handled by PlaylistManagerReceiver. AudioServiceReceiver maps the service's broadcasts onto the
 * seek bar, times, title and buttons while the service plays this list; onStart binds and
 * registers receivers, and onStop undoes both. Tone requests wait in two pending fields across
 * permission screens, and dialog 3's lookup fills the fields dialog 2 shows.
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
 * Implements PlaylistAdapter's two listener interfaces to take row clicks and build per-row
 * context menus, and is the click listener that onCreate sets on the six control buttons.
 */
public class Audio206387 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
// ------------------------------ FIELDS ------------------------------

    private static boolean initialized = true;
    /**
     * One checker serves every instance; isParentReachable asks it whether the first class in
     * activity_000_classes resolves, and that answer decides both whether AndromoActivity shows
     * the Up arrow and whether Up is acted on.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

// -------------------------- INNER CLASSES --------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this screen's own playlist, so
            // a list started from another screen cannot move this screen's seek bar or title;
            // before the service connects nothing is handled.
            if (isPlayingPlaylist())
            {
                if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText =
                            intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
                    intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to be exactly the name of a PlaybackState constant;
                    // a missing extra or an unknown name throws here, since nothing in this method
                    // catches it.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                        // Preparing shows the pause button before sound starts and resets the bar
                        // and time to zero, so the previous track's position is not left on screen
                        // while the next one loads.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // seekBar may still be null here, because onStop clears it; it is
                            // looked up again before being reset to zero.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked on stop unless it already shows the no_track
                            // text, so that placeholder survives a stop; a title such as a track
                            // name is cleared.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar rereads duration and position and, since the service now
                        // reports playing, restarts the one-second progressRunnable chain.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // A paused track makes the current time blink; Preparing, Stopped and
                        // Playing each call stopBlinking to end it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null)
                                progressBlinker.start();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the adapter can show which row is
                    // playing or paused; recyclerView is set in onCreate and assumed present.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position goes straight into the bar, whose maximum updateSeekBar
                        // took from the service's getDuration, so both are on the same scale; a
                        // missing extra reads as 0.
                        int seekPosition = intent.getIntExtra(
                                "com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText =
                            intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. Otherwise, when the service is
                    // Stopped and the title shows something other than no_track, the title is
                    // blanked instead, matching the Stopped case; for example, stopped with title
                    // Bell and new text Chime gives an empty title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.obvenix.funny.ringtone.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the current title as it is; any other message replaces
                    // it.
                    String errorMessage =
                            intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // setPlaylist is decided before this.playlist is replaced: the service is moved
                // onto the incoming list only if it has no list yet or was on the list this screen
                // had, so a service playing another screen's list keeps it.
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                                Audio206387.this.playlist));
                // Shuffle and repeat modes come from the shared preferences, not from the loaded
                // list, so the user's last choice overrides whatever the stored file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the loaded list through a static slot; an empty slot leaves
                // the screen unchanged.
                Playlist sourcePlaylist = Audio206387_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    Audio206387.this.playlist = sourcePlaylist;
                    Audio206387.this.playlist.repeatMode = repeatMode;
                    Audio206387.this.playlist.shuffleMode = shuffleMode;
                    // The field is assigned just above, so syncServicePlaylist sees the same
                    // object as field and argument; it carries the service's player state over
                    // when the service holds this list.
                    syncServicePlaylist(Audio206387.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list, with the preference modes applied, is written back
                    // through the manager's SAVE action.
                    savePlaylist();
                    if (setPlaylist)
                    {
                        audioService.setPlaylist(Audio206387.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar is refreshed whether or not the service was moved, and a paused
                    // service on this list starts the current time blinking again.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be used, so the list is rebuilt from the resource arrays;
                // the expansion's result is handled below under PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same hand-over as PLAYLIST_LOADED, but without savePlaylist, since
                // expandPlaylist already asked the manager to save after expanding, and without
                // the seek-bar refresh or blink restart.
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                                Audio206387.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourcePlaylist = Audio206387_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    Audio206387.this.playlist = sourcePlaylist;
                    Audio206387.this.playlist.repeatMode = repeatMode;
                    Audio206387.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio206387.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setPlaylist)
                    {
                        audioService.setPlaylist(Audio206387.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops even when the static slot was empty, so a finished
                // expansion never leaves it running.
                hideRefreshAction();
            }
            else if ("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING stops the spinner; other statuses leave the screen alone.
                // The extra must name a PlaylistStatus constant exactly or valueOf throws.
                String statusText =
                        intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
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

    /**
     * Brings the cache states of the playlist items in line with the player and the cached files.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Owner whose playlist, services and views the task reads; it has to be assigned before
         * execute, because doInBackground dereferences it at once.
         */
        Audio206387 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry was changed, which
         * onPostExecute uses to decide on a redraw. Without both a playlist and a cache service
         * nothing is touched and false comes back.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // storageAvailable is the caching setting; a downloaded flag is kept only while
                // caching is on and the cached file still exists.
                boolean storageAvailable = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list no row may count as current, so every
                    // PLAYING or STREAMING entry is set back to STOPPED below.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row so that onStop's cancel(true) ends a long
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isCached(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // For example, an entry marked downloaded whose file was deleted,
                                // or any downloaded entry while caching is off, is unmarked and
                                // the change reported.
                                if (cacheItem.downloaded &&
                                        !(storageAvailable && activity.isCachedFileAvailable(url)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry starts downloading only with auto-download on,
                                // and only for cacheable items that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                        activity.cacheService.download(trackItem.uri, false, false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item then takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as set above.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flags are checked, by the same rule as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            if (activity.cacheService.isCached(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(storageAvailable && activity.isCachedFileAvailable(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                // No cache service or no playlist: nothing can have changed.
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled run, or one that changed nothing, leaves the list as drawn.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

// --------------------------- PRIVATE/PROTECTED FIELDS ---------------------------

    // request codes for the permission and settings requests
    private final static int REQUEST_PERMISSION_SET_RINGTONE = 0x01;
    private final static int REQUEST_PERMISSION_SET_NOTIFICATION = 0x02;
    private final static int REQUEST_PERMISSION_SET_ALARM = 0x03;
    /**
     * Codes 1 to 3 serve both as permission request codes and as pending tone types; 0x32 only
     * tags the write-settings screen so onActivityResult can recognise its return.
     */
    private final static int REQUEST_PERMISSION_WRITE_SETTINGS = 0x32;

    /**
     * -1 until onCreate fills it with the app label's resource id, which shares fall back on when
     * they have no track text.
     */
    int    appNameId            = -1;

    /**
     * The last text given to setTrackTitle, kept even when the view is missing; the receivers
     * compare it with no_track, and it survives recreation under StatusText.
     */
    private String  statusText;
    /**
     * True when the resource arrays make the playlist expandable; then the list is loaded,
     * refreshed and saved through the manager rather than built in place.
     */
    private boolean playlistExpandable;

    /**
     * Tone type (a request code) and row waiting for a permission or settings answer; -1 in both
     * means nothing waits, and each path that ends a request resets both together.
     */
    private int     pendingRequestType = -1;
    private int     pendingTrackIndex = -1;

    /**
     * The list this screen shows; it may be replaced by the service's own instance in
     * onServiceConnected, after which changes to it reach the player directly.
     */
    private Playlist                       playlist;
    private PlaylistLoadTask               playlistLoadTask;
    /**
     * Set when a configuration-change object is requested and cleared on each onPause.
     */
    private boolean                        retainingInstance;
    /**
     * True only for a fresh create. Whichever of refreshList and onServiceConnected first sees
     * both a playlist and a service may start track 0, then clears it, so this happens at most
     * once.
     */
    private boolean                        needsInitialLoad;

    private AudioService                   audioService;
    private boolean                        serviceBound = false;
    /**
     * serviceStarting stays true from bindService until onStop, so onStart does not bind twice
     * while a connection is pending or live; onStop unbinds if either flag is set.
     */
    private boolean                        serviceStarting = false;
    private AudioServiceReceiver           serviceReceiver;

    private AudioCacheService              cacheService;
    private boolean                        cacheBound;

    private SetRingtoneReceiver            ringtoneReceiver;
    private PlaylistManagerReceiver        playlistReceiver;
    private PlaylistCacheTask              cacheTask;
    protected RecyclerView                 recyclerView;
    protected LinearLayoutManager          layoutManager;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType                     playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private Toast                          toast = null;

    /**
     * Both colours are replaced by applyToolbarColor, first at the end of onCreate and again from
     * onToolbarSwatchReady; primaryColor tints active controls and accentColor the inactive
     * indicators.
     */
    private int                            primaryColor = -536870913;
    private int                            accentColor = -536870913;
    /**
     * The menu's refresh item; null while the menu has not been built or has no such item.
     */
    private MenuItem                       refreshMenuItem;
    /**
     * Set when the spinner is asked for before the menu exists, so onCreateOptionsMenu can start
     * it later; saved as StartProgressWhenActionReady.
     */
    private boolean                        refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; true for expandable lists and saved as
     * NeedRefreshAction.
     */
    private boolean                        refreshPending;

    /**
     * These five flags gate the tone and share entries of the row menu and the share action; all
     * start true and nothing in this class changes them.
     */
    private boolean                        ringtoneEnabled = true;
    private boolean                        notificationEnabled = true;
    private boolean                        alarmEnabled = true;
    private boolean                        shareEnabled = true;
    private boolean                        shareMenuEnabled = true;
    /**
     * The last toolbar colour painted behind the controls.
     */
    private int                            swatchColor;
    /**
     * Next visibility for the blinking current time: true shows it, false hides it.
     */
    private boolean                        blinkOn = false;

    /**
     * Views cached on first lookup; onStop drops trackTitleView and seekBar so they are found
     * again, and updateSeekBar looks seekBar up on every call.
     */
    private SeekBar                        seekBar;
    private TextView                       currentTimeView;
    private TextView                       totalTimeView;
    private TextView                       trackTitleView;
    private ImageButton                    playButton;
    private ImageButton                    pauseButton;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2, made in onCreateDialog and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2, read from the live view in onSaveInstanceState only while the
     * dialog shows, and applied by a post after onPrepareDialog lays out the text.
     */
    int trackInfoScrollY;
    /**
     * Text sections of dialog 2; a null or empty one hides its heading, rule and text, and all are
     * saved and restored with the instance.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; saved as GettingTrackInfo so a recreated
     * screen shows the lookup again, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A stream address for which hasNewHtml answers false, so onPrepareDialog shows basic info
     * without fetching again; volatile so a write from another thread is seen here, and kept
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be showing; its OK button or cancel clears it, and a true value
     * on restore makes onCreate pass 0 instead of one day as the stored list's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder wraps a reference to the service; it has to be set, since getState below
            // dereferences the result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // A service with no list or an empty one gets this list without autoplay. A service on
            // the same list makes this screen adopt the service's instance and point the adapter
            // at it, so index and state are shared. A service on any other list is left as it is.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // As in refreshList, a service busy with this list, or playing another, is left
                // alone.
                if (needsInitialLoad)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(0);
                    // Cleared whether or not track 0 was started, so a later reconnect never
                    // restarts playback.
                    needsInitialLoad = false;
                }
            }
            // The indicators follow the stored modes, not the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops; audioService keeps its last value and serviceStarting stays set
            // until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is pointed at this screen's own cache file right after connecting.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.select("Audio206387_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops the playlist load task reference.
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible; it runs while playback is
     * paused, and stopBlinking ends it with the time left visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Updates the bar and time from the service's position and posts itself again after
            // 1000 ms while the service plays, so the chain ends by itself on pause or stop; a -1
            // position shows 0:00, and SeekBar clamps the -1 progress to its minimum.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a row: the title, then artist, album and year in parentheses, then
     * the address for link items. For example, title Bell, artist Ann, no album, year 2001, not a
     * link, gives Bell (Ann, 2001). With no title only the uri is used, and the result always goes
     * through the listening_to format.
     */
    private String describeTrack(AudioItem item)
    {
        String currentTrackText = "";
        if (item != null)
        {
            if (item.title == null || item.title.length() <= 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                    currentTrackText = item.uri;
            }
            else
            {
                currentTrackText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of the three parts is present, and
                // the parts are joined with a comma in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    currentTrackText += " (";
                    if (hasArtist)
                    {
                        currentTrackText += artist;
                        if (hasAlbum)
                            currentTrackText += ", " + album;
                        if (hasYear)
                            currentTrackText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        currentTrackText += album;
                        if (hasYear)
                            currentTrackText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        currentTrackText += year;
                    }
                    currentTrackText += ")";
                }
                if (item.isLink())
                {
                    if (currentTrackText.length() > 0)
                        currentTrackText += " ";
                    currentTrackText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentTrackText);
    }

    private void startRingtoneRequest(int requestType, int position)
    {
        // The request is parked first, because the permission and settings answers arrive later
        // and carry only the request code.
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier refusal: a confirm dialog explains first, and only its OK
            // button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String dialogTitle = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogTitle, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType equals requestType here, so
                                // onRequestPermissionsResult gets the tone type back as its
                                // request code.
                                ActivityCompat.requestPermissions(
                                        Audio206387.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // With the permission already held the tone is set at once and nothing stays pending;
            // codes 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (requestType)
            {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setRingtoneFromList(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setRingtoneFromList(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    setRingtoneFromList(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the stored JSON list, passing maxAge as its maximum age in
     * milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.action.LOAD",
                null, this, Audio206387_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
                "Audio206387_playlist.json");
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // An absent metadata object, or the shared empty one compared by identity, gives the item
        // title alone and no stream section.
        if (metadata == null || metadata == TrackMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line; for example,
            // Radio and Song give Radio, an empty line, then Song.
            if (metadata.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator +
                        lineSeparator + metadata.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            String status;
            // Any non-zero status counts as online.
            if (metadata.status != 0)
            {
                status = getString(R.string.metadata_status_online);
            }
            else
            {
                status = getString(R.string.metadata_status_offline);
            }
            // The stream section is five lines: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = status + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Metadata never supplies artist, album or year, so those sections of dialog 2 stay
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The lookup is marked finished at once, on the calling thread; the dialog work is posted
        // to the handler so it runs on the UI thread.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed before dialog 2 is shown, and the scroll reset makes the
                    // new info open at its top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info helpers (Audio206387_TrackDetailsListener, Audio206387_ShowTrackInfoTask)
    // call these three around filling the fields for dialog 2.

    /** The lookup has finished: nothing is pending any more. */
    void clearPendingTrackInfo()
    {
        trackInfoLoader = null;
        pendingItem = null;
    }

    /** Dialog 2 shows new info from its top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** Nothing to prepare: onPrepareDialog(2) fills the dialog from the fields. */
    void prepareTrackInfoDialog()
    {
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
        {
            // SHUFFLE only tints the current icon with primaryColor; SEQUENTIAL and any other mode
            // reset the icon and use accentColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText)
    {
        // This list is reshuffled every time shuffle is switched on.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's list gets the same mode; when shuffle is on it is reshuffled only if
        // hasSameShuffleOrder reports a different order from this list, or when this screen has no
        // list.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameShuffleOrder(playlist))
                        servicePlaylist.shuffle();
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored as PLAYLIST_MODE in the shared AudioActivity preferences, which getShuffleMode
        // reads; commit writes before returning.
        SharedPreferences prefs =
                getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu items pass null and so show no toast; the shuffle button passes a message.
        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
        {
            // ONE_TRACK is the only mode with the repeat-one icon; ONE_TRACK and ALL_TRACKS are
            // tinted primaryColor, OFF and any other mode accentColor.
            switch (repeatMode)
            {
                case OFF:
                    repeatBtn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so the button ends up tinted
                    // primaryColor.
                    repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText)
    {
        // The service gets the mode directly and this list keeps a copy, so the mode applies
        // whether or not the service holds this list.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs =
                getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved as REPEAT_MODE, which getRepeatMode reads back; the repeat button cycles
                // from this stored value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

// -------------------------- OTHER METHODS --------------------------

    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons report to okListener, which tells them apart by its which argument; back or
        // a touch outside reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button replaces play only when the service is playing this screen's list; in
        // every other case play is shown.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String url)
    {
        // True only with a cache service and a non-empty url whose cache path exists on disk.
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getFilePath(url)).exists();
    }

    private boolean hasNewHtml(String newHtml)
    {
        // Null never counts as new; any other address counts unless it equals lastBadHtml.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Parks the request and asks for confirmation before opening the system screen where this app
     * may be allowed to change settings; onActivityResult resumes the request under code 0x32.
     */
    private void startWriteSettingsRequest(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        String dialogTitle = getString(R.string.write_settings_permission_request);
        showConfirmDialog(dialogTitle, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens that screen for this app alone.
                        intent.setData(Uri.parse("package:com.obvenix.funny.ringtone"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Points the service at the given playlist, keeping the current track where the track lists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                // playlist here is the field; both callers assign it before calling, so it is the
                // same object as newPlaylist. When the service's list does not match it, the
                // current track is carried over below.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service holding some other list keeps it: nothing is sent to the service.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item it is
                    // playing; otherwise that item is searched in the new list, first as an item,
                    // then by uri. For example, playing b.mp3 with index -1, and b.mp3 at row 1 of
                    // the new list, sets index 1.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the service's state, which savePosition later stores as
                // playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the toolbar foreground color to the music controls
     *
     * @param toolbarColor - the requested color (-1 to use the theme's color)
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            // The theme's foreground colour is used when no colour is given; if the toolbar theme
            // attribute resolves to 0, primaryColor keeps its previous value.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
        }
        else
        {
            primaryColor = toolbarColor;
        }

        // accentColor is the theme's inactive form of primaryColor, or primaryColor itself without
        // a toolbar theme; play, pause, skip, title and times get primary, the shuffle and repeat
        // indicators accent.
        accentColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null)
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleArea = (TextView) findViewById(R.id.track_title);
        if (titleArea != null)
            titleArea.setTextColor(primaryColor);

        TextView currentTimeArea = (TextView) findViewById(R.id.time_current);
        if (currentTimeArea != null)
            currentTimeArea.setTextColor(primaryColor);

        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeArea = (TextView) findViewById(R.id.time_total);
        if (totalTimeArea != null)
            totalTimeArea.setTextColor(primaryColor);
    }

    private void setRingtoneFromList(int position,  int type)
    {
        AudioItem item = null;
        // Checks run in order: external storage mounted, a playlist, a valid row with an item, not
        // a live stream, and for ringtones a phone radio; each failure shows a long toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() &&
                             type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra(
                                "com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void playTrackAt(int position)
    {
        // The index is set on this list even when no item or service follows, so the current row
        // moves anyway.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem toItem = adapter != null ? adapter.getItem(position) : null;
        if (toItem != null && audioService != null)
        {
            // The service is handed this list without autoplay, then started with the play action
            // and the row index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar rewrite the title from
            // the service's now-playing text, since it only does so while the view is not cached.
            trackTitleView = null;
            // Only reached with audioService already set, so this rebinds after a disconnect; the
            // seek bar then refreshes in onServiceConnected.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                // seekBar updated when service connected
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private static String getEventName()
    {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int type)
    {
        String typeLabel;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when no title view exists, so the text is still saved and
        // compared.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio206387_PlaylistManager.class);
        // The expander gets no tracks here: the manager is given the four resource arrays below to
        // fill it, and SAVE_AFTER_EXPANDING asks it to write the result to the JSON file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio206387/playlist_682429_672437_206387";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager picks the list up from this static slot, so it has to be set before
        // startService.
        Audio206387_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra(
                "com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206387_track_files);
        managerIntent.putExtra(
                "com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206387_track_titles);
        managerIntent.putExtra(
                "com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206387_track_descriptions);
        managerIntent.putExtra(
                "com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206387_track_types);
        managerIntent.putExtra(
                "com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206387_playlist.json");
        managerIntent.putExtra(
                "com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Starts the spinner now, or remembers to once the menu exists.
        showRefreshAction();
    }

    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is made once; later lists are swapped into the same adapter.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio206387));
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Scrolls back to the first fully visible row stored by savePosition, or row 0
                // when none was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (needsInitialLoad && playlist != null && audioService != null)
            {
                boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());
                // For example, a stopped service, or one paused on another list, starts track 0; a
                // service playing anything, or paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused()  && !sameTrackList))
                {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored name decides, defaulting to OFF, and an unknown stored name makes valueOf
            // throw; the playlist and service fallbacks apply only if no preferences object is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            // Same rule as getRepeatMode: the stored PLAYLIST_MODE name decides, defaulting to
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, or 0 if no row is fully visible; the current
            // index and player state go into the same per-activity preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service holds a list that isSameAs this screen's; false before the
        // service connects or while no list is loaded.
        if (audioService == null || playlist == null)
            return false;
        else
            return playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before M there is no such runtime grant, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    private void stopBlinking()
    {
        // Does nothing until currentTimeView has been looked up; afterwards it stops the blinker
        // and leaves the time visible.
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneAvailable()
    {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no phone; a missing telephony service counts as a phone.
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    private void showRefreshAction()
    {
        // With the menu built the refresh item is expanded at once; before that, refreshAnimating
        // tells onCreateOptionsMenu to do it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Collapses the refresh item, if any, and forgets a deferred request.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar works only while the service plays this list; otherwise it is disabled and
            // left as it was.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The maximum is the service's duration; positions from the service and values
                    // passed to seekTo use the same scale.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // While playing, progressRunnable takes over the updates, one second apart.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the service still plays this
                        // list; the time label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Play and pause visibility follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist()
    {
        // Hands this list to the manager through the static slot and asks it to write the JSON
        // file.
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.action.SAVE",
                null, this, Audio206387_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
                "Audio206387_playlist.json");
        Audio206387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

// --------------------- Interface OnTrackClickListener ---------------------

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

// --------------------- Interface ContextMenuListener ---------------------

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's group id picks the action in onContextItemSelected and its item id is the
        // row index; the track info entry needs a readable item, and the ringtone entry also needs
        // a phone radio.
        AudioItem contextItem = null;
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            contextItem = playlist.getItem(trackIndex);
            if (contextItem != null)
            {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
        }
    }

    // -------------------------- OVERRIDDEN METHODS --------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio206387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The first name in this array is where Up leads.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Checked afresh each call, both for the Up arrow and when Up is selected.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system settings screen: if writing settings is now allowed, the parked
        // request runs again and may still ask for the storage permission; otherwise it is
        // dropped.
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    startRingtoneRequest(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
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
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this list to the service and starts at this list's current row,
                    // or row 0 with no list; without a connected service the tap does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // With the service on this list skipping is left to it; otherwise only this list's
                // index moves and rows are redrawn, so the next play starts there.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the stored
                // mode.
                switch (repeatMode)
                {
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Row menu entries carry the row index as item id, so an item with a NO_POSITION id goes
        // straight to the superclass.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            AudioItem currentItem;
            int groupId = item.getGroupId();
            // Each listed group reports handled even when its flag is off or nothing happens, so
            // the superclass only sees other groups. For example, ringtone on row 5 is group 1, id
            // 5, and calls startRingtoneRequest(1, 5) if settings may be written, else
            // startWriteSettingsRequest(1, 5).
            switch (groupId)
            {
                case 1: // ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            startRingtoneRequest(REQUEST_PERMISSION_SET_RINGTONE, position);
                        else
                            startWriteSettingsRequest(REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                    handled = true;
                    break;
                case 2: // notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            startRingtoneRequest(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                        else
                            startWriteSettingsRequest(REQUEST_PERMISSION_SET_NOTIFICATION, position);
                    }
                    handled = true;
                    break;
                case 3: // alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            startRingtoneRequest(REQUEST_PERMISSION_SET_ALARM, position);
                        else
                            startWriteSettingsRequest(REQUEST_PERMISSION_SET_ALARM, position);
                    }
                    handled = true;
                    break;
                case 4: // share
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            currentItem = playlist.getItem(position);
                            if (currentItem != null)
                            {
                                String currentTrackText = describeTrack(currentItem);
                                // An empty description falls back to the app's name.
                                if (currentTrackText.length() == 0)
                                {
                                    currentTrackText = getString(R.string.listening_to,
                                    AppDefaults.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handled = true;
                    break;
                case 6: // track info
                    if (playlist != null)
                    {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null)
                        {
                            currentItem.type.isLiveStream();
                            // pendingItem has to be set before showDialog(3), since
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11: // download and play
                    if (playlist != null)
                    {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() &&
                                !currentItem.type.isLiveStream())
                        {
                            // Download and play goes through the bound cache service when there is
                            // one, otherwise through a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null)
                            {
                                cacheService.download(currentItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12: // download
                    if (playlist != null)
                    {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() &&
                                !currentItem.type.isLiveStream())
                        {
                            // Same as download and play, but without playing afterwards.
                            if (cacheService != null)
                            {
                                cacheService.download(currentItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13: // remove from cache
                    // Cancels the item's download; this needs a bound cache service.
                    if (playlist != null && cacheService != null)
                    {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null)
                        {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both simply play the row.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16: // pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this list.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 18: // rewind
                    // Rewind seeks the playing row to 0 and resets its cached position; any other
                    // row only has its cached position reset, which needs a cache service. Rows
                    // are redrawn only when something was reset.
                    boolean updateView = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPosition(playlist.getUri(position), 0);
                            updateView = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            updateView = true;
                        }
                        if (updateView)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                case 19: // delete cached file
                    if (playlist != null)
                    {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null)
                        {
                            // Deletes the cached file through the bound cache service, or by a
                            // DELETE intent when none is bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(currentItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        // Items not handled above fall through to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // AndromoActivity.onCreate calls setContentView, so the views looked up below exist from
        // here on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio206387_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The control bar is inflated into the stub; NO_ID keeps the root's id from its own
            // layout, and a null result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicLayout = stub.inflate();
            if (musicLayout == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is assumed present; a fixed size lets the list skip resizing when its rows
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Restored keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored if a lookup was pending or dialog 2 was open.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before any broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState
                            .getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Only a fresh start may auto-play track 0.
        needsInitialLoad = savedInstanceState == null;

        // If the manager is not busy, an expandable list is loaded from storage, while a fixed
        // list is built here from the four resource arrays and shown at once.
        if (!Audio206387_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio206387_track_types,
                    R.array.Audio206387_track_files);
            if (playlistExpandable)
            {
                refreshPending = true;
                // a stored playlist is reused for up to a day unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio206387/playlist_682429_672437_206387";
                expander = expander.addTracks(this,
                        R.array.Audio206387_track_files,
                        R.array.Audio206387_track_titles,
                        R.array.Audio206387_track_descriptions,
                        R.array.Audio206387_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // A load or expansion is already under way, so none is started here; expandability is
            // worked out again only on a fresh start, as restored state already carries it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio206387_track_types,
                        R.array.Audio206387_track_files);
                refreshPending = playlistExpandable;
            }
            // A running expansion shows the spinner, or defers it until the menu exists.
            if (Audio206387_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout.
        AdHelper.loadAds(this, adLayout);
        Display defaultDisplay =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // Theme colours first; onPostCreate then calls onToolbarSwatchReady, which applies them
        // again with the toolbar colour.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 is made once and reused; its OK button and cancel both clear
            // showingTrackInfo so it is not reopened after recreation.
            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: // progress while fetching track info
            {
                // Dialog 3 is an indeterminate spinner shown while the lookup started in
                // onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and removes the dialog so a later
                        // showDialog(3) builds it anew; with no lookup running nothing is cleared.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(3); // remove existing dialog
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon, or removed when disabled.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while a refresh is pending, and a deferred spinner request
        // is replayed now that the item exists.
        if (refreshPending)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Goes through AndromoActivity's three-argument form after this menu is inflated.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running lookup is cancelled so it cannot reach the finished activity, and the service
        // reference is dropped.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String currentTrackText = "";
                // The service's now-playing text wins while it is prepared, plus the address for
                // link items; otherwise the current row is described. For example, now playing
                // Bell, not a link, gives listening_to with Bell; with neither, the app name is
                // used.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        currentTrackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink())
                    {
                        if (currentTrackText.length() > 0)
                            currentTrackText += " ";
                        currentTrackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    currentTrackText = describeTrack(playlist.getCurrentItem());
                }
                if (currentTrackText.length() == 0)
                    currentTrackText = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also gets the call and its
            // answer is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only once a list exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section shows only when its text is non-empty, and a missing title
        // shows track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                TextView artistText;
                TextView albumText;
                TextView yearText;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved offset is applied by posting, so it runs after the new
                            // text is laid out; it is applied only when a description is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup for pendingItem: live streams fetch metadata, assets and
            // other files read tags, and each path keeps its task in trackInfoLoader so cancelling
            // can stop it.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose address equals lastBadHtml is not fetched again; dialog 2
                    // opens with empty metadata instead.
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask loader = new MetadataFetchTask(new Audio206387_LookupListener(this, item));
                        trackInfoLoader = loader;
                        loader.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackDetailsListener listener = new Audio206387_TrackDetailsListener(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask loader = new AssetTrackInfoTask(listener);
                        trackInfoLoader = loader;
                        try
                        {
                            String fileName = item.uri;
                            // The playlist may still be loading when the dialog is restored.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                // For example, folder tones and uri bell.mp3 open tones/bell.mp3;
                                // with no folder the uri alone is the asset path.
                                fileName = folder + "/" + fileName;
                            }
                            // AssetTrackInfoTask closes the descriptor once it has read it.
                            loader.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset ends the lookup, and the item goes to
                            // Audio206387_ShowTrackInfoTask on the handler.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio206387_ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask loader = new FileTrackInfoTask(listener);
                        trackInfoLoader = loader;
                        loader.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, the error toast is posted instead.
                if (handler != null)
                {
                    handler.post(new Audio206387_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenus check the stored shuffle and repeat modes each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem modeItem = null;
                switch (repeatMode)
                {
                    case OFF:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
                // The request code is the tone type and the row comes from pendingTrackIndex; a
                // refusal sets nothing, and either way both pending fields are cleared below.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromList(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromList(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromList(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status expands again, a SAVED
        // one asks for the stored list with a one-day maximum age, and ads refresh too.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio206387_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration-change object was asked for; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved so onCreate can show the lookup again.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService without starting playback; onServiceConnected then syncs the list.
        // The guard stops a second bind while one is pending or held.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.obvenix.funny.ringtone.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, so broadcasts are
        // handled only between the two.
        if (serviceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206387.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // The seek bar is refreshed at once; with no service yet it is simply disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on leaving, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio206387_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();
        if (this.cacheTask != null)
        {
            // The cache scan is cancelled rather than left running.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still waiting for its connection is released as well.
        if (this.serviceBound || this.serviceStarting)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        // A paused time stops blinking here and blinks again once the service reconnects.
        stopBlinking();
        if (this.serviceReceiver != null)
        {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        // A real toolbar colour is stored and painted behind the view with id music_controls if
        // one is found; -1 leaves the background alone.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(this.swatchColor);
        }
        // The foreground is white with a toolbar colour, or -1 without one, in which case
        // applyToolbarColor falls back to the theme.
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void setContentView()
    {
        // Called from AndromoActivity.onCreate, before anything else in this class's onCreate.
        setContentView(R.layout.audio_main);
    }
}
