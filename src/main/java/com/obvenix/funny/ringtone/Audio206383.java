/*
 * Shows one playlist of audio tracks and lets the user play them and set any track as ringtone,
 * notification or alarm sound. Playback runs in a bound AudioService, and the activity reflects it
 * through the seek bar, play/pause buttons, a blinking time while paused and a title line fed by
 * AudioServiceReceiver broadcasts. The playlist is either built at once from resource arrays or
 * loaded and expanded by a separate playlist manager service. That service hands the result over
 * through a static slot and announces it by broadcast, which PlaylistManagerReceiver reconciles
 * with the list the audio service already holds. The playlist field, the service references and
 * the pending permission pair are shared across callbacks. onStart binds and registers the
 * receivers, and onStop saves the list, unbinds and unregisters them again.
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
 * The playlist adapter gets this activity three times in refreshList, as context, click listener
 * and context menu listener, so row taps arrive in onTrackClick and long presses in
 * onCreateTrackContextMenu.
 */
public class Audio206383 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch gives a primary color other than -1, and
     * then used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate resolves it; the share actions pass it to AppDefaults.getAppName as
     * the fallback text when no track label can be built.
     */
    int appNameId = -1;

    /**
     * Permission request code held while a dialog, the runtime permission prompt or the write
     * settings screen is open. Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound;
     * -1 means nothing is pending. Every outcome (grant, denial, cancel) sets it back to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position that goes with pendingPermissionCode; onRequestPermissionsResult reads it,
     * not the request, to know which track to set. Reset to -1 together with the code.
     */
    private int pendingItemIndex = -1;

    /**
     * The trackInfo fields hold the text of the track info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog copies them into the views, and they go through the saved instance
     * state so a rotation redraws the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState only while the
     * dialog shows, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up. It must be set before showDialog(3), because
     * onPrepareDialog for that id reads it to start the lookup; it is cleared once the result is
     * shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup; cancelling the progress dialog and onDestroy both call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri in hasNewHtml; restored from and written to the saved state under
     * the key "LastBad7Html". Declared volatile so a write on one thread is seen by readers on
     * another.
     */
    volatile String lastHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources. It
     * gates saving in onStop and reloading in onRestart, and survives rotation through the saved
     * state.
     */
    private boolean playlistExpandable;
    private boolean pendingReload;
    private boolean retainedConfig;
    /**
     * serviceBound and bindRequested together keep the activity from binding twice: onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * The list the screen shows. It can be replaced by the service's own instance in
     * onServiceConnected, so both sides then share one object and its current index.
     */
    private Playlist playlist;

    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop; its loops check isCancelled and end early.
     */
    private CacheStateTask cacheTask;

    /**
     * Refresh menu item whose action view shows progress. It is null until onCreateOptionsMenu
     * finds it, and stays null when the refresh entry is removed from the menu.
     */
    private MenuItem refreshItem;

    /**
     * The view fields below are looked up lazily with findViewById and set to null in onStop or
     * playTrack, so a later lookup finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Initial colors, replaced in applyTheme when a toolbar theme is found or a swatch color is
     * passed in.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Flags choosing which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; all start true here.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Set when progress is asked for before the menu exists; onCreateOptionsMenu then calls
     * showRefreshAction once the refresh item is found.
     */
    private boolean startProgressOnActionReady;
    /**
     * Whether the refresh menu entry stays; onCreate sets it for expandable playlists and it is
     * kept across rotation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * State that the blink runnable flips on each tick: true shows the current time view, false
     * hides it.
     */
    private boolean blinkVisible = false;

    /**
     * Service connection for the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        // Gets the service object out of the binder's reference, then brings the screen up to date
        // with it. It reconciles the two playlists so both sides work on one list, and restores
        // the shuffle and repeat icons from preferences.
        @Override public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, title and buttons follow the service before the playlist
            // checks below.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // The time label blinks only while paused; reconnecting in that state starts it
                // again after onStop stopped it.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty list keeps it, unless it is the same
                // list as ours; a null or empty list in the service is simply replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Taking the service's instance means the current index and player state
                        // the service keeps are the ones the adapter draws.
                        playlist = servicePlaylist;
                        // Start offset 0 and auto-play off are set each time the list is handed
                        // over or adopted, before any play request is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service had no usable list, so it gets ours and a later play request can
                    // address our track indexes.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // pendingReload is true only on a fresh create. Track 0 then starts once, the
                // first time the service connects, if as in refreshList the service is stopped
                // or paused on another list.
                if (pendingReload)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    pendingReload = false;
                }
            }

            // Icons follow the stored preferences, not the service's modes.
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Once connected, the context menu actions call the cache
     * directly instead of sending intents, and CacheStateTask can run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache data file.
            audioCacheService.select("Audio206383_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The load task reference is dropped along with the cache service.
            playlistLoadTask = null;
        }
    };

    /**
     * Null while not connected; the download and delete actions then fall back to intents sent to
     * the same service class.
     */
    private AudioCacheService audioCacheService;

    // Toggles the current time view to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {

        // Flips visibility on each tick. The timer runs while paused and is stopped when
        // playing, preparing or stopped.
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Flips after setting the visibility, so each tick shows the opposite of the tick
                // before.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Moves the seek bar and time label to the service's position. It reposts itself every 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop;
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int seekPosition = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position. The label then shows 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // SeekBar clamps the -1 to its minimum, so the bar shows the start.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        final int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio206383_activity_title);
    }


    /**
     * Either sets the tone at once or first secures storage access. The code and index are stored
     * before anything else, because the answer comes back later in onRequestPermissionsResult
     * (with requestCode) or through the rationale dialog. When access is already granted, the code
     * picks the tone type and the pair is cleared.
     */
    private void setToneWithPermission(int requestCode, int itemIndex)
    {
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true after an earlier denial without "don't ask again", so the
            // user first sees an explanation and only OK leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than requestCode, as the listener runs
                                // after the dialog closes; the result then arrives in
                                // onRequestPermissionsResult under that code.
                                ActivityCompat.requestPermissions(Audio206383.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button clear the pending pair, so a later
                                // result cannot act on a stale track.
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // For example, requestCode 2 with itemIndex 5 sets item 5 of the playlist as the
            // notification sound; an unknown code does nothing but still clears the pair.
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the second leads to expandPlaylist. onCreate passes 24 hours
     * or 0, and onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.LOAD", null, this, Audio206383_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206383_playlist.json");
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Turns a finished lookup into the track info dialog. The pending fields are cleared at once,
     * but the dialog work is posted to the main thread handler, so a caller on another thread does
     * not touch views. dialog 3 also reaches this directly with TrackMetadata.empty() for a stream
     * whose uri hasHtml rejects.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public void run()
                {
                    // Closes the progress dialog (id 3); removeDialog also discards it, so the
                    // next showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);

                    // The empty metadata is compared by reference, so only the shared empty
                    // instance takes the plain branch.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        final String lineSep = System.getProperty("line.separator");

                        // For example, title "Morning Mix" and stream title "Song A" give "Morning
                        // Mix", two line separators, then "Song A"; with an empty stream title
                        // only the item title is used.
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();

                        // A non-zero status selects the online text, 0 the offline text; the lines
                        // after it hold listener counts, peak, maximum and bitrate, one per line
                        // with no separator after the last.
                        int onlineStringId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(onlineStringId)).append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // The metadata has no artist, album or year, so those sections end up hidden
                    // by onPrepareDialog; the scroll goes back to the top for a new result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The flag must be set first: onPrepareDialog fills the views only while
                    // showingTrackInfo is true.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** The info of the pending lookup now fills the trackInfo fields: the lookup is done. */
    void clearPendingTrackInfo()
    {
        // The lookup is finished or dropped, so nothing is pending and dialog 3 will not resume it
        // after a rotation.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog opens scrolled to the top. */
    void resetTrackInfoScroll()
    {
        // A new result opens at the top rather than at the offset of the previous track.
        trackInfoScrollY = 0;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button and hide the play button if playing else show the play button and hide
        // the pause button.

        // Consider paused if either not playing or if the current playback is not from this
        // playlist.

        playing = playing && isPlayingCurrentPlaylist();

        // The button is looked up only the first time; both buttons are toggled together so
        // exactly one of them shows when both exist.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null uri that differs from lastHtml; a null uri gives false. Dialog 3
     * starts a metadata fetch for a live stream only when this holds.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Needs a connected cache service and a non-empty uri, then checks that a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean isCachedFile(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * with only the non-empty ones, comma separated, then the uri when the item is cacheable. For
     * example, title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)". An
     * empty title falls back to the uri, and a null item to an empty string. The result is always
     * passed through the listening_to format.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String result;

        if (item != null)
        {
            result = item.title;

            if (result != null && result.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear)
                {
                    result += " (";

                    if (showArtist)
                    {
                        result += artist;

                        if (showAlbum)
                            result += ", " + album;

                        if (showYear)
                            result += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        result += album;

                        if (showYear)
                            result += ", " + year;
                    }
                    else if (showYear)
                    {
                        result += year;
                    }

                    result += ")";
                }

                if (item.isCacheable())
                {
                    if (result.length() > 0)
                        result += " ";

                    result += item.uri;
                }
            }
            else
            {
                // Without a title the uri alone is the label; with neither, the label is empty.
                String u = item.uri;

                if (u != null && u.length() > 0)
                    result = item.uri;
                else
                    result = "";
            }
        }
        else
        {
            result = "";
        }

        // The label is inserted into the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * Used on Android M and later when the app may not change system settings. It stores the
     * pending pair, then asks for confirmation. OK opens the system screen for this package with
     * request code 50, and onActivityResult resumes through setToneWithPermission if access was
     * granted. Cancel, back or any other button clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingPermissionCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens on this package's own entry.
                        intent.setData(Uri.parse("package:com.obvenix.funny.ringtone"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Ignores null or empty messages. It creates the shared toast on first use, and later calls
     * change its text and show it again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the player colors. -1 means derive the accent from the foreground of the toolbar theme;
     * any other value is used as the accent directly. The inactive color is derived from the
     * accent through the same theme, and the result is applied to the controls.
     */
    private void applyTheme(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int tb = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (tb != 0)
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, tb));
        }
        else
        {
            accentColor = defaultColor;
        }

        // Without a toolbar theme the inactive color equals the accent, so shuffle and repeat look
        // active even when off.
        inactiveColor = accentColor;
        int tb = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (tb != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, tb), accentColor);

        // Playback buttons, title and times get the accent color; shuffle and repeat start
        // inactive, and updateShuffleIcon and updateRepeatIcon later switch them to the accent
        // when a mode is on.
        ImageView playImage = (ImageView)findViewById(R.id.play);

        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView prevImage = (ImageView)findViewById(R.id.prev);

        if (prevImage != null)
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView)findViewById(R.id.next);

        if (nextImage != null)
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Registered in onStart for the ringtone set and error actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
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
     * Handles the playlist manager's broadcasts. A loaded or expanded list is taken from the
     * manager's static slot and reconciled with the audio service; when no saved list can be
     * loaded the playlist is expanded from resources. An expansion error only hides the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced below, so the check compares the
                // service's list with the list shown until now.
                boolean restoreServicePlaylist = audioService != null;

                if (restoreServicePlaylist)
                {
                    // Only hand the playlist to the service if the service has no playlist or
                    // the same playlist as the one we currently have.
                    Playlist playlist = audioService.getPlaylist();
                    restoreServicePlaylist = playlist == null || playlist.isSameAs(Audio206383.this.playlist);
                }

                // The stored preferences override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // The manager leaves the result in a static slot; the broadcast only says it is
                // ready.
                Playlist playlist = Audio206383_PlaylistManager.getLoadedPlaylist();

                if (playlist != null)
                {
                    Audio206383.this.playlist = playlist;
                    Audio206383.this.playlist.repeatMode = repeatMode;
                    Audio206383.this.playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList, so the adapter draws the index and player state
                    // copied from the service.
                    restoreServiceState(Audio206383.this.playlist);
                    refreshList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Written back through the manager after a load; the expand path instead asks
                    // the manager to save after expanding.
                    savePlaylist();

                    if (restoreServicePlaylist)
                    {
                        // Hands the new list to the service only when the service had no list or
                        // was on the list this screen showed before.
                        audioService.setPlaylist(Audio206383.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null)
                    {
                        // Blinks only when the service's list is this one and it is paused;
                        // another list's pause leaves the time steady.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean restoreServicePlaylist = audioService != null;

                if (restoreServicePlaylist)
                {
                    // Only hand the playlist to the service if the service has no playlist or
                    // the same playlist as the one we currently have.
                    Playlist playlist = audioService.getPlaylist();
                    restoreServicePlaylist = playlist == null || playlist.isSameAs(Audio206383.this.playlist);
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist playlist = Audio206383_PlaylistManager.getLoadedPlaylist();

                if (playlist != null)
                {
                    Audio206383.this.playlist = playlist;
                    Audio206383.this.playlist.repeatMode = repeatMode;
                    Audio206383.this.playlist.shuffleMode = shuffleMode;
                    restoreServiceState(Audio206383.this.playlist);
                    refreshList();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (restoreServicePlaylist)
                    {
                        audioService.setPlaylist(Audio206383.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even when no playlist came back, so the progress never stays on.
                hideRefreshAction();
            }
            else if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");

                if (error != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status)
                    {
                        // Only an expansion error changes the screen, by stopping the progress
                        // indicator; other errors are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's playback position over to a newly loaded list. If the service's
         * list is the same list, the index of the service's current item is found in the new list
         * and set there. If it is another list, the method returns and the service keeps playing
         * it. Otherwise the player state is copied and the new list is handed to the service.
         */
        private void restoreServiceState(Playlist playlist)
        {
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null)
                {
                    Playlist.logState();

                    if (!servicePlaylist.matches(Audio206383.this.playlist))
                    {
                        if (servicePlaylist.isSameAs(playlist))
                        {
                            // The service list's own index is kept when the item at it is the item
                            // the service is playing.
                            int currentIndex = servicePlaylist.getCurrentIndex();

                            if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                            {
                                AudioItem currentItem = audioService.getCurrentItem();

                                if (currentItem != null)
                                {
                                    // Otherwise the playing item is searched in the new list,
                                    // first as an item and then by uri; for example, a current
                                    // item with uri "b.mp3" found at index 2 sets index 2.
                                    currentIndex = playlist.indexOf(currentItem);

                                    if (currentIndex == -1)
                                        currentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                                else
                                {
                                    currentIndex = -1;
                                }
                            }

                            // An index of -1 or out of range leaves the new list's current index
                            // as it was.
                            if (playlist.isValidIndex(currentIndex))
                                playlist.setCurrentIndex(currentIndex);
                        }
                        else
                            return;
                    }

                    // Copied even when no index search ran, so the rows show the service's state.
                    playlist.playerState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Drops every broadcast while the service plays some other list, so another screen's playback
     * does not move these controls. State changes drive the buttons, blink timer and seek bar; the
     * other actions update the position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
                intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Playing:
                        // updateSeekBar also restarts the once-a-second progress loop, which stops
                        // by itself while not playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused is the only state that starts blinking; Playing, Stopped and
                        // Preparing stop it and leave the time visible.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        // Reset progress bar to beginning.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the "no track"
                        // text, which stays.
                        if (statusText != null && !statusText.equals(Audio206383.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        // While preparing the title is set from the service, and the pause button
                        // shows since playback is about to start.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's state follows the
                // service.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" text. When the service is stopped, any other
                // text is replaced by an empty title, unless the title already shows "no track".
                if (text == null || text.length() == 0)
                {
                    text = Audio206383.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(Audio206383.this.getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.obvenix.funny.ringtone.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");

                // Errors with no message leave the title unchanged.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that brings the cache service's per-track entries in line with the playlist
     * and the audio service. The activity field must be set before execute, since doInBackground
     * reads it without a check. onPostExecute redraws the rows only when something changed.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio206383 activity;

        @Override protected Boolean doInBackground(Void... params)
        {
            boolean changes;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Downloaded flags are kept only while caching is enabled and the file still
                // exists; auto download starts queued items.
                final boolean autoFlush = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for its
                    // current item, so no row here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changes = false;

                    // Each loop also stops once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // For example, an item marked downloaded whose file is gone, or
                                // any downloaded item while caching is off, is flagged not
                                // downloaded.
                                if (cacheItem.downloaded && !(autoFlush && activity.isCachedFile(uri)))
                                {
                                    // flush cache item
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changes = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto download is on,
                                // the item is cacheable and it is not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // automatically start download for queued items if autoDownload is on

                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // not the current item any more - mark as STOPPED
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current item's status follows the service: streaming or playing
                            // while it plays, paused while paused. Each such pass counts as a
                            // change even when the status was already the same.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the flushing rule applies; play states are
                    // left as they are.
                    int size = activity.playlist.size();
                    changes = false;

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                && !(autoFlush && activity.isCachedFile(uri)))
                            {
                                // flush cache item
                                activity.audioCacheService.setDownloaded(uri, false);
                                changes = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changes = false;
            }

            // The boxed result is handed to onPostExecute.
            return new Boolean(changes);
        }

        @Override protected void onPostExecute(Boolean changes)
        {
            // A task cancelled after its background pass leaves the rows alone.
            if (!isCancelled())
            {
                if (changes && activity.playlistRecycler != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled()
        {

        }
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and both pending values survived, the flow goes on to the storage
     * check; otherwise the pair is cleared.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1)
                    setToneWithPermission(pendingPermissionCode, pendingItemIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the player controls by view id; clicks from unknown views do nothing.
     */
    @Override public void onClick(View view)
    {
        if (view != null)
        {
            final int controlId = view.getId();

            if (controlId == R.id.play)
            {
                if (audioService != null)
                {
                    // The current list is handed over first, so the play request's index refers to
                    // this list; without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (controlId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (controlId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (controlId == R.id.prev)
            {
                // While the service plays this list, previous and next go to the service;
                // otherwise they only move this list's selection and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle as stored in preferences; setPlaylistMode
                // saves the new mode and shows the toast.
                Playlist.ShuffleMode mode = loadPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (controlId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // saved and announced.
                switch (mode)
                {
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

    /**
     * The item id holds the playlist position and the group id selects the action;
     * onCreateTrackContextMenu adds the entries with those ids. A position of -1 and unknown
     * groups go to the superclass, and the method reports the item as handled unless the
     * superclass says otherwise.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (showRingtoneMenu)
                    {
                        // Setting a tone needs write settings access first; when it is missing the
                        // same code and position go through the settings screen and come back here
                        // through onActivityResult.
                        if (canWriteSettings())
                            setToneWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                            setToneWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                            setToneWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    if (showShareMenu)
                    {
                        // Shares a plain text label of the selected track through the system
                        // chooser; a missing playlist or item shows an error toast instead.
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null)
                            {
                                String s = buildTrackLabel(selectedItem);

                                if (s.length() == 0)
                                    s = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // Stored before showDialog(3), since onPrepareDialog for the progress
                            // dialog reads trackInfoItem to start the lookup.
                            trackInfoItem = selectedItem;

                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        // Only cacheable tracks that are not live streams are downloaded. Group 11
                        // asks to download and play it, group 12 only to download, matching the
                        // two autoplay flags.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // hit audio cache service directly when active
                                audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else
                            {
                                // fall back to using intent service
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // hit audio cache service directly when active
                                audioCacheService.download(selectedItem.uri, false, false);
                            }
                            else
                            {
                                // fall back to using intent service
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the connected cache service; there is no intent fallback
                    // for it.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.uri);
                    }
                    break;

                case 14:
                {
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15:
                {
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop apply only when the service plays this list and the
                        // chosen row is its current track.
                        boolean selected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (selected)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean selected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (selected)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        boolean selected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        // For the current track the service seeks to 0 and the cached position is
                        // reset. For any other track only the cached position is reset, which
                        // needs the cache service. The rows are redrawn when either happened.
                        if (selected)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUri(position), 0);

                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            refresh = true;
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            // Deletes the track's cached file, directly when the cache service is
                            // connected and through an intent otherwise.
                            if (audioCacheService != null)
                            {
                                // hit audio cache service directly when active
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else
                            {
                                // fall back to using intent service
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the player controls and the list, restores the saved state, then picks how the
     * playlist is obtained. An expandable playlist is loaded through the manager service and
     * arrives by broadcast. A plain playlist is built here at once from resource arrays. When the
     * manager is still busy, the broadcast that ends its work fills the list.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206383_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root view rather than taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                // The stub is hidden if inflation gave no view.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the recycler's size, so it skips relayout when the adapter changes.
        playlistRecycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppDefaults.getAppNameId(this);

        // Restores the track info dialog state, the title text and the refresh flags after a
        // rotation or process restore.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only on a fresh create, so a rotation never restarts playback; the existing
        // comments on onServiceConnected and refreshList describe its one use.
        pendingReload = savedInstanceState == null;

        // When the manager is idle, this decides afresh between loading a saved expandable
        // playlist and building a fixed one from resources.
        if (!Audio206383_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206383_track_types, R.array.Audio206383_track_files);

            if (playlistExpandable)
            {
                final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000; // 24 hours in milliseconds
                // With the info dialog open or a lookup pending, the maximum age is 0 instead of
                // 24 hours, which is 86,400,000 ms.
                long maxAge = !showingTrackInfo && (trackInfoItem == null) ? TWENTY_FOUR_HOURS : 0;
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // Builds the playlist from the resource arrays of files, titles, descriptions and
                // types, with the stored shuffle and repeat modes, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio206383/playlist_682429_672437_206383";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio206383_track_files,
                    R.array.Audio206383_track_titles, R.array.Audio206383_track_descriptions, R.array.Audio206383_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadPlaylistMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // The manager is still loading or expanding from an earlier instance. A fresh create
            // recomputes the flags, and an expansion in progress shows the progress indicator.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio206383_track_types, R.array.Audio206383_track_files);
            }

            if (Audio206383_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume buttons set music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads are loaded into the layout's content ad container.
        AdHelper.loadAds(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the colors from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyTheme(-1);
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays in the manager service.
     * The expander built here carries only path, modes and activity name; its result goes into the
     * manager's static slot before the intent is sent. The manager is asked to save afterwards and
     * answers with PLAYLIST_EXPANDED or ERROR; the progress indicator shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio206383_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio206383/playlist_682429_672437_206383";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();

        // Stored before startService so the slot is filled by the time the manager handles the
        // request.
        Audio206383_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206383_track_files);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206383_track_titles);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206383_track_descriptions);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206383_track_types);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206383_playlist.json");
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use and afterwards only swaps
     * the list into it. It then scrolls to the row saved by savePlaybackState, 0 when none was
     * saved.
     */
    private void refreshList()
    {
        if (playlistRecycler != null)
        {
            if (playlistRecycler.getAdapter() == null)
            {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio206383));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // The same pendingReload one-shot as in the service connection; whichever path runs
            // first clears it. Playback restarts from track 0 only while the service is stopped,
            // or is paused on another list.
            if (pendingReload && playlist != null && audioService != null)
            {
                boolean restoredPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !restoredPlaylist))
                    playTrack(0);

                pendingReload = false;
            }
        }
    }

    /**
     * Reads the repeat mode from the shared preferences file, OFF when none is stored. valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Check preferences.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);

        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            // Use playlist as backup to check preferences.
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern for the shuffle mode, SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        // Check preferences
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);

        if (settings != null)
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (playlistMode == null)
        {
            // Use playlist as backup to check preferences.
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the player
     * state name and the current index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays the track at index. The index is set on the playlist first, and the item is read from
     * the adapter, so the recycler must already have one. Nothing is sent unless the adapter has
     * an item there and the service reference is set; the play intent then carries the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the title view makes updateSeekBar fetch the now playing text again, and
            // setTrackTitle then finds the view anew.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                // The play intent doubles as the bind intent when the service is not bound yet;
                // onServiceConnected later updates the seek bar.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False when either side is missing; otherwise true only when the service's list is the
        // same list as this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Before Android M there is no separate write settings permission, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE means
        // no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the request
     * is remembered in startProgressOnActionReady, and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnActionReady = false;
        }
        else
        {
            // the refresh item that will show progress is not ready, so we note that in case it becomes ready
            // at which time we will turn on the progress

            startProgressOnActionReady = true;
        }
    }

    void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Also clears a request waiting for the menu, so the progress does not appear later.
        startProgressOnActionReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up again on every call, since onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this list; for another list it stays
            // disabled and keeps its last values.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The maximum is the track's duration, so progress and seek positions use the
                    // same units as the service's position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when playTrack or onStop dropped
                    // the title view.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }


                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the once-a-second update loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only drags by the user seek
                // the service, and only for this list, while the time label follows the drag in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons reflect the service's own playing flag, further limited by
                // updatePlayPauseButtons to this list.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager service to save this playlist to its JSON file; the list goes through the
     * static slot, set before the request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.action.SAVE", null, this, Audio206383_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206383_playlist.json");
        Audio206383_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Recolors the shuffle button: inactive color for sequential or any other mode, accent color
     * for shuffle, which keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists and stores it. This list reshuffles when shuffle is
     * switched on. The service's list reshuffles only when its order differs from this list's, or
     * when there is no local list, so a shared list is not shuffled twice. The preference is then
     * written and the toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = playlist != null ? !servicePlaylist.hasSameShuffleOrder(playlist) : true;

                if (shuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and ONE_TRACK get the accent color.
     * OFF and any other mode show the plain repeat drawable in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, then updates the icon and stores the
     * mode under REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setTrackTitle(String text)
    {
        // Stored before the view lookup, so the text survives even when the title view is not
        // found.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button value; back or
     * touching outside triggers the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String label;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    @Override protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the scroll row and player state are stored before the activity
        // can be stopped or killed.
        savePlaybackState();

        retainedConfig = false;
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup. Other ids go to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the running lookup and drops the pending item, so
                        // the dialog is not resumed after a rotation.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each section with empty text has its
     * heading, line and text hidden. Dialog 3 starts the lookup for trackInfoItem: a metadata
     * fetch for live streams, an asset or file reader for other tracks.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (trackInfoTitleView != null)
                {
                    // An empty or null title shows the "no title" text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackInfoTitleView.setText(trackInfoTitle);
                    else
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);

                    if (artistLine != null) artistLine.setVisibility(View.GONE);

                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);

                    if (albumLine != null) albumLine.setVisibility(View.GONE);

                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);

                    if (yearLine != null) yearLine.setVisibility(View.GONE);

                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after layout, when the scroll view
                            // knows its content height; it restores trackInfoScrollY.
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = trackInfoItem;

            if (item != null)
            {
                // A live stream gets a metadata fetch only when hasNewHtml accepts its uri;
                // otherwise the dialog shows right away with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        MetadataFetchTask.LookupListener listener = new Audio206383LookupListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    TrackDetailsListener listener = new Audio206383TrackDetailsListener(this, item);

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String uri = item.uri;
                            // Asset uris are relative to the playlist folder when one is set, for
                            // example "sounds" plus "a.mp3" becomes "sounds/a.mp3".
                            // The playlist may still be loading when the dialog is restored.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch below handles that.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the lookup is dropped and a runnable for the item is
                            // posted to the main thread.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio206383ShowDetailsRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        // Tracks outside the assets are read by uri with the file reader task.
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no item to look up, a runnable that shows a toast is posted.
                    handler.post(new Audio206383ToastRunnable(this));
                }
            }
        }
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Binds to the audio service with the START action unless a bind is already done or pending,
     * then registers the three receivers. Each receiver is created only when its field is null, so
     * a repeated onStart does not register twice. Finally the seek bar is brought up to date.
     */
    @Override protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.obvenix.funny.ringtone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
            filter.addAction("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvenix.funny.ringtone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    @Override protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio206383_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding, also of a bind still waiting for its connection, clears bindRequested as
        // well. onStart then binds again on the next start.
        if (serviceBound || bindRequested)
        {
            // Unbinding also covers a bind still waiting for its connection, so the connection is
            // never left registered.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // A paused time stops blinking here and blinks again once the service reconnects.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioReceiver != null)
        {
            // The receivers are dropped so onStart can create and register them again.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, and setTrackTitle and updateSeekBar look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        // A lookup still running is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Cleared here and not on disconnect, so callbacks after onStop still find the last
        // service.
        audioService = null;
    }

    /**
     * Builds the long-press menu for a valid position. Each entry's item id is the position and
     * its group id the action, which onContextItemSelected decodes. The ringtone entry appears
     * only on devices with phone service.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneMenu && hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override public void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override protected void onToolbarSwatchReady(int primary, int darkVibrant)
    {
        // A primary color of -1 means none was found, and the controls keep their background;
        // applyTheme runs either way with the dark vibrant color.
        if (primary != -1)
        {
            toolbarColor = primary;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyTheme(darkVibrant);
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Handles the option menu items. Shuffle choices return false so the superclass also sees
     * them. Repeat choices act only with a playlist. The method returns true when this code
     * handled the item or when the superclass does.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consume = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consume = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consume = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    consume = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    consume = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    consume = false;
                break;

            case R.id.refresh:
                // The scroll row is saved first, so the rebuilt list can scroll back to it in
                // refreshList.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                StringBuilder s = new StringBuilder();

                // With a prepared service the share text is its now playing text plus the uri of a
                // cacheable current item. Otherwise it is the label of this list's current track.
                // When both are empty the app name is used.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    // The "no track" text is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        s.append(getString(R.string.listening_to, trackTitle));
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isCacheable())
                    {
                        if (s.length() > 0)
                            s.append(" ");

                        s.append(currentItem.uri);
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        s.append(buildTrackLabel(playlist.getCurrentItem()));
                    }
                }

                String text = s.toString();

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            default:
                consume = false;
                break;
        }

        return consume || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored preferences before the
     * menu shows.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null)
        {
            SubMenu modeSubmenu = modeItem.getSubMenu();

            if (modeSubmenu != null)
            {
                Playlist.ShuffleMode currentMode = loadPlaylistMode();
                int itemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem current = modeSubmenu.findItem(itemId);

                if (current != null)
                    current.setChecked(true);
            }
        }

        MenuItem replayItem = menu.findItem(R.id.repeat_mode);

        if (replayItem != null)
        {
            SubMenu replaySubmenu = replayItem.getSubMenu();

            if (replaySubmenu != null)
            {
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                int itemId;

                switch (currentRepeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem current = replaySubmenu.findItem(itemId);

                if (current != null)
                    current.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Either puts the share item on the toolbar with its icon or removes it.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressOnActionReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as kept for a configuration change; onPause clears the flag again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * On return to an expandable playlist the ads are refreshed, and the list is re-expanded or
     * reloaded with a 24 hour maximum age depending on the manager's last status.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus currentStatus = Audio206383_PlaylistManager.getStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (currentStatus == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved so dialog 3 can resume it after recreation.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // key is written and onCreate reads 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the answers to the storage requests made in setToneWithPermission. A grant sets the
     * tone for pendingItemIndex; a denial or an empty result only clears the pair. Other request
     * codes go to the superclass, and the pending pair is cleared in every case.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets one playlist track as a system sound through SetRingtoneService. External storage must
     * be mounted and the position valid. Live streams are refused, and so is a ringtone on a
     * device without phone service, each with a toast naming the sound type. The service gets the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromPlaylist(int position, int ringtoneType)
    {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalStorageAvailable)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void setContentView()
    {
        // Every screen of this activity uses the audio_main layout, including the stub that
        // onCreate inflates for the controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName()
    {
        String name = "Audio";
        return name.toLowerCase().concat("_event");
    }
}
