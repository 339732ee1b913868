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
 * Listens to clicks on the music control buttons and receives row taps and context-menu creation
 * from PlaylistAdapter, which is built in refreshList with this activity passed as both listeners.
 */
public class Audio206381 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean autoStartEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids of the two managed dialogs: showDialog creates them once in onCreateDialog and fills
     * them on every display in onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the spinner shown
     * while track details load, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids: the group picks the action in onContextItemSelected, while the item
     * id carries the playlist position of the row. onCreateTrackContextMenu adds the ringtone,
     * notification, alarm, share and track-info groups, and onContextItemSelected also handles the
     * download, cancel, playback and delete groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_AUTO = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_ENQUEUE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REPLAY = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Each value serves both as the permissionType given to setWithStoragePermission and as the
     * request code passed to requestPermissions, so onRequestPermissionsResult can map the answer
     * back to a ringtone type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;

    /**
     * Passed to SetRingtoneService as the RINGTONE_TYPE extra and to getRingtoneTypeName for
     * messages; getRingtoneTypeName throws on any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Private preferences file that holds the shuffle and repeat mode names under PLAYLIST_MODE
     * and REPEAT_MODE. The list scroll position is kept apart, in getPreferences, by
     * saveListPosition.
     */
    private static final String PREFERENCES_NAME = "com.obvenix.funny.ringtone.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Background of the music control bar, set by onToolbarSwatchReady when a real colour (not -1)
     * arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Filled in by playerConnection on connect and cleared in onDestroy; most methods check it for
     * null because playback controls can be used before the bind completes.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each start registers exactly one of each.
     */
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across recreation and applied after layout in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Track info texts shown by DIALOG_TRACK_INFO. showTrackInfo fills them and onCreate restores
     * them from the bundle; onPrepareDialog hides every section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details are being fetched. It is saved as a parcelable so that after recreation
     * the spinner dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * Running details task; cancelled when the spinner is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewLastBadHtml to decide whether a live stream's metadata should be fetched;
     * saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track list has to be loaded or expanded by Audio206381_PlaylistManager rather
     * than built directly. It decides whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create. The first time both the playlist and the service are available,
     * refreshList or onServiceConnected may auto-play track 0 and then clear it, so rotation never
     * restarts playback.
     */
    private boolean initialLoad;
    /**
     * Set when a configuration-change instance is retained, and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * expands. It is null before the menu exists and when refresh is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshItem ran before the menu existed; onCreateOptionsMenu replays it,
     * and the value is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK button or by
     * cancelling it, and saved so a restored activity refills the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * View references looked up lazily. onStop nulls seekBar and titleView so they are found again
     * after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fetches it once.
     */
    int appNameId = -1;
    /**
     * -1 means no ringtone request is pending. Both fields survive the rationale dialog, the
     * system permission prompt and the write-settings screen, and every end of that flow resets
     * them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint colours for control icons and texts; applyThemeColors recomputes both and the shuffle
     * and repeat indicators switch between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart and playTrackAt check them to avoid a second bind, and onStop unbinds when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    //
    // Settings
    //
    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the context-menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // Visibility of the current time while blinking in the paused state
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from track-info
     * callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService; it is bound in onStart or playTrackAt and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service instance from the binder, refreshes the controls, resumes blinking for
        // a paused player, and reconciles the activity's playlist with the one the service holds.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused player blinks its current time; onStop stopped the blinking, so it restarts
            // here on reconnect.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: a service with no playlist or an empty one gets this one without
            // auto-play; a service holding the same playlist has its instance adopted here and
            // pushed into the adapter, so the list shows the service's current index and state; a
            // service holding a different playlist is left alone and keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The second place the initial auto-play can fire. It covers the case where the
                // playlist was ready before the service connected, with the same checks as
                // refreshList.
                if (initialLoad) {
                    // Auto-plays track 0 when the service is stopped, or paused on some other
                    // playlist. Example: a fresh launch with an idle service starts track 0, while
                    // a service paused on this very playlist is left paused. Either way the flag
                    // is cleared so this runs at most once.
                    if (audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Shows the modes stored in preferences, which may differ from the service's defaults.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it records the instance and selects this
     * screen's cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.select("Audio206381_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the playlist load task reference.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick flips blinkVisible and shows or hides the current time, so the time blinks while
     * paused. start() is called for the Paused state and stop() elsewhere, always followed by
     * making the view visible again so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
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
        }
    );

    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * while the service is playing. Once playback stops it stops reposting, and updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is still given -1 while
                    // the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio206381_activity_title);
    }

    /**
     * Reachable only when parentChecker reports the "material" parent reachable from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = false;
        if (parentChecker.isReachable(this, "material")) {
            reachable = true;
        }
        return reachable;
    }

    @Override
    protected void setContentView() {
        // Inflates the layout that holds the recycler, the music_controls stub and the ad
        // container looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Turns a RINGTONE_TYPE_* value into its label for error toasts; any other value, for example
     * 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RINGTONE_TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * Stores the request, then either shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE
     * directly, or, when it is already granted, starts the ringtone work at once. In the asking
     * cases the answer comes back to onRequestPermissionsResult under the same permissionType
     * code.
     */
    private void setWithStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission once confirmed.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pending field rather than the parameter, because this
                                // listener runs later when the user taps OK.
                                ActivityCompat.requestPermissions(
                                    Audio206381.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, abandons the request so a later
                                // result cannot act on a stale row.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside tap abandons the request in
                        // the same way.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        } else {
            // Permission is already granted: map the request to its ringtone type. An unknown type
            // does nothing, and the pending fields are cleared either way.
            switch (permissionType) {
                case REQUEST_PERMISSION_SET_RINGTONE: {
                    startSetRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_SET_NOTIFICATION: {
                    startSetRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSION_SET_ALARM: {
                    startSetRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch colour; the control bar then keeps its current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A text colour of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // With -1, the foreground colour comes from the toolbar theme when that attribute resolves
        // to a non-zero resource; otherwise activeColor keeps its previous value.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            activeColor = textColor;
        }
        // inactiveColor starts as a copy of activeColor so it stays defined when the theme lookup
        // below yields 0.
        inactiveColor = activeColor;
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), activeColor);
            }
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // Playback buttons, prev/next, the title and both times get the active colour, while
            // the shuffle and repeat indicators start inactive until updateShuffleIndicator and
            // updateRepeatIndicator tint them by mode.
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type, the device has a phone. It then hands
     * item, asset folder and type to SetRingtoneService. Every failed check ends in a long toast
     * instead.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device, a ringtone only
                        // when hasPhoneService is true; for example, a device whose phone type is
                        // PHONE_TYPE_NONE gets the ringtone-on-wifi toast.
                        if (hasPhoneService() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            Intent intent = new Intent(this,
                                SetRingtoneService.class);
                            intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                            intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Handles Audio206381_PlaylistManager broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist with the stored modes and share it with the service. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service
                // against the previous playlist; a service with no playlist counts as a match.
                boolean isServicePlaylist = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio206381_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets the new playlist pick up the running item's index and
                    // player state before refreshList redraws it and checks auto-play.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Hands the loaded playlist back to the manager with a SAVE action.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist makes the current time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the tracks are expanded from resources;
                // the reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio206381_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Unlike LOADED there is no save here, because expandPlaylist already asked
                    // the manager to save after expanding.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the progress indicator never stays
                // expanded.
                hideRefreshItem();
            } else if ("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusString = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over which item is playing. A service playlist
     * that neither matches nor isSameAs the new one makes it return early, and the service keeps
     * its own list. Otherwise the service's current index is reused when it points at the running
     * item; if not, the running item is searched in the new list by item and then by URI. Example:
     * service index -1 but the running item appears at 4 in the new list, so newPlaylist's current
     * index becomes 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Returning here skips setPlaylist, so the service keeps its own list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Match the running item, falling back to its URI
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No running item means no index to carry over; -1 is not a valid
                            // index, so the current index stays unchanged.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state, which saveListPosition
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds; the
     * outcome comes back to PlaylistManagerReceiver as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.LOAD",
            null, this, Audio206381_PlaylistManager.class);
        loadIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
            "Audio206381_playlist.json");
        loadIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(loadIntent);
    }

    /**
     * Gives the manager a playlist built with this screen's path, stored modes and activity class
     * name but no tracks, plus the resource array ids of files, titles, descriptions and types to
     * fill it. The manager is asked to save after expanding. The refresh progress is shown until
     * EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio206381_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio206381/playlist_682429_672437_206381";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        // The manager reads its working playlist from this static slot, so it must be set before
        // startService.
        Audio206381_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio206381_track_files);
        expandIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio206381_track_titles);
        expandIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio206381_track_descriptions);
        expandIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio206381_track_types);
        expandIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
            "Audio206381_playlist.json");
        expandIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);
        showRefreshItem();
    }

    private void refreshList() {
        if (recycler != null) {
            // The adapter is created on the first call and later only given the new playlist,
            // which keeps the adapter instance and its listeners.
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio206381);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the first fully visible row stored by saveListPosition, or to 0
                // when nothing was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // First-load auto-play, matching onServiceConnected: it needs both playlist and
            // service. A stopped service, or one paused on another playlist, starts track 0; then
            // the flag is cleared.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF; Enum.valueOf throws on a name it does
     * not know. The fallbacks to the playlist, the service and OFF are reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String modeName = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first completely visible row; NO_POSITION, for example an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Player state and current track index are stored alongside the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not anything is
     * playing; most playback UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists from API 23; older releases grant the write access with
        // the manifest, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * No TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings page for this package.
     * onActivityResult then receives REQUEST_CODE_WRITE_SETTINGS and continues with
     * setWithStoragePermission using the pending fields.
     */
    private void requestWriteSettings(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.obvenix.funny.ringtone");
                        intent.setData(uri);
                        startActivityForResult(intent,
                            REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    private void updatePlaybackUi() {
        // Looked up again each time because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean isServicePlaylist = isPlayingCurrentPlaylist();
            // The seek bar is only enabled while the service plays this playlist; otherwise it
            // stays disabled and the play/pause buttons are left as they are.
            if (audioService != null && isServicePlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrackAt or onStop, which makes the title refresh
                    // from the service once here.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop; it stops by itself once the
                        // service is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser) {
                            // Only user drags act. The service seeks only when it plays this
                            // playlist, but the time label follows the thumb in either case.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                });
                // The buttons show pause while the service is playing this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The pause button is shown only when the caller says active and the service holds this
     * playlist; otherwise the play button is shown.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean isServicePlaylist = isPlayingCurrentPlaylist();
        active = (active && isServicePlaylist);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so a later onSaveInstanceState still
     * saves the latest title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or, before the menu exists,
     * leaves a flag that onCreateOptionsMenu acts on.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and clears any deferred request, so a later menu creation does
     * not show it again.
     */
    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused toast gets the new text.
     */
    private void showToast(String message) {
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

    /**
     * Publishes the playlist through the manager's static slot before the SAVE action, because the
     * manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.action.SAVE",
            null, this, Audio206381_PlaylistManager.class);
        saveIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
            "Audio206381_playlist.json");
        Audio206381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registered in onStart and unregistered in onStop for the set-ringtone service's RINGTONE_SET
     * and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvenix.funny.ringtone.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring all of them unless the service
     * holds this activity's playlist. STATE_CHANGED updates buttons, blinking and progress per
     * state; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isServicePlaylist = isPlayingCurrentPlaylist();
            if (isServicePlaylist) {
                if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
                    intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing: show the new title and the pause button, stop blinking and
                        // reset progress to 0:00.
                        case Preparing: {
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
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped: reset progress and time, show play and stop blinking.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already reads no_track, so the
                            // no_track placeholder survives a stop.
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing: the full refresh sets the seek range from the new duration and
                        // restarts the progress updater.
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused: show play and blink the current time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Redraws the rows so the adapter can reflect the new player state.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is taken as 0.
                        int position = intent.getIntExtra("com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, any title other than
                    // no_track is blanked. Example: after a stop statusText is "", so a later
                    // non-empty text while still stopped shows "" as well.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obvenix.funny.ringtone.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it for SHUFFLE, then on the service
     * playlist, and persists it. The service list is reshuffled only when there is no local
     * playlist or hasSameShuffleOrder reports a different order, so a service list already sharing
     * the local order keeps it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean refreshShuffle = (playlist == null || !servicePlaylist.hasSameShuffleOrder(playlist));
                if (refreshShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The stored mode is what loadShuffleMode returns, so the toggle in onClick reads
                // this value back next time.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and get no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only switches the tint to the active colour and keeps the current drawable; any
     * other mode restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the name under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF both use the plain repeat
            // icon and differ only in tint.
            switch (repeatMode) {
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false.
     * onPrepareDialog fetches live-stream metadata only when this is true and otherwise shows the
     * dialog without metadata.
     */
    private boolean isNewLastBadHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    // Whether the cached file for the given URI exists on disk
    private boolean isCachedFileAvailable(String uri) {
        // False when the cache service is not connected or the URI is null or empty; otherwise
        // true only if the cache service's path for the URI exists on disk.
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    private static String getAudioEventName() {
        // Lower-casing "Audio" gives the event name "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index is ignored; any other index is played through playTrackAt.
        if (index >= 0) {
            playTrackAt(index);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the row current, then, when the adapter has that item and the service is connected,
     * hands the playlist over and sends the play action with TRACK_INDEX. With no adapter or no
     * service only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces updatePlaybackUi to take the new title from the service.
            titleView = null;

            // Binding with the play intent brings up the connection so onServiceConnected
            // refreshes the UI; when already bound the UI is refreshed here directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Background reconciliation of the playlist with the cache service. A track marked downloaded
     * is unmarked when caching is off or its file is missing. Queued cacheable non-live tracks are
     * downloaded when auto-download is on. Tracks left in PLAYING or STREAMING that are not the
     * service's current track are set to STOPPED, and the current one gets STREAMING, PLAYING or
     * PAUSED from the service. The result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio206381 activity;

        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean updated;

            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays some other playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isServicePlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    updated = false;
                    // The loop also ends early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: with keepCached false every downloaded item is
                                // unmarked; with keepCached true only those whose file no longer
                                // exists are.
                                if (cacheItem.downloaded
                                    && !(keepCached && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets a state from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped.
                            if (isServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled.
                    int size = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && !(keepCached && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text as title, then "(artist, album, year)" with missing parts left out, then
     * the URI for link items. Example: title "Song", no artist, album "Hits", year "1999" gives
     * "Song (Hits, 1999)". An item without a title gives its URI or an empty string. The result is
     * always passed through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                boolean hasUri = (uri != null && uri.length() > 0);
                if (hasUri) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Clears the task and pending track, then on the handler's thread closes the spinner, fills
     * the track info fields from the item and optional stream metadata, and opens
     * DIALOG_TRACK_INFO, whose onPrepareDialog shows them.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String line = System.getProperty("line.separator");

                    // Metadata is compared by identity with TrackMetadata.empty(), so only that
                    // instance or null means no metadata.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        if (metadata.getStreamTitle().length() > 0) {
                            // A non-empty stream title is added below the item title after a blank
                            // line.
                            trackTitle = item.title + line + line + metadata.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // The station block lists online or offline status (non-zero status means
                        // online), current and unique listeners, peak, maximum and bitrate, each
                        // on its own line.
                        trackShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line
                            + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + line
                            + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + line
                            + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + line
                            + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new track opens its info scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    //
    // Activity lifecycle
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the music controls, wires every control button to onClick, sets up the
        // recycler, restores saved state and then decides where the playlist comes from: the
        // manager service when the track list is expandable, otherwise built directly from
        // resource arrays.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio206381_activity_title);

        // Controller
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with the id it declares itself.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // onCreate may run with views already cached, so the buttons are looked up only when still
        // null.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppDefaults.getAppNameId(this);
        }

        boolean showingDetailModal = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either dialog being restored (track info open or details still loading) counts as a
            // modal, which onCreate uses to choose the load age.
            showingDetailModal = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingDetailModal = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh create, with no saved state, may auto-play.
        initialLoad = (savedInstanceState == null);

        // When the manager is idle, an expandable list is loaded with a one-day maximum age, or 0
        // while a dialog is being restored; a fixed list is built from the four resource arrays
        // and shown at once. When the manager is busy, its result arrives by broadcast once
        // onStart registers the receiver.
        if (!Audio206381_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio206381_track_types, R.array.Audio206381_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                    !showingTrackInfo && !showingDetailModal ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio206381/playlist_682429_672437_206381";
                expander = expander.addTracks(this, R.array.Audio206381_track_files,
                    R.array.Audio206381_track_titles, R.array.Audio206381_track_descriptions,
                    R.array.Audio206381_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh create while the manager is busy the flags are recomputed, because there
            // is no saved state to restore them from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio206381_track_types, R.array.Audio206381_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh progress, or defers it until the menu exists.
            if (Audio206381_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type, binds to AudioService unless a bind is already under way,
        // registers the three receivers and refreshes the controls.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.obvenix.funny.ringtone.audio.action.START",
                null, this, AudioService.class);
            // Player type 0 is sent with the bind intent, as with the play intent in onClick.
            bindIntent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvenix.funny.ringtone.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter as a category the broadcasts must match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                registerReceiver(stateReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvenix.funny.ringtone.Audio206381.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Shows whatever state the controls had before the service connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position on every pause so refreshList can restore it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio206381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache reconciliation task must not outlive the visible activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding. Both flags are reset so that onStart binds again.
        if (serviceBound || serviceBinding) {
            // The connection is unbound here on every stop, and onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // A paused time stops blinking here and blinks again once the service reconnects.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after restart.
        titleView = null;
        seekBar = null;

        // Collapses the progress view and clears any deferred request.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running details fetch is cancelled so its callback cannot act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: after an expansion the tracks are expanded
        // again, and after a save the saved playlist is loaded with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio206381_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending track is written only when a details fetch is under way.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is open; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //
    // Options menu
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu. The share item is pinned to the toolbar with its icon or
        // removed, depending on shareOptionEnabled. The refresh item is kept only when
        // needRefreshAction is set, and any deferred progress display is replayed on it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshItem ran before the menu existed; now that the item is known the progress
            // view is shown.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle sub-menu entry matching the stored mode: SEQUENTIAL checks "off", any
        // other mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(shuffleId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Checks the repeat sub-menu entry for the stored mode; an unexpected mode falls
                // back to "off".
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(repeatId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text: the service's now-playing text, when prepared and not no_track,
                // wrapped in listening_to plus the link URI for link items. Otherwise the current
                // playlist item through describeTrack, and as a last resort the app name in
                // listening_to.
                String trackText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0
                        && !songName.equals(getString(R.string.no_track))) {

                        trackText = getString(R.string.listening_to, songName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Sends the service its stop action as a service intent rather than calling it
                // directly.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position so refreshList can restore it after the expanded list
                // arrives.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle choices from the menu return false here and are passed on to the superclass
            // as well.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist; without one nothing changes and the superclass
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    //
    // Context record item options menu
    //
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the row's context menu only for a valid playlist position; every entry uses that
        // position as its item id for onContextItemSelected. The ringtone entry also requires a
        // phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null) {
                /* Add list item name to header */
                menu.setHeaderTitle(listItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                /* Add generic header */
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position given in onCreateTrackContextMenu; NO_POSITION
        // sends the item to the superclass.
        int index = item.getItemId();
        AudioItem listItem = null;
        boolean handled;
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound first needs write-settings access; with it the storage
                        // permission step follows, otherwise the write-settings request comes
                        // first and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            setWithStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(REQUEST_PERMISSION_SET_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_PERMISSION_SET_ALARM, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            listItem = playlist.getItem(index);
                            if (listItem != null) {
                                // Share text comes from describeTrack, with the app name in
                                // listening_to as fallback for empty text.
                                String trackText = describeTrack(listItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, appNameId));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        listItem = playlist.getItem(index);
                        if (listItem != null) {
                            listItem.type.isLiveStream();
                            // Storing the track lets onPrepareDialog of the spinner start the
                            // details fetch.
                            pendingTrack = listItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        listItem = playlist.getItem(index);
                        if (listItem != null
                            && listItem.isCacheable()
                            && !listItem.type.isLiveStream()) {

                            // A connected cache service downloads directly; otherwise an intent
                            // with the URI and the AUTOPLAY flag goes to AudioCacheService. This
                            // group asks for auto-play, the next one does not.
                            if (cacheService != null) {
                                cacheService.download(listItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI",
                                    listItem.uri);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY",
                                    true);
                                startService(downloadIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AUTO: {
                    if (playlist != null) {
                        listItem = playlist.getItem(index);
                        if (listItem != null
                            && listItem.isCacheable()
                            && !listItem.type.isLiveStream()) {

                            if (cacheService != null) {
                                cacheService.download(listItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI",
                                    listItem.uri);
                                downloadIntent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY",
                                    false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL: {
                    if (playlist != null && cacheService != null) {
                        listItem = playlist.getItem(index);
                        if (listItem != null) {
                            cacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY: {
                    playTrackAt(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_ENQUEUE: {
                    playTrackAt(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        boolean isServiceTrack = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                        if (isServiceTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isServiceTrack = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                        if (isServiceTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_REPLAY: {
                    if (audioService != null && playlist != null) {
                        boolean isServiceTrack = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                        // Replay seeks the service to 0 when the row is playing, and also resets
                        // the cached position to 0 when the cache service is connected; the rows
                        // are redrawn when either happened.
                        boolean seek = false;
                        if (isServiceTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(index), 0);
                            }
                            seek = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                            seek = true;
                        }
                        if (seek) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        listItem = playlist.getItem(index);
                        if (listItem != null) {
                            // Deletes the cached file directly through the connected cache
                            // service, or otherwise through a DELETE intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(listItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.obvenix.funny.ringtone.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI",
                                    listItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the superclass without setting handled.
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant starts the ringtone work for the pending row with the type that matches the
        // request code. Denials and empty results do nothing, and the pending request is cleared
        // in every case.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    //
    // Activity results
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen: if access was granted and a request is
        // pending, the flow continues with the storage permission; if not granted, the request is
        // dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                        && pendingTrackIndex != -1) {
                        setWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    //
    // Dialogs
    //
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates each managed dialog once. The spinner's cancel listener stops the details task
        // and forgets the pending track. The track info dialog clears showingTrackInfo whether
        // closed with OK or cancelled.
        Dialog dialog = null;

        Context context = this;

        switch (id) {

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(context);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner only cleans up when a task is still running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(context).setCancelable(true)
                    .setView(trackInfoView)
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
        super.onPrepareDialog(id, dialog);

        // Runs on every display of a managed dialog, including after recreation; it starts the
        // details fetch for the spinner or fills the track info view.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Live streams fetch station metadata only when isNewLastBadHtml returns true
                    // for the URI; otherwise the info dialog opens without metadata.
                    if (item.type.isLiveStream()) {
                        boolean needShoutcast = isNewLastBadHtml(item.uri);
                        if (needShoutcast) {
                            pendingTrack = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(
                                new TrackLookupListener(this, item));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackDetailsListener listener = new TrackDetailsCallback(this, item);
                        // Asset tracks are read through a file descriptor from the APK assets,
                        // other tracks through their URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // The playlist may still be loading when the dialog is restored.
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = filename;
                                // A non-empty playlist folder is prefixed, so "a.mp3" in folder
                                // "x" opens asset "x/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened the fetch is abandoned and
                                // ShowTrackInfoTask is posted for the item instead.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending track, nothing can be shown, so the progress dialog is
                    // dismissed with a toast.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoTask(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Filled only while the info is meant to be showing. A missing title shows
                // track_has_no_title, and each further section (heading, divider and text) is
                // shown only when its text is non-empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackTitle != null && trackTitle.length() > 0) {
                                textView.setText(trackTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        {
                            View headingView = trackInfoView.findViewById(R.id.artist_heading);
                            View dividerView = trackInfoView.findViewById(R.id.artist_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            if (trackArtist != null && trackArtist.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (dividerView != null) {
                                    dividerView.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackArtist);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (dividerView != null) {
                                    dividerView.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View headingView = trackInfoView.findViewById(R.id.album_heading);
                            View dividerView = trackInfoView.findViewById(R.id.album_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if (trackAlbum != null && trackAlbum.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (dividerView != null) {
                                    dividerView.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackAlbum);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (dividerView != null) {
                                    dividerView.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        {
                            View headingView = trackInfoView.findViewById(R.id.year_heading);
                            View dividerView = trackInfoView.findViewById(R.id.year_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if (trackYear != null && trackYear.length() > 0) {
                                if (headingView != null) {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (dividerView != null) {
                                    dividerView.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackYear);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (headingView != null) {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (dividerView != null) {
                                    dividerView.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }

                        View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        dividerView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {

                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll is restored after layout by posting, because the
                                // description's height is not known yet when its text is set.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches the control bar: play, pause and stop go to the service as intents, prev and
        // next skip in the service or move the local selection, and the indicators cycle the
        // shuffle and repeat modes.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE",
                    0);
                startService(playIntent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it skips; otherwise only the local selection
            // moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent skipIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(skipIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent skipIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(skipIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The toggle reads the stored mode: SEQUENTIAL turns shuffle on, anything else turns
            // it off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
