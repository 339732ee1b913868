/*
 * Lists the tracks of one playlist, mirrors the state of a bound playback service in a control
 * panel, and lets a track be played, shared, inspected or set as a ringtone, notification sound or
 * alarm sound. The playlist either comes straight from resource arrays in onCreate or arrives from
 * a playlist manager service through a static shared slot, announced by broadcasts that
 * PlaylistManagerReceiver handles. Each new playlist goes to the playback service through
 * syncServicePlaylist and to the list adapter through setupTrackList. Playback broadcasts drive
 * the seek bar, buttons and title. Shuffle and repeat modes persist in shared preferences and are
 * read back from there. onStart binds and registers receivers, and onStop undoes both.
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
 * Activity that lists the tracks of the audio playlist, shows the playback controls
 * and lets a track be set as ringtone, notification sound or alarm sound.
 */
public class Audio206382 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the two managed dialogs. Showing the loading dialog starts the metadata fetch in
     * onPrepareDialog, and the fetch result later replaces it with the info dialog through
     * showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * The three sound request codes double as runtime-permission request codes and as the value
     * kept in pendingPermissionType, so onRequestPermissionsResult can tell which sound type was
     * asked for. The write-settings code is used only with startActivityForResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Group ids for the per-track context menu. The item id of every entry is the track position,
     * so onContextItemSelected switches on the group and uses the item id as the playlist index.
     * onCreateTrackContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD_TRACK = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_RESTART_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

    private static boolean analyticsEnabled = true;
    /**
     * One checker shared by every instance of this activity, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set when the playback connection arrives and cleared in onDestroy. onServiceDisconnected
     * leaves it set, so code that must know whether the binding is live checks serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Compared with a track URI by isDifferentFromLastError to skip a stream metadata lookup, and
     * carried across recreation through the saved instance state.
     */
    volatile String lastErrorHtml;
    private boolean playlistExpandable;
    /**
     * True only when the activity starts without saved state. Whichever of setupTrackList and
     * onServiceConnected first has both a playlist and a service decides on autoplay and clears
     * the flag, so autoplay is tried at most once per fresh start.
     */
    private boolean startServicesOnCreate;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Set when the refresh progress is requested before the options menu exists.
     * onCreateOptionsMenu then shows it once the menu item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheLoader cacheLoadTask;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound means the connection has arrived. serviceBindRequested means bindService was
     * called and the connection may still be pending. Checking both keeps onStart and playTrackAt
     * from binding twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the creation of the context menu and options menu entries and the
     * handling of their clicks. They start enabled and nothing here turns them off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Rotation of the default display, captured once in onCreate. It stays -1 if no display is
     * found.
     */
    private int displayRotation = -1;

    private ServiceConnection mPlaybackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is unwrapped from the binder's serviceRef. It is cast to
            // AudioService, so the bound service has to be that type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar, title and buttons reflect the service
            // before the playlist reconciliation below.
            updatePlaybackUi();
            // A service that is already paused makes the current time blink at once, as the Paused
            // broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // There are three cases. If the service holds no tracks, it adopts the activity's
            // playlist. If it holds the same source, the activity adopts the service's instance so
            // both share one current index and state. If it holds a different source, it keeps
            // that source untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Start position 0 and autoplay off mean that handing over the playlist alone
                    // does not start playback. Only the explicit play intent in playTrackAt does.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The adapter is switched to the service's instance too, so the list
                    // highlights the track the service is really on.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay of the first track happens only once, on a fresh start with no saved
                // state, and as in setupTrackList only while the service is stopped or paused on
                // another source. The flag is cleared so that a later rebind does not restart
                // playback.
                if (startServicesOnCreate) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    startServicesOnCreate = false;
                }
            }

            // The indicators are taken from the saved preferences, not from the service, so they
            // match what the user last chose.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. onStart will not rebind while serviceBindRequested is
            // still set.
            serviceBound = false;
        }
    };

    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service connects, its cache is loaded from this activity's own data
            // file, so entries for this playlist are available to the download and reset menu
            // actions.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.loadCache("Audio206382_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheLoadTask is dropped together with the service connection.
            cacheLoadTask = null;
        }
    };

    /*
     * Blinks the current time text while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick that runs
            // before the first time update does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The visibility alternates on each tick. Code that stops the timer sets the view
                // back to VISIBLE so the text is never left hidden.
                blinkOn = blinkOn ? false : true;
            }
        }
    });

    /*
     * Updates the seek bar and the current time text once a second while the audio is playing.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 from the service means there is no position yet. The text then shows 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The updater reschedules itself only while playing, so the one-second loop
                    // ends by itself on pause or stop. updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }

        }
    };

    /*
     * Try to get a descriptive string for the current item.
     */
    private String describeNowPlaying(AudioItem item) {
        // The text is built as title, then album, artist and year in brackets separated by commas,
        // then the URI for link items. For example, title Song with album A and year 2001 gives
        // Song (A, 2001). With no title only the URI is used, and a null item gives an empty
        // description. The result is passed through the listening_to format string.
        String s = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            s = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                s += " (";

                if (hasAlbum) {
                    s += album;
                    if (hasArtist) {
                        s += ", " + artist;
                    }
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasArtist) {
                    s += artist;
                    if (hasYear) {
                        s += ", " + year;
                    }
                } else if (hasYear) {
                    s += year;
                }

                s += ")";
            }

            if (item.isLink()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * -1 until onCreate resolves the app name resource, which share falls back to when there is no
     * track description.
     */
    int appNameId = -1;

    /**
     * Together these hold a set-as-sound request while permission dialogs, the system settings
     * screen or the permission prompt are pending. -1 means nothing is pending, and every outcome
     * path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    private void ensureStoragePermission(int typeToUse, int itemIndex) {

        // The request is stored before any dialog appears, because the dialog and permission
        // callbacks run later and read these fields rather than the arguments.
        this.pendingPermissionType = typeToUse;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If the user has refused before, an explanation comes first. OK then requests the
            // permission, and Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio206382.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }

                    }

                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }

                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        typeToUse);

            }

        } else {

            // Permission already granted.  Just do the action.
            switch (typeToUse) {

                // With the permission already held, the request code is translated straight into
                // the matching RingtoneManager type. Any other code does nothing.
                case REQUEST_SET_RINGTONE:

                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:

                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:

                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }

            // The action ran synchronously, so the pending request is cleared right away.
            pendingPermissionType = -1;
            pendingItemIndex = -1;

        }

    }

    /**
     * Request that the PlaylistManager IntentService load the current playlist.
     */
    private void startPlaylistLoad(long cachedDuration) {

        // Asks the playlist manager service to load the saved playlist file if it is no older than
        // cachedDuration milliseconds. The answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist. onCreate
        // passes 0 while track info is shown and a day otherwise.
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.action.LOAD",
                null, this, Audio206382_PlaylistManager.class);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
                "Audio206382_playlist.json");
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cachedDuration);

        startService(intent);

    }

    /*
     * Hands the given playlist to the audio service, keeping the service's current
     * track selected when both playlists come from the same source.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        // If the service has no playlist, or its playlist matches the activity's current one, the
        // new playlist is handed over directly after copying the service's state. If the service
        // plays another source, it is left alone and the method returns. If it plays the same
        // source, its current track is carried into the new playlist before handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. For example, index 4 holding the playing item X is copied as
                    // 4. Otherwise the current item is searched in the new playlist, first as an
                    // item and then by URI. An index of -1 or any other invalid index leaves the
                    // new playlist's selection unchanged.
                    int selectedItem = servicePlaylist.getCurrentIndex();
                    if (selectedItem == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selectedItem), audioService.getCurrentItem())) {
                        AudioItem mediaItem = audioService.getCurrentItem();
                        if (mediaItem != null) {
                            selectedItem = newPlaylist.indexOf(mediaItem);
                            if (selectedItem == -1) {
                                selectedItem = newPlaylist.indexOfUri(mediaItem.uri);
                            }
                        } else {
                            selectedItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedItem)) {
                        newPlaylist.setCurrentIndex(selectedItem);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // adopts it, so rows can show playing or paused straight away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }

    }

    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {

        // Called when a fetch completes, so the task and pending item are cleared first. After
        // that, cancelling the loading dialog has no task to cancel, and onSaveInstanceState no
        // longer saves the item for refetching. The dialog work is posted to the UI handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    // TrackMetadata.empty() marks "no metadata", so it is compared by identity and
                    // shows only the item title.
                    if (meta != null && meta != TrackMetadata.empty()) {

                        final String nl = System.getProperty("line.separator");

                        // A non-empty stream title is added under the item title after a blank
                        // line.
                        if (meta.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + meta.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each for online or offline status (any nonzero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, separated by the platform line separator.
                        trackInfoShoutcast = getString(meta.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl
                            + getString(R.string.metadata_current_listeners,
                                    meta.currentListeners,
                                    meta.uniqueListeners)
                                + nl
                            + getString(R.string.metadata_peak_listeners,
                                    meta.peakListeners)
                                + nl
                            + getString(R.string.metadata_max_listeners,
                                    meta.maxListeners)
                                + nl
                            + getString(R.string.metadata_bitrate,
                                    meta.bitrate)
                            ;

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;  // New dialog, start at top

                    // Must be true before showDialog, because onPrepareDialog fills the dialog
                    // only while this flag is set.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastError(item.uri);

                }

            });
        }

    }

    /**
     * The info dialog texts live in fields so that onPrepareDialog can fill a recreated dialog and
     * onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;  // metadata Album tag
    String trackInfoArtist;  // metadata Artist tag
    String trackInfoYear;  // metadata Year tag
    String trackInfoShoutcast;  // shoutcast metadata response
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set by the context menu, read when the loading
     * dialog is prepared, and saved as a parcelable so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running metadata lookup. It is cancelled when the loading dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // The tints come from applyToolbarColors, so this must run after it to use the themed
        // colors. SHUFFLE only retints the current drawable, while SEQUENTIAL and unknown modes
        // reset the drawable and use the inactive tint.
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleMode != null) {

            switch (mode) {

                case SEQUENTIAL:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Turning shuffle on reshuffles the activity's playlist. Turning it off only changes the
        // mode, so the present order stays.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only if its order differs from the activity's
            // freshly shuffled one, which avoids shuffling the same order twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameShuffleOrder(playlist))) {
                audioPlaylist.shuffle();
            }
            // Leave the sequence intact if we are just toggling back to sequential
        }

        updateShuffleIndicator(mode);

        // The mode is saved by name under PLAYLIST_MODE. getSavedShuffleMode reads it back, and
        // the toolbar toggle and menu check marks rely on it. commit writes synchronously, so a
        // read right after sees the new value.
        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently. The indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        // ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
        // in the accent tint. OFF and unknown modes show the plain drawable in the inactive tint.
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatMode != null) {

            switch (mode) {

                case ONE_TRACK:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The service gets the mode through its setter and the activity's playlist directly. The
        // mode is then saved by name under REPEAT_MODE in the same preferences file as the shuffle
        // mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Shows an explanation to the user before the permission is requested.
     */
   private void showPermissionDialog(String message,
           DialogInterface.OnClickListener onClickListener,
           DialogInterface.OnCancelListener onCancelListener) {

       // Both buttons share one click listener, which tells them apart by the button constant. The
       // cancel listener covers back presses and taps outside the dialog.
       android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

       builder.setMessage(message);
       builder.setPositiveButton(android.R.string.ok, onClickListener);
       builder.setNegativeButton(android.R.string.cancel, onClickListener);
       builder.setOnCancelListener(onCancelListener);
       builder.create().show();

   }

    private void updatePlayPauseButtons(boolean forceState) {

        // The pause button is shown only when forceState is true and the service holds this
        // playlist's source. Passing false always shows the play button. With both buttons
        // present, exactly one of them is visible.
        boolean isPlaying = (forceState && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private boolean isDifferentFromLastError(String url) {
        // A null URL counts as not different, so a live stream without a URI skips the metadata
        // lookup and shows only its title.
        return url != null && !url.equals(lastErrorHtml);
    }

    private void requestWriteSettingsPermission(int pendingPermissionType, int selectedItemIndex) {

        // The request is recorded, and OK opens the system write-settings screen for this package.
        // On return, onActivityResult checks the permission again and continues into
        // ensureStoragePermission with the stored type and index.
        this.pendingPermissionType = pendingPermissionType;
        this.pendingItemIndex = selectedItemIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.obvenix.funny.ringtone"));
                        startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio206382.this.pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }

            }

        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio206382.this.pendingPermissionType = -1;
                pendingItemIndex = -1;
            }

        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);

    }

    private Toast toast = null;

    private void showToast(String message) {

        // One Toast is reused, so a new message replaces the text of the one on screen instead of
        // queueing behind it. Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColorPrimary, int primaryColorStateList) {

        // -1 means no swatch color. In that case the control panel keeps its background, but the
        // controls are still recolored.
        if (primarySwatchColorPrimary != -1) {
            toolbarSwatchColor = primarySwatchColorPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(primaryColorStateList);

    }

    /**
     * Defaults until applyToolbarColors runs at the end of onCreate.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /*
     * Colors the music controls to match the toolbar theme. Pass -1 to derive
     * the accent color from the theme.
     */
    private void applyToolbarColors(int toolbarStateListColor) {

        // The accent is either the color passed in or the contrast color of the toolbar theme's
        // primary color. When there is no toolbar theme and -1 is passed, the previous accent
        // stays.
        if (toolbarStateListColor == -1) {

            // No explicit color set.  Use generated accent color.

            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                accentColor = ThemeUtils.getContrastColor(primaryColor);
            }

        } else {
            accentColor = toolbarStateListColor;
        }

        // The inactive tint starts equal to the accent and is refined from the toolbar primary
        // color when a toolbar theme exists.
        inactiveColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getIconColor(primaryColor, accentColor);
        }

        ImageView iconControlImage = (ImageView) findViewById(R.id.play);
        if (iconControlImage != null) {
            iconControlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconControlImage = (ImageView) findViewById(R.id.pause);
        if (iconControlImage != null) {
            iconControlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView controlText = (TextView) findViewById(R.id.track_title);
        if (controlText != null) {
            controlText.setTextColor(accentColor);
        }
        controlText = (TextView) findViewById(R.id.time_current);
        if (controlText != null) {
            controlText.setTextColor(accentColor);
        }

        iconControlImage = (ImageView) findViewById(R.id.prev);
        if (iconControlImage != null) {
            iconControlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconControlImage = (ImageView) findViewById(R.id.next);
        if (iconControlImage != null) {
            iconControlImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator later switch the active ones to the accent.
        iconControlImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconControlImage != null) {
            iconControlImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconControlImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconControlImage != null) {
            iconControlImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlText = (TextView) findViewById(R.id.time_total);
        if (controlText != null) {
            controlText.setTextColor(accentColor);
        }

    }

    /**
     * Sets the selected track as ringtone, notification sound or alarm sound
     * through SetRingtoneService.
     */
    private void setItemAsSound(int itemIndex, int type) {

        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and telephony for ringtones. Each failure shows a long toast and
        // stops. getSoundTypeLabel throws for any type other than the three RingtoneManager types,
        // and the callers here pass only those.
        boolean externalStorage =
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!externalStorage) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The work is done by SetRingtoneService, given the item, the playlist's asset
                // folder and the sound type. Its RINGTONE_SET and ERROR broadcasts reach
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Created while the activity is constructed, so it posts to that thread. Fetch callbacks use
     * it to get back onto it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * These views are looked up lazily. trackTitleView is cleared in playTrackAt and onStop, and
     * updatePlaybackUi sets the title from the service only while it is null, so clearing it
     * forces a title refresh.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private void setTotalTimeText(String displayText) {

        // The view is looked up only once and then reused.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(displayText);
        }

    }

    private void setCurrentTimeText(String displayText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(displayText);
        }

    }

    private void playTrackAt(int itemIndex) {

        // The activity's selection moves even if nothing is played. Playback happens only when the
        // adapter has an item at that index and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem mediaItem = adapter != null ? adapter.getItem(itemIndex) : null;

        if (mediaItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Starting the service with the play action and TRACK_INDEX keeps it running on its
            // own. The binding below only connects the UI.
            Intent i = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            i.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", itemIndex);

            startService(i);

            trackTitleView = null;

            // If no connection exists yet, the same intent is used to bind, and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, mPlaybackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    private static String getAnalyticsEventName() {
        // For example, "Audio" lowercased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeLabel(int type) {
        // Maps a RingtoneManager type to its label for error toasts. Any other type throws
        // IllegalArgumentException.
        String s = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    private void setTrackTitle(String trackTitle) {

        // The text is kept in statusText so it survives recreation. The Stopped handling also
        // compares it with the no_track placeholder.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    private void expandPlaylist() {

        // The manager expands the playlist from four resource arrays and saves it to the same JSON
        // file that startPlaylistLoad reads. Its PLAYLIST_EXPANDED broadcast hands the result back
        // through the shared slot.
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio206382_PlaylistManager.class);
        // The template playlist carries the path, saved modes and activity class. It has to be in
        // the shared slot before the intent is sent, because the manager service reads it from
        // there.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path =
            "Audio206382/playlist_682429_672437_206382";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();

        expander.activityClassName = getClass().getName();

        Audio206382_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio206382_track_files);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio206382_track_titles);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio206382_track_descriptions);
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio206382_track_types);

        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
                "Audio206382_playlist.json");
        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();

    }

    private void setupTrackList() {

        // The first call creates the adapter, and later calls only swap its playlist. The list
        // then scrolls to the row saved by savePlaybackState, starting at 0 when nothing was
        // saved.
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio206382));

            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences currentTrack = getPreferences(MODE_PRIVATE);
            if (currentTrack != null) {
                int listIndex = currentTrack.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }

            // On a fresh start the first track plays only if the service is stopped, or paused on
            // another source. A service paused on this source or already playing is left as it is.
            if (startServicesOnCreate && playlist != null && audioService != null) {

                boolean sameSource = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameSource)) {
                    playTrackAt(0);
                }

                startServicesOnCreate = false;

            }

        }

    }

    /*
     * Try to get the last remembered state from preferences.  If there is none,
     * return the current state from the playlist or audioService (if anything).
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        // The preferences return a name with OFF as the default, so the playlist and service
        // fallbacks apply only when no preferences object is returned. A stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {

        // This reads the same way as getSavedRepeatMode, with SEQUENTIAL as the default and
        // PLAYLIST_MODE as the key.
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /*
     * Save the scroll position of the track list, the player state
     * and the current track.
     */
    private void savePlaybackState() {

        // The first fully visible row is saved, or 0 when no row is fully visible (-1). The
        // activity-private preferences are used, which are separate from the named file that holds
        // the modes.
        if (mLayoutManager != null) {
            int position;
            int firstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                position = 0;
            } else {
                position = firstCompletelyVisibleItemPosition;
            }

            SharedPreferences currentTrack = getPreferences(MODE_PRIVATE);
            if (currentTrack != null) {
                SharedPreferences.Editor editor = currentTrack.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Player state and current index are stored only when a playlist exists.
                    // Scroll position is committed either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();

                }
            }
        }

    }

    private boolean isPlaylistPlaying() {
        // True when the service holds the same source as the activity's playlist, whether it is
        // playing, paused or stopped. False without a service or playlist.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {

        boolean canWriteSettings = false;

        // From API 23 the write-settings access has to be granted explicitly. Earlier versions
        // grant it with the app, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    private boolean hasPhoneService() {

        boolean hasPhoneService = false;
        // Without a TelephonyManager, phone service is assumed.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            // PHONE_TYPE_NONE marks a device without telephony. Such devices get no ringtone menu
            // entry, and setItemAsSound refuses ringtones on them.
            int phoneType = phone.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = true;
            }
        } else {
            hasPhoneService = true;
        }

        return hasPhoneService;
    }

    private MenuItem refreshMenuItem;

    private void showRefreshAction() {

        // Expanding the refresh item's action view shows the progress. Without a menu item, the
        // request waits for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start the progress once the options menu is created.
            startProgressWhenReady = true;
        }

    }

    /**
     * The deferred request is cleared too, so a menu created later does not show stale progress.
     */
    void hideRefreshAction() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;

    }

    /**
     * True while the info dialog is up, and cleared by its OK and cancel handlers. It is saved
     * across recreation, and a restored true also makes onCreate load the playlist regardless of
     * its age.
     */
    boolean showingTrackInfo;

    private void updatePlaybackUi() {

        // The seek bar is looked up on each call because onStop clears the field. It is enabled
        // only while the service holds this playlist's source.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // For a prepared track, the maximum becomes the duration, position and total time
                // are shown (0:00 for -1), and the one-second updater starts while playing. An
                // unprepared track only resets the progress.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this source. The
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {

        // The manager reads the playlist from the static shared slot, so it is published before
        // the SAVE intent is sent.
        Intent intent = new Intent("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.action.SAVE",
                null, this, Audio206382_PlaylistManager.class);

        intent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
                "Audio206382_playlist.json");

        Audio206382_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);

    }

    @Override
    public final void onTrackClick(int position) {

        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position >= 0) {
            playTrackAt(position);

            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Entries are built only for a valid index. Track info needs a resolvable item, and
        // ringtone also needs telephony. Each entry carries the track position as its item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Enable/disable menus based on several criteria
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the track position, and -1 goes straight to the superclass. Unknown
        // groups return the superclass result directly.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {

                case CONTEXT_MENU_GROUP_SET_RINGTONE:

                    if (ringtoneMenuEnabled) {

                        // Setting a sound needs write-settings access first (API 23 and later) and
                        // then storage permission. Each step continues the request through the
                        // pending fields.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                        }

                    }

                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:

                    if (notificationMenuEnabled) {

                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemIndex);
                        }

                    }

                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM:

                    if (alarmMenuEnabled) {

                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, itemIndex);
                        }

                    }

                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {

                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                // The share text is the track description. If it is empty, the app
                                // name is used through the same listening_to format.
                                String s = describeNowPlaying(selectedItem);

                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Only the item is recorded here. Showing the loading dialog calls
                            // onPrepareDialog, which starts the actual lookup.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }

                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        // Only cacheable, non-live items are downloaded. A connected cache service
                        // is called directly. Otherwise an intent starts the cache service with
                        // the URI and the autoplay flag, which this group sets and the plain
                        // download group clears.
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
                    // Cancelling a download needs the connected cache service. Without it the
                    // selection is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    // Play and restart both restart the track from the beginning through
                    // playTrackAt.
                    playTrackAt(itemIndex);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_RESTART_TRACK:
                    playTrackAt(itemIndex);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                    // Pause and stop apply only when the selected row is the current track of the
                    // source the service holds. Other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the service's current track this seeks to 0 and, with a cache
                        // service, also clears the saved position. Other tracks can be reset only
                        // through the cache service. The list is redrawn only when something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // A connected cache service deletes the cached file directly.
                                // Otherwise a DELETE intent asks the cache service to do it.
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return handled || super.onContextItemSelected(item);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206382_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material"
                );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is ignored, because the settings screen's result is read from
        // canWriteSettings. With access granted, the pending request continues to the storage
        // permission check. Without it, the request is dropped.
        switch (requestCode) {
            case REQUEST_CHANGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int itemId = v.getId();
            // The service adopts the activity's playlist and plays its current index, or index 0
            // without a playlist. The activity's selection therefore decides which track the play
            // button starts.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    i.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    startService(i);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the service holds this source it moves tracks itself. Otherwise only the
                // activity's selection moves and the rows are redrawn, and nothing starts playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();  // just updates selection state
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();  // just updates selection state
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The toggle starts from the saved mode rather than the playlist's mode, so it
                // stays consistent with the indicator and menu.
                Playlist.ShuffleMode oldMode = getSavedShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode oldMode = getSavedRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The control panel layout is inflated into its stub. With NO_ID the inflated view keeps
        // its own layout id. The stub is hidden if inflation gives no view.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio206382_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlPanel = musicControls.inflate();
            if (controlPanel == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is assumed to exist in the content layout. It is used without a null check here
        // and in later handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        boolean restoreShowingTrackInfo = false;

        // Restores the info dialog state, the pending lookup, the status title and the refresh
        // flags. A pending lookup counts as showing info, which affects the load age below.
        if (savedInstanceState != null) {

            restoreShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        startServicesOnCreate = (savedInstanceState == null);

        // While the manager is busy, no new load is started. A fresh start only works out whether
        // the playlist is expandable, and progress is shown only for an expansion that is still
        // running.
        if (Audio206382_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                            R.array.Audio206382_track_types,
                            R.array.Audio206382_track_files);
            }
            /*
             * A task is still running.  Make sure we show the progress to the user.
             */
            if (Audio206382_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio206382_track_types,
                    R.array.Audio206382_track_files);
            // Expandable playlists load asynchronously, with a maximum age of 0 while info is
            // shown and one day otherwise. Others are built synchronously from the four resource
            // arrays and shown at once.
            if (playlistExpandable) {

                needRefreshAction = true;

                long maxAge;

                /*
                 * While track info is shown, load the playlist regardless of its age.
                 */
                if (showingTrackInfo || restoreShowingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);

            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path =
                    "Audio206382/playlist_682429_672437_206382";

                Playlist.PlaylistExpander loaded = expander
                        .addTracks(this,
                                R.array.Audio206382_track_files,
                                R.array.Audio206382_track_titles,
                                R.array.Audio206382_track_descriptions,
                                R.array.Audio206382_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();

                setupTrackList();
            }

        }

        // Volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAds(this, contentAd);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme. onToolbarSwatchReady may recolor with a
        // swatch later.
        applyToolbarColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:

                // inflate with 'null' for the parent, since it's new we won't have one yet
                trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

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

            case DIALOG_TRACK_INFO_LOADING:
                // Indeterminate, because the lookup reports no progress. Cancelling stops a
                // running lookup and removes the dialog so it is built fresh next time.
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;

                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);

                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_LOADING);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareActionEnabled) {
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

        // refreshMenuItem is cached for showRefreshAction and hideRefreshAction. A progress
        // request made before the menu existed is carried out here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    protected void onDestroy() {

        // A running lookup is cancelled and the service reference is dropped. The binding itself
        // was already released in onStop.
        super.onDestroy();

        // Cancel any track info lookup still in progress.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.share) {

            // While a track is prepared, the service's now-playing text is used unless it is the
            // no_track placeholder, and link items add their URI. Otherwise the activity's current
            // item is described. If nothing results, the app name is used.
            String s = "";
            if (audioService != null && audioService.isPrepared()) {
                String metadataTrackTitle = audioService.getNowPlayingText();

                if (metadataTrackTitle != null && metadataTrackTitle.length() > 0 &&
                        !metadataTrackTitle.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, metadataTrackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                s = describeNowPlaying(currentItem);
            }

            if (s.length() == 0) {
                s = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the playlist is rebuilt, so setupTrackList can
            // scroll back to it afterwards.
            savePlaybackState();
            expandPlaylist();

            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat changes from the menu apply only when a playlist exists.
            if (playlist != null) {
                setRepeatMode((Playlist.RepeatMode.OFF), null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode((Playlist.RepeatMode.ONE_TRACK), null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode((Playlist.RepeatMode.ALL_TRACKS), null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {

            // This entry only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        }

        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {

        super.onPause();

        // The scroll position and current track are saved each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Each row, whether artist, album, year, stream data or description, shows its
            // heading, divider and text only when its value is non-empty, and is otherwise hidden.
            // A missing title shows the no-title text instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }

        } else if (id == DIALOG_TRACK_INFO_LOADING) {

            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are looked up over the network by URI. A stream whose URI equals
                // the last error, or is null, shows only its title through the empty metadata
                // marker.
                if (item.type.isLiveStream()) {
                    /*
                     * Look up the stream metadata only if the item has a different
                     * URI than the last failed one.
                     */
                    if (isDifferentFromLastError(item.uri)) {

                        pendingTrackInfoItem = item;

                        Audio206382_TrackLookupListener fetchTaskListener = new Audio206382_TrackLookupListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(fetchTaskListener);
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[] { item.uri });

                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {

                    pendingTrackInfoItem = item;

                    TrackDetailsListener fetchTaskListener = new TrackInfoLoadedListener(this, item);
                    // Asset items are read through a file descriptor under the playlist's folder,
                    // when one is set. Other items are read by URI through a file task. Both
                    // report back through TrackInfoLoadedListener.
                    if (item.isAsset()) {
                        // Get the metadata from the asset

                        AssetTrackInfoTask assetInfoTask =
                            new AssetTrackInfoTask(fetchTaskListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String localAssetName = item.uri;
                            // The playlist may still be loading when the dialog is restored.
                            String assetsFolderPath = playlist != null ? playlist.folder : null;
                            if (assetsFolderPath != null && !"".equals(assetsFolderPath)) {
                                localAssetName = assetsFolderPath + "/" + item.uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(localAssetName);

                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });

                        } catch (IOException e) {
                            // If the asset can't be opened, the lookup is abandoned and the
                            // title-only info is posted instead.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio206382_ShowTrackInfoTask(this, item));
                            }
                        }

                    } else {

                        FileTrackInfoTask fileTask = new FileTrackInfoTask(fetchTaskListener);
                        trackInfoTask = fileTask;

                        fileTask.execute(new String[] { item.uri });

                    }

                }
            } else if (uiHandler != null) {

                // The dialog was shown with nothing pending, for example after a restore. It is
                // dismissed with a toast in a later message instead of during preparation.
                uiHandler.post(new TrackInfoErrorTask(this));

            }

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        /*
         * Call .setChecked explicitly on the appropriate item in case the menu xml
         * files get updated to remove android:checked="true".
         */
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        // The check marks follow the saved modes. Unknown repeat modes mark the off entry.
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int currentSubMenu = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem item = modeSubMenu.findItem(currentSubMenu);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                int currentSubMenu;
                switch (mode) {
                    case OFF:
                        currentSubMenu = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentSubMenu = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentSubMenu = R.id.repeat_mode_all;
                        break;
                    default:
                        currentSubMenu = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = modeSubMenu.findItem(currentSubMenu);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {

        // The request code is the sound type set in ensureStoragePermission, and the track comes
        // from pendingItemIndex. Denial, or empty result arrays from a cancelled request, does
        // nothing.
        switch (requestCode) {

            /*
             * If request is cancelled, the result arrays are empty.
             */

            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The pending request is cleared on every outcome, including codes handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingItemIndex = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED status expands again, a SAVED status
        // reloads the file if it is at most a day old, and other statuses do nothing.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio206382_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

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

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running. onCreate sees the key and
        // restarts the lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // offset is saved and the restore starts at 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // Binding with BIND_AUTO_CREATE creates the service if needed. The bind request flag
        // prevents a second bind before the first connection arrives.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent(
                    "com.obvenix.funny.ringtone.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            i.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
            bindService(i, mPlaybackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop. The null checks
        // keep repeated onStart calls from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from a service that was already connected. A new connection
        // refreshes them again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is written out before the activity goes to the background, unless
        // the manager is already saving or expanding.
        if (playlistExpandable && !Audio206382_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is released too, so it does not outlive the
        // activity.
        if (serviceBound || serviceBindRequested) {
            unbindService(mPlaybackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached title view and seek bar are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Brings the cache entries of the playlist tracks in line with the cached files
     * and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, cache service and audio service are read from the
         * background thread.
         */
        Audio206382 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed;

            // Without a playlist or a connected cache service nothing is checked, and the result
            // is false.
            if (activity.playlist != null
                    && activity.cacheService != null) {

                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service holds this source, its current item is the current track.
                    // Otherwise every PLAYING or STREAMING entry is stopped and none is marked
                    // current, whatever currentTrack says.
                    boolean isCachingCurrentStation =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isCachingCurrentStation
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;

                            boolean currentTrack =
                                (item.isSameAs(current));

                            if (activity.cacheService.contains(cacheKey)) {

                                CacheItem cachedAudio =
                                    activity.cacheService.getItem(cacheKey);

                                // A file counts as cached only while caching is enabled and a file
                                // exists at the entry's path. With caching disabled, every entry
                                // marked downloaded is therefore cleared.
                                boolean isCachedFile =
                                    (cacheEnabled
                                            && activity.cacheService != null
                                                && cacheKey != null
                                                && cacheKey.length() > 0)
                                            ? new File(activity.cacheService.getFilePath(cacheKey)).exists()
                                            : false;

                                // Drop entries whose cached file is no longer available.
                                if (cachedAudio.downloaded && !isCachedFile) {
                                    activity.cacheService.setDownloaded(cacheKey, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedAudio.state;

                                // With auto-download on, queued cacheable non-live tracks start
                                // downloading. Entries showing playing or streaming that are not
                                // the service's current track are set to STOPPED.
                                if (autoDownload
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING)
                                        && (!isCachingCurrentStation || !currentTrack)) {
                                    activity.cacheService.setStatus(cacheKey,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }

                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the live service state. A stopped service leaves the entry as
                            // it was.
                            if (isCachingCurrentStation && currentTrack) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(cacheKey,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    int trackCount = activity.playlist.size();
                    changed = false;

                    // Without a service, only downloaded entries whose file is gone are corrected.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;

                            if (activity.cacheService.contains(cacheKey)
                                    && activity.cacheService.getItem(cacheKey).downloaded) {
                                boolean isCachedFile =
                                    (cacheEnabled
                                            && activity.cacheService != null
                                                && cacheKey != null
                                                && cacheKey.length() > 0)
                                            ? new File(activity.cacheService.getFilePath(cacheKey)).exists()
                                            : false;

                                if (!isCachedFile) {
                                    activity.cacheService.setDownloaded(cacheKey, false);
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            // The list is redrawn only for an uncancelled run that changed at least one entry.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist's source, so another
            // source's playback does not touch this screen.
            if (isPlaylistPlaying()) {

                if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
                    intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);

                    // A missing state extra makes valueOf throw NullPointerException, and an
                    // unknown name makes it throw IllegalArgumentException.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the position to
                    // 0:00, with the title taken from the service.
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

                        // After a stop a real track title is cleared, but the no_track placeholder
                        // is kept.
                        if (statusText != null
                                && !statusText.equals(
                                        Audio206382.this.getString(
                                                R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing does a full refresh, which also restarts the one-second seek
                    // updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;

                    }

                    // Every state change redraws the rows so each one shows its current playing
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar, which
                        // updatePlaybackUi scales to the track duration.
                        int position = intent.getIntExtra("com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText =
                        intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the placeholder. While stopped, a new real title is shown
                    // as empty unless the current text is the placeholder, which matches the
                    // Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(
                                        Audio206382.this.getString(
                                                R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.obvenix.funny.ringtone.broadcast.ERROR".equals(action)) {

                    final String errorMessage =
                        intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        // An error message takes the title slot. A null message leaves the title
                        // unchanged.
                        setTrackTitle(errorMessage);
                    }

                }

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

       @Override
       public void onReceive(Context context, Intent intent) {

       }
   }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvenix.funny.ringtone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Playback is re-pointed when a service exists and either has no playlist or holds
                // the same source as the old playlist. For example, with no service or a service
                // on another source, restartPlayback is false and that service is left alone.
                boolean restartPlayback = !(audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSameAs(playlist)));

                // Read these before the loaded playlist replaces the current one:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio206382_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter switches, then the indicators are
                    // refreshed and the loaded playlist is written back through savePlaylist.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service already paused on this source makes the time blink as the Paused
                    // broadcast would.
                    if (audioService != null
                            && isPlaylistPlaying()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }

            } else if ("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same test as for a loaded playlist decides whether the service is re-pointed
                // to the expanded one.
                boolean restartPlayback = !(audioService == null
                        || (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSameAs(playlist)));

                // Read these before the expanded playlist replaces the current one:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio206382_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden once expansion finishes, even if the shared slot was empty.
                hideRefreshAction();

            } else if ("com.obvenix.funny.ringtone.Audio206382.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    // Only ERROR_EXPANDING hides the progress.
                    PlaylistStatus fileSaveStatus = PlaylistStatus.valueOf(status);
                    switch (fileSaveStatus) {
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

}
