/*
 * Shows a list of audio tracks, drives a playback service through intents, and lets the user set a
 * track as ringtone, notification or alarm sound. onStart binds AudioService and registers three
 * broadcast receivers, and onStop releases them. Playback state flows back through
 * AudioServiceReceiver into the seek bar, title, play/pause buttons and the blinking time. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio206392_PlaylistManager, whose broadcasts replace it and pass it to the service. Shuffle and
 * repeat modes are kept in shared preferences, and the sound-setting flow carries its track
 * through the permission callbacks in pendingPermissionType and pendingPermissionIndex.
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
 * The two adapter listener interfaces are served by this activity itself: refreshTrackList passes
 * it to PlaylistAdapter, so row taps arrive in onTrackClick and long-press menus in
 * onCreateTrackContextMenu.
 */
public class Audio206392 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app name resource id is not resolved yet; onCreate fills it from AppDefaults,
     * and the share fallbacks pass it to AppDefaults.getAppName.
     */
    int appNameId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only for a fresh creation with no saved state. It is cleared by whichever runs first
     * with a bound service: refreshTrackList or onServiceConnected. This lets the first track
     * start once and not again after a rotation.
     */
    private boolean needsInitialRefresh;
    /**
     * Set when the playlist comes from Audio206392_PlaylistManager rather than being built inline;
     * onRestart and onStop only reload or save the playlist when it is set.
     */
    private boolean playlistExpandable;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in instance state so
     * a rotated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * A pending request to show the refresh spinner, made before the menu item existed.
     * onCreateOptionsMenu acts on it once refreshMenuItem is found.
     */
    private boolean refreshAnimating;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same list, so that index and state changes are shared.
     */
    private Playlist playlist;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * The last text put in the track title. It is saved in the bundle and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * One toast is reused, so quickly toggling shuffle or repeat replaces the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start as the same translucent white and are overwritten by applyColorTheme
     * before the controls are tinted.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a
     * bindService call still waiting, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is null while it is unregistered. onStart creates and registers it, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the AudioService instance and reconciles its playlist with this screen's playlist.
     * It then refreshes the seek bar and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder binder ) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service. Later code calls audioService without a
            // bound check, so calls made before this callback find it null and skip their work.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // The seek bar stays disabled until here, because updateSeekBar needs the service to
            // tell whether this playlist is the one loaded.
            updateSeekBar();
            // A service already paused when the screen reconnects makes the current time blink
            // again. onStop stopped the blinking.
            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null ) {
                    blinkTimer.start();
                }
            }
            if ( playlist != null && audioService != null ) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist equal to ours, this screen
                // adopts the service's object so both share one current index. Otherwise the
                // service receives our playlist. In both cases autoplay is turned off and the
                // start position reset.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.isSameAs( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this screen's playlist
                    // becomes the service's playlist.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                }
                // needsInitialRefresh is true only for a fresh creation without saved state.
                // Playback then starts at track 0 once, after the service is bound, if the service is
                // stopped or paused on another playlist.
                if ( needsInitialRefresh ) {
                    if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) ) ) {
                        playTrackAt( 0 );
                    }
                    needsInitialRefresh = false;
                }
            }
            // The modes come from preferences, so the indicators match the saved choice even if
            // the service was using another one.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder binder ) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at this screen's own cache data file as soon as it
            // connects.
            cacheService.select( "Audio206392_cache.dat" );
        }

        // Dropping playlistLoadTask on disconnect keeps no task tied to a service that is gone.
        @Override
        public void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    /**
     * Each tick swaps the current-time text between visible and invisible. blinkOn starts false,
     * so the first tick hides the text. Callers stop the timer and force the view visible again
     * when playback leaves the paused state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {

        @Override
        public void run() {
            if ( currentTimeView != null ) {
                if ( blinkOn ) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables such as
     * those from showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and moves the seek bar and current time. It reposts itself
     * only while the service reports playing, so a pause or stop ends the chain. updateSeekBar and
     * the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 from the service shows "0:00" instead of a formatted time.
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    } else {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * The trackInfo fields hold the text for dialog 2. showTrackInfo fills them, onPrepareDialog
     * renders them, and they go through the instance-state bundle so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. When it is non-null at save time it is parcelled, so
     * a recreated dialog 3 restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile. When it equals a live stream's uri, onPrepareDialog skips the metadata fetch and
     * shows empty metadata. It is restored from the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * -1 means no sound request is pending. A type of 1, 2 or 3 matches the context-menu group and
     * the permission request code; the index is the playlist position to set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Starts at -1 and is filled in onCreate from the default display, if one is returned.
     */
    private int displayRotation = -1;

    private static String getEventName() {
        // Lower-casing "Audio" yields the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick( int position ) {
        // Negative positions, such as an adapter's NO_POSITION, are ignored.
        if ( position >= 0 ) {
            playTrackAt( position );
            final String eventName = getEventName();
            final String activityName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int position ) {
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            final AudioItem audioItem = playlist.getItem( position );
            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                // Without an item the header falls back to a generic title and there is no info
                // entry, but the sound and share entries are still added.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry appears only when hasTelephony reports a phone radio, because
            // setAsSound refuses ringtones without one.
            if ( ringtoneMenuEnabled && hasTelephony() ) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationMenuEnabled ) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled ) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio206392_activity_title );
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case 50:
                if ( canWriteSettings() ) {
                    if ( pendingPermissionType != -1 && pendingPermissionIndex != -1 ) {
                        requestStoragePermission( pendingPermissionType, pendingPermissionIndex );
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view ) {
        if ( view != null ) {
            final int viewId = view.getId();

            if ( viewId == R.id.play ) {
                // The service receives this playlist on every play and starts at its current
                // index, or 0 when there is no playlist. PLAYER_TYPE 0 matches the value sent when
                // binding in onStart.
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.obvenix.funny.ringtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                }
            } else if ( viewId == R.id.pause ) {
                if ( audioService != null ) {
                    final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if ( viewId == R.id.stop ) {
                if ( audioService != null ) {
                    final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if ( viewId == R.id.prev ) {
                // When the service holds another list or none, only this screen's cursor moves and
                // the list redraws, so the service's playback is left alone.
                if ( isPlayingPlaylist() ) {
                    final Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                } else if ( playlist != null ) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( viewId == R.id.next ) {
                if ( isPlayingPlaylist() ) {
                    final Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                } else if ( playlist != null ) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( viewId == R.id.indicator_shuffle ) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, with a toast naming the new state.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( viewId == R.id.indicator_repeat ) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving each step through
                // setRepeatMode.
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        boolean consumed = false;

        final int position = item.getItemId();
        // An item id of -1 means the item carries no row position, so it is left to the
        // superclass.
        if ( position != -1 ) {
            switch ( item.getGroupId() ) {
                case 1:
                    if ( ringtoneMenuEnabled ) {
                        // The write-settings check comes first, because on API 23 and later a
                        // sound cannot be set without it. Only after it passes is storage
                        // permission asked; both paths keep the type and position in the pending
                        // fields.
                        if ( canWriteSettings() ) {
                            requestStoragePermission( 1, position );
                        } else {
                            requestWriteSettingsPermission( 1, position );
                        }
                    }
                    break;
                case 2:
                    if ( notificationMenuEnabled ) {
                            if ( canWriteSettings() ) {
                                requestStoragePermission( 2, position );
                            } else {
                                requestWriteSettingsPermission( 2, position );
                            }
                    }
                    break;
                case 3:
                    if ( alarmMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            requestStoragePermission( 3, position );
                        } else {
                            requestWriteSettingsPermission( 3, position );
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    if ( shareMenuEnabled ) {
                        if ( playlist != null ) {
                            final AudioItem selectedItem = playlist.getItem( position );
                            if ( selectedItem != null ) {
                                // buildTrackLabel wraps the label in the listening_to string. The
                                // app-name fallback applies only when the result is empty.
                                String label = buildTrackLabel( selectedItem );
                                if ( label.length() == 0 ) {
                                    final String myStation = AppDefaults.getAppName( this, appNameId );
                                    label = getString( R.string.listening_to, myStation );
                                }

                                shareIntent = new Intent( Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( Intent.EXTRA_TEXT, label );
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( shareIntent != null ) {
                            startActivity( shareIntent );
                        }
                    }
                    break;
                case 6:
                    if ( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem( position );
                        if ( selectedItem != null ) {
                            // Whether the item is a stream is decided again in onPrepareDialog;
                            // here the item is just stored and progress dialog 3 is shown, which
                            // starts the fetch.
                            final boolean isOnline = selectedItem.type.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog( 3 );
                        }
                    }
                    break;
                case 11:
                    if ( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem( position );
                        // Only cacheable, non-stream items are downloaded. A bound cache service
                        // is called directly; otherwise a DOWNLOAD intent starts the service with
                        // the uri and autoplay true.
                        if ( selectedItem != null && selectedItem.isCacheable() ) {
                            final boolean isOnline = selectedItem.type.isLiveStream();
                            if ( !isOnline ) {
                                if ( cacheService != null ) {
                                    cacheService.download( selectedItem.uri, false, true );
                                } else {
                                    final Intent intent = new Intent( "com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri );
                                    intent.putExtra( "com.obvenix.funny.ringtone.extra.AUTOPLAY", true );
                                    startService( intent );
                                }
                                final String eventName = getEventName();
                                final String activityName = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if ( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem( position );
                        if ( selectedItem != null && selectedItem.isCacheable() ) {
                            final boolean isOnline = selectedItem.type.isLiveStream();
                            if ( !isOnline ) {
                                if ( cacheService != null ) {
                                    // Same as group 11 but with autoplay false, so the file is
                                    // only cached.
                                    cacheService.download( selectedItem.uri, false, false );
                                } else {
                                    final Intent intent = new Intent( "com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class );
                                    intent.putExtra( "com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri );
                                    intent.putExtra( "com.obvenix.funny.ringtone.extra.AUTOPLAY", false );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ( playlist != null && cacheService != null ) {
                        final AudioItem selectedItem = playlist.getItem( position );
                        if ( selectedItem != null ) {
                            cacheService.cancelDownload( selectedItem.uri );
                        }
                    }
                    break;
                case 14:
                    playTrackAt( position );
                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt( position );
                    final String eventName2 = getEventName();
                    final String activityName2 = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if ( audioService != null && playlist != null ) {
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay( false );
                            final Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                case 17:
                    if ( audioService != null && playlist != null ) {
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay( false );
                            final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                case 18:
                    // Rewinds to 0. For the service's current track both the player and the
                    // cache's saved position reset. For any other row only the cache's saved
                    // position resets, which needs a bound cache. The list redraws only when
                    // something changed.
                    if ( audioService != null && playlist != null ) {
                        boolean updateList = false;
                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if ( cacheService != null ) {
                                cacheService.setPosition( playlist.getUri( position ), 0 );
                            }
                            updateList = true;
                        } else if ( cacheService != null ) {
                            cacheService.setPosition( playlist.getUri( position ), 0 );
                            updateList = true;
                        }
                        if ( updateList ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if ( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem( position );
                        if ( selectedItem != null ) {
                            // Deletes directly through the bound cache, or sends a DELETE intent
                            // with the uri when the cache is not bound.
                            if ( cacheService != null ) {
                                cacheService.deleteCachedFile( selectedItem.uri );
                            } else {
                                final Intent intent = new Intent( "com.obvenix.funny.ringtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected( item );
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected( item );
        }

        return consumed;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio206392_activity_title );

        // The control bar is inflated from a stub. An inflated id of NO_ID keeps the id the layout
        // itself declares, so findViewById(R.id.music_controls) still finds it.
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            final View inflatedView = stub.inflate();
            // If nothing is inflated the stub is hidden, so an empty control bar takes no space.
            if ( inflatedView == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayPauseButtons swaps their
        // visibility on every state change.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        final ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        final ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        final ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }

        final ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        // The result is used without a null check, so the audio_main layout must contain
        // R.id.recycler. setHasFixedSize tells RecyclerView that the list's own size does not
        // depend on its contents.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager( layoutManager );
        if ( appNameId == -1 ) {
            appNameId = AppDefaults.getAppNameId( this );
        }

        boolean trackInfoPending = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // Track info is pending when a fetch was running or the info dialog was open. The
            // playlist load below then passes a maximum age of 0 instead of a day.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitleText( statusText );
            }
            refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Set after the restore block and before any playlist work, because refreshTrackList on
        // the inline path below reads it.
        needsInitialRefresh = savedInstanceState == null;

        // The manager is already loading or expanding, so its PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast will supply the playlist. A fresh start still computes whether the list is
        // expandable; a restored one keeps its saved flags.
        if ( Audio206392_PlaylistManager.isLoadingOrExpanding( this ) ) {
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable( this, R.array.Audio206392_track_types, R.array.Audio206392_track_files );
            }
            if ( Audio206392_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation();
            }
        } else if ( Playlist.isExpandable( this, R.array.Audio206392_track_types, R.array.Audio206392_track_files ) ) {
            playlistExpandable = true;
            needRefreshAction = true;
            final long maxTimeMillis;
            if ( showingTrackInfo || trackInfoPending ) {
                maxTimeMillis = 0;
            } else {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager as the
                // maximum age of the saved playlist.
                maxTimeMillis = 86400000;
            }
            loadPlaylistIfStale( maxTimeMillis );
        } else {
            // Inline path: the playlist is built at once from the track resource arrays, taking
            // the persisted modes. refreshTrackList then attaches or updates the adapter without
            // waiting for a service broadcast.
            playlistExpandable = false;
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
            expander.path = "Audio206392/playlist_682429_672437_206392";
            final Playlist.PlaylistExpander tracksExpander = expander.addTracks( this, R.array.Audio206392_track_files,
                    R.array.Audio206392_track_titles, R.array.Audio206392_track_descriptions,
                    R.array.Audio206392_track_types );
            tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracksExpander.shuffleMode = getShuffleMode();
            tracksExpander.repeatMode = getRepeatMode();
            tracksExpander.activityClassName = getClass().getName();
            playlist = tracksExpander.build();
            refreshTrackList();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdHelper.loadAds( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
        final WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        final Display display = wm.getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to use the toolbar theme's foreground colour until
        // onToolbarSwatchReady supplies one.
        applyColorTheme( -1 );
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog = null;

        switch ( id ) {
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setCancelable( true )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                                 @Override
                                 public void onClick( DialogInterface dialog, int which ) {
                                     // Closing the info dialog by OK or cancel clears
                                     // showingTrackInfo, so it is not saved as open and not
                                     // rebuilt after recreation.
                                     showingTrackInfo = false;
                                 }
                             }
                        ).setOnCancelListener( new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // removeDialog drops the managed dialog, so the next showDialog(3) creates
                        // it again and onPrepareDialog starts a new fetch. This happens only if a
                        // task is still running.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if ( shareActionEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshAnimating ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;
        switch ( item.getItemId() ) {
            case R.id.share:

                String info = "";
                // Example: now-playing text "Song A" on a link item with uri U gives the
                // listening_to text for "Song A", a space, then U. The no_track placeholder is not
                // shared as a title.
                if ( audioService != null && audioService.isPrepared() ) {
                    final String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 ) {
                        if ( !title.equals( getString( R.string.no_track ) ) ) {
                            info = getString( R.string.listening_to, title );
                        }
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isLink() ) {
                        if ( info.length() > 0 ) {
                            info += " ";
                        }
                        info = info + currentItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    info = buildTrackLabel( playlist.getCurrentItem() );
                }

                if ( info.length() == 0 ) {
                    final String myStation = AppDefaults.getAppName( this, appNameId );
                    info = getString( R.string.listening_to, myStation );
                }

                final Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, info );
                startActivity( shareIntent );
                handled = true;
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before asking the manager to rebuild the list, so
                // refreshTrackList can scroll back to it.
                savePosition();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityName = getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the returned value comes from the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch ( id ) {
            case 2:
                if ( showingTrackInfo ) {
                    if ( trackInfoView != null ) {
                        final TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                        if ( titleText != null ) {
                            if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                                titleText.setText( trackInfoTitle );
                            } else {
                                // An empty title still shows a placeholder rather than a blank
                                // heading.
                                titleText.setText( getString( R.string.track_has_no_title ) );
                            }
                        }

                        final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                        final View artistLine = trackInfoView.findViewById( R.id.artist_line );
                        final TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                            if ( artistHeading != null ) {
                                artistHeading.setVisibility( View.VISIBLE );
                            }
                            if ( artistLine != null ) {
                                artistLine.setVisibility( View.VISIBLE );
                            }
                            if ( artistText != null ) {
                                artistText.setText( trackInfoArtist );
                                artistText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( artistHeading != null ) {
                                artistHeading.setVisibility( View.GONE );
                            }
                            if ( artistLine != null ) {
                                artistLine.setVisibility( View.GONE );
                            }
                            if ( artistText != null ) {
                                artistText.setVisibility( View.GONE );
                            }
                        }

                        final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                        final View albumLine = trackInfoView.findViewById( R.id.album_line );
                        final TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                            if ( albumHeading != null ) {
                                albumHeading.setVisibility( View.VISIBLE );
                            }
                            if ( albumLine != null ) {
                                albumLine.setVisibility( View.VISIBLE );
                            }
                            if ( albumText != null ) {
                                albumText.setText( trackInfoAlbum );
                                albumText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( albumHeading != null ) {
                                albumHeading.setVisibility( View.GONE );
                            }
                            if ( albumLine != null ) {
                                albumLine.setVisibility( View.GONE );
                            }
                            if ( albumText != null ) {
                                albumText.setVisibility( View.GONE );
                            }
                        }

                        final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                        final View yearLine = trackInfoView.findViewById( R.id.year_line );
                        final TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                        if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                            if ( yearHeading != null ) {
                                yearHeading.setVisibility( View.VISIBLE );
                            }
                            if ( yearLine != null ) {
                                yearLine.setVisibility( View.VISIBLE );
                            }
                            if ( yearText != null ) {
                                yearText.setText( trackInfoYear );
                                yearText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( yearHeading != null ) {
                                yearHeading.setVisibility( View.GONE );
                            }
                            if ( yearLine != null ) {
                                yearLine.setVisibility( View.GONE );
                            }
                            if ( yearText != null ) {
                                yearText.setVisibility( View.GONE );
                            }
                        }

                        final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                        final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                        final TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                            if ( shoutcastHeading != null ) {
                                shoutcastHeading.setVisibility( View.VISIBLE );
                            }
                            if ( shoutcastLine != null ) {
                                shoutcastLine.setVisibility( View.VISIBLE );
                            }
                            if ( shoutcastText != null ) {
                                shoutcastText.setText( trackInfoShoutcast );
                                shoutcastText.setVisibility( View.VISIBLE );
                            }
                        } else {
                            if ( shoutcastHeading != null ) {
                                shoutcastHeading.setVisibility( View.GONE );
                            }
                            if ( shoutcastLine != null ) {
                                shoutcastLine.setVisibility( View.GONE );
                            }
                            if ( shoutcastText != null ) {
                                shoutcastText.setVisibility( View.GONE );
                            }
                        }

                        final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                        final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                        final TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                            if ( descriptionHeading != null ) {
                                descriptionHeading.setVisibility( View.VISIBLE );
                            }
                            if ( descriptionLine != null ) {
                                descriptionLine.setVisibility( View.VISIBLE );
                            }
                            if ( descriptionText != null ) {
                                descriptionText.setText( trackInfoDescription );
                                descriptionText.setVisibility( View.VISIBLE );
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                                if ( scrollView != null ) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling right away would happen before the content
                                    // height is known.
                                    scrollView.post( new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo( 0, trackInfoScrollY );
                                        }
                                    });
                                }
                            }
                        } else {
                            if ( descriptionHeading != null ) {
                                descriptionHeading.setVisibility( View.GONE );
                            }
                            if ( descriptionLine != null ) {
                                descriptionLine.setVisibility( View.GONE );
                            }
                            if ( descriptionText != null ) {
                                descriptionText.setVisibility( View.GONE );
                            }
                        }
                    }
                }
                break;

            case 3:
                if ( pendingTrackInfoItem != null ) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams go to MetadataFetchTask. If the uri equals lastBadHtml, or is
                    // null, the dialog shows empty metadata at once.
                    if ( item.type.isLiveStream() ) {
                        if ( isDifferentFromLastHtml( item.uri ) ) {
                            pendingTrackInfoItem = item;
                            final Audio206392_LookupListener listener = new Audio206392_LookupListener( this, item );
                            final MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
                            trackInfoTask = metadataTask;
                            metadataTask.execute( new String[] { item.uri } );
                        } else {
                            showTrackInfo( item, TrackMetadata.empty() );
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final Audio206392_TrackDetailsListener listener = new Audio206392_TrackDetailsListener( this, item );
                        // Asset tracks are read through an AssetFileDescriptor; other items are
                        // fetched by path with FileTrackInfoTask.
                        if ( item.isAsset() ) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
                            trackInfoTask = assetTask;
                            try {
                                final String fileName = item.uri;
                                // The playlist may still be loading when the dialog is restored.
                                final String playlistFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "f" and uri "t.mp3" open asset "f/t.mp3". A null
                                // or empty folder opens "t.mp3" as it is.
                                final String filePath =
                                        playlistFolder == null || "".equals( playlistFolder ) ? fileName : playlistFolder + "/" + fileName;
                                assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( filePath ) } );
                            }
                            catch ( final IOException ex ) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if ( handler != null ) {
                                    handler.post( new Audio206392_ShowTrackInfoTask( this, item ) );
                                }
                            }
                        } else {
                            final FileTrackInfoTask fileTask = new FileTrackInfoTask( listener );
                            trackInfoTask = fileTask;
                            fileTask.execute( new String[] { item.uri } );
                        }
                    }
                } else {
                    // With no pending item, Audio206392_TrackInfoErrorToast is posted instead of fetching
                    // anything.
                    if ( handler != null ) {
                        handler.post( new Audio206392_TrackInfoErrorToast( this ) );
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        final MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenu != null ) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if ( subMenu != null ) {
                final int shuffleModeId =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleModeItem = subMenu.findItem( shuffleModeId );
                if ( shuffleModeItem != null ) {
                    shuffleModeItem.setChecked( true );
                }
            }
        }

        final MenuItem menuItem = menu.findItem( R.id.repeat_mode );
        if ( menuItem != null ) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if ( subMenu != null ) {
                int repeatModeId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatModeItem = subMenu.findItem( repeatModeId );
                if ( repeatModeItem != null ) {
                    repeatModeItem.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and select the sound type. The track
     * position is read from pendingPermissionIndex. The pending pair is cleared on every path,
     * including a denial or an unrelated request code.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingPermissionIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio206392_PlaylistManager.readStoredStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylistIfStale( 86400000 );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is recreated for a configuration change; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if ( pendingTrackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The info dialog's scroll offset is read only while it shows. Otherwise no key is written
        // and onCreate's default of 0 applies.
        if ( showingTrackInfo ) {
            if ( trackInfoView != null ) {
                final View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if ( scrollView != null ) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running, and the result arrives in playerConnection.
            final Intent intent = new Intent( "com.obvenix.funny.ringtone.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }
        if ( audioServiceReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.obvenix.funny.ringtone.broadcast.STATE_CHANGED" );
            filter.addAction( "com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.obvenix.funny.ringtone.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, filter );
            }
        }
        if ( setRingtoneReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.obvenix.funny.ringtone.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if ( playlistManagerReceiver == null ) {
            final IntentFilter filter = new IntentFilter( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }
        // The service may not be connected yet, in which case updateSeekBar disables the bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable ) {
            // The playlist is saved only when the manager is not already saving or expanding, so
            // two writes of the JSON file do not overlap.
            if ( !Audio206392_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylist();
            }
        }
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Unbinding and unregistering here pair with the binding and registration in onStart. The
        // receivers are recreated on the next start. A bind still waiting for its connection is
        // released too.
        if ( serviceBound || serviceBindRequested ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }
        // A paused time stops blinking here and blinks again once the service reconnects.
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // Nulling the cached views makes later calls look them up again. A null trackTitleView
        // also makes the next updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady( int titleColor, int bodyTextColor ) {
        if ( titleColor != -1 ) {
            toolbarColor = titleColor;

            final LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if ( controls != null ) {
                controls.setBackgroundColor( toolbarColor );
            }
        }
        applyColorTheme( bodyTextColor );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyColorTheme( int primaryColor ) {
        // Active colour is the given colour, or the toolbar theme's foreground colour for -1. The
        // inactive colour is derived from the theme and the active colour, and equals the active
        // colour when the theme attribute is missing.
        if ( primaryColor == -1 ) {
            final int themeAttribute = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( themeAttribute != 0 ) {
                activeColor = ThemeUtils.getForegroundColor( ThemeUtils.obtainTheme( this, themeAttribute ) );
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        final int themeAttribute = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( themeAttribute != 0 ) {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.obtainTheme( this, themeAttribute ), activeColor );
        }

        final ImageView playButton = (ImageView) findViewById( R.id.play );
        if ( playButton != null ) {
            playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if ( trackTitle != null ) {
            trackTitle.setTextColor( activeColor );
        }
        final TextView currentTime = (TextView) findViewById( R.id.time_current );
        if ( currentTime != null ) {
            currentTime.setTextColor( activeColor );
        }

        final ImageView prevButton = (ImageView) findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView nextButton = (ImageView) findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null ) {
            // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to active for modes that are on.
            shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null ) {
            repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        final TextView totalTime = (TextView) findViewById( R.id.time_total );
        if ( totalTime != null ) {
            totalTime.setTextColor( activeColor );
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so writing is treated as
        // allowed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    private boolean hasTelephony() {
        boolean radioAvail = false;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
        if ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
            radioAvail = true;
        }

        return radioAvail;
    }

    private boolean isDifferentFromLastHtml( final String uri ) {
        // A null uri returns false, which sends onPrepareDialog to the empty-metadata path.
        return ( uri != null && !uri.equals( lastBadHtml ) );
    }

    private boolean isAudioFileCached( final String fileUri ) {
        // A file counts as cached only when the cache service is bound, the uri is non-empty and a
        // file exists at the path the cache maps it to.
        return cacheService != null && fileUri != null && fileUri.length() > 0
                && new File( cacheService.getFilePath( fileUri ) ).exists();
    }

    private void loadPlaylistIfStale( final long maxAgeMillis ) {
        // Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis.
        // The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        final Intent plIntent = new Intent( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.action.LOAD", null, this,
                Audio206392_PlaylistManager.class );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206392_playlist.json" );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( plIntent );
    }

    private String buildTrackLabel( final AudioItem audioItem ) {
        // Example: title "T", album "A", genre "G" and no year give "T (A, G)". A link item then
        // gets " " and its uri appended. An item with no title uses its uri. The result, even an
        // empty string for a null item, is wrapped in the listening_to string.
        String label = "";
        if ( audioItem != null ) {
            final String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                final String album = audioItem.album;
                final String year = audioItem.year;
                final String genre = audioItem.genre;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                final boolean haveGenre = genre != null && genre.length() > 0;
                if ( haveAlbum || haveYear || haveGenre ) {
                    label = title + " (";
                    if ( haveAlbum ) {
                        label = label + album;
                        if ( haveYear ) {
                            label = label + ", " + year;
                        }
                        if ( haveGenre ) {
                            label = label + ", " + genre;
                        }
                    } else if ( haveYear ) {
                        label = label + year;
                        if ( haveGenre ) {
                            label = label + ", " + genre;
                        }
                    } else if ( haveGenre ) {
                        label = label + genre;
                    }
                    label = label + ")";
                } else {
                    label = title;
                }
                if ( audioItem.isLink() ) {
                    if ( label.length() > 0 ) {
                        label += " ";
                    }
                    label = label + audioItem.uri;
                }
            } else {
                final String uri = audioItem.uri;
                if ( uri != null && uri.length() > 0 ) {
                    label = audioItem.uri;
                }
            }
        }
        label = getString( R.string.listening_to, label );
        return label;
    }

    private void playTrackAt( final int position ) {
        // The index is set on the playlist first, so a later play action uses the same cursor, but
        // the item is looked up through the adapter.
        if ( playlist != null ) {
            playlist.setCurrentIndex( position );
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if ( adapter != null ) {
            audioItem = adapter.getItem( position );
        }
        // Nothing is sent unless the adapter returns an item for the position and the service
        // reference exists.
        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );

            final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.obvenix.funny.ringtone.extra.TRACK_INDEX", position );
            startService( intent );
            // Nulling the title view makes the next updateSeekBar write the new track's
            // now-playing text.
            trackTitleView = null;
            // Binding again with the play intent covers a service that was started but whose
            // connection was not made yet.
            if ( !serviceBound ) {
                serviceBindRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateSeekBar();
            }
        }
    }

    private void expandPlaylist() {
        // Requests a rebuild of the playlist from the track resource arrays. The expander set here
        // carries only the path, modes and activity name, and is handed to the manager through
        // setCurrentPlaylist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // broadcast stops it.
        final Intent plIntent = new Intent( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio206392_PlaylistManager.class );
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

        expander.path = "Audio206392/playlist_682429_672437_206392";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio206392_PlaylistManager.setCurrentPlaylist( expander.build() );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio206392_track_files );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio206392_track_titles );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio206392_track_descriptions );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio206392_track_types );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206392_playlist.json" );
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( plIntent );
        startRefreshAnimation();
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored "REPEAT_MODE" string must be an enum constant name, because valueOf throws
        // for any other string. The fallbacks to the playlist, the service or OFF are reached only
        // when the preferences object is null.
        Playlist.RepeatMode mode = null;

        final String PREFS_NAME = "com.obvenix.funny.ringtone.AudioActivity";
        final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null ) {
            final Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
            final String key = "REPEAT_MODE";
            final String value = prefs.getString( key, defaultRepeatMode.name() );
            mode = Playlist.RepeatMode.valueOf( value );
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else {
                if ( audioService != null ) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        final String PREFS_NAME = "com.obvenix.funny.ringtone.AudioActivity";
        final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null ) {
            final Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            final String key = "PLAYLIST_MODE";
            final String value = prefs.getString( key, defaultShuffleMode.name() );
            mode = Playlist.ShuffleMode.valueOf( value );
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private String getSoundTypeName( final int ringtoneType) {
        // Callers pass only the three RingtoneManager types produced from groups 1–3; any other
        // value throws IllegalArgumentException.
        String name;

        switch ( ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return name;
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    private void refreshTrackList() {
        // The first call creates the adapter with this activity as all three listeners, and later
        // calls only swap its playlist. The list then scrolls to the "listIndex" saved by
        // savePosition, 0 if none.
        if ( recyclerView != null ) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter == null ) {
                final int itemLayoutResource = R.layout.audio_list_row_audio206392;
                recyclerView.setAdapter( new PlaylistAdapter(
                        this, this, this, playlist, itemLayoutResource ) );
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if ( playlistAdapter != null ) {
                    playlistAdapter.setPlaylist( playlist );
                }
            }
            final int defaultPosition = 0;
            final SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                final String key = "listIndex";
                final int savedPosition = prefs.getInt( key, defaultPosition );
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition( savedPosition );
                }
            }

            // Mirrors the first-start check in onServiceConnected: if the service is already
            // bound, track 0 starts here when the service is stopped or paused on another list,
            // and the flag is cleared either way.
            if ( needsInitialRefresh && playlist != null && audioService != null ) {
                final boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) ) {
                    playTrackAt( 0 );
                }
                needsInitialRefresh = false;
            }
        }
    }

    private void requestStoragePermission( final int ringtoneType, final int position ) {
        // Saves the type and position before any dialog, because the result arrives later in
        // onRequestPermissionsResult, which reads only the index.
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = position;
        final int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            // When Android suggests a rationale, the request is made only after the user presses
            // OK. Cancelling or dismissing clears the pending pair. The sound type doubles as the
            // request code.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                final String message = getString( R.string.file_save_permission_request );
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio206392.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
            }
        } else {
            // Request codes 1-3 map to the ringtone, notification and alarm sound types.
            switch ( ringtoneType ) {
                case 1:
                    setAsSound( position, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setAsSound( position, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }


    private void requestWriteSettingsPermission( final int ringtoneType, final int position ) {
        // Saves the pending pair, then explains why and opens the system write-settings screen for
        // this package with request code 50. onActivityResult continues from there.
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = position;

        final String message = getString( R.string.write_settings_permission_request );
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.obvenix.funny.ringtone" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static holder, so setCurrentPlaylist must come
        // before the SAVE intent is started.
        final Intent plIntent = new Intent( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.action.SAVE", null, this,
                Audio206392_PlaylistManager.class );
        plIntent.putExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206392_playlist.json" );
        Audio206392_PlaylistManager.setCurrentPlaylist( playlist );
        startService( plIntent );
    }

    private void savePosition() {
        // Records the first fully visible row, or 0 when none is fully visible, plus the player
        // state and current track. commit writes synchronously before onPause returns.
        if ( layoutManager != null ) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == RecyclerView.NO_POSITION ) {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                final SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    String key = "listIndex";
                    editor.putInt( key, position );
                    if ( playlist != null ) {
                        key = "playerState";
                        final String state = playlist.playerState.name();
                        editor.putString( key, state );
                        key = "currentTrack";
                        final int currentTrack = playlist.getCurrentIndex();
                        editor.putInt( key, currentTrack );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setAsSound( final int position, final int ringtoneType) {
        // Requires mounted external storage. Live streams are refused, and ringtones need
        // telephony, though notification and alarm sounds do not. SetRingtoneService receives the
        // item, the playlist folder and the type, and reports back through SetRingtoneReceiver's
        // actions.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            AudioItem audioItem = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex( position ) ) {
                    audioItem = playlist.getItem( position );
                }
                if ( audioItem != null ) {
                    final boolean isOnline = audioItem.type.isLiveStream();
                    if ( isOnline ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType) ),
                                Toast.LENGTH_LONG ).show();
                    } else if ( hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
                        final Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    } else {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            final String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType) );
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
    }

    private void setCurrentTimeText( String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    private void setRepeatMode( final Playlist.RepeatMode repeatMode, final String message ) {
        // Applies the mode to the service and the local playlist, refreshes the indicator and
        // persists it. A null or empty message shows no toast, which is how the options menu uses
        // it.
        if (audioService != null) {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator( repeatMode );

        final String PREFS_NAME = "com.obvenix.funny.ringtone.AudioActivity";
        final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, final String message ) {
        // Choosing SHUFFLE reshuffles the local playlist every time.
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service's playlist is reshuffled only when there is no local playlist or its
                // order differs from the local one.
                if ( playlist == null ? true : !servicePlaylist.hasSameShuffleOrder( playlist ) ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator( shuffleMode );

        final String PREFS_NAME = "com.obvenix.funny.ringtone.AudioActivity";
        final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast( message );
        }
    }

    private void setTotalTimeText( final String text ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    private void setTrackTitleText( final String text ) {
        // The text is recorded even when the view is missing, so it still reaches the saved state.
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener
    ) {
        // The same click listener serves OK and Cancel and tells them apart by the button id; back
        // or an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, onClickListener )
                .setNegativeButton( android.R.string.cancel, onClickListener )
                .setOnCancelListener( onCancelListener )
                .create()
                .show();
    }

    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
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
     * A new info dialog starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
        // May be called from a fetch callback, so the fields are cleared at once and the dialog
        // work is posted to the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {

                @Override
                public void run() {
                    removeDialog( 3 );
                    final String NL = System.getProperty( "line.separator" );
                    // Null metadata, or the object returned by TrackMetadata.empty() (compared by
                    // identity), gives only the item title and an empty shoutcast section.
                    if ( metadata != null && metadata != TrackMetadata.empty() ) {
                        if ( metadata.getStreamTitle().length() > 0 ) {
                            // Example: item "Radio" with stream title "Now" gives "Radio", a blank
                            // line, then "Now". The shoutcast block lists status, listeners, peak,
                            // maximum and bitrate, one per line.
                            trackInfoTitle = item.title + NL + NL + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final String status = metadata.status != 0 ? getString( R.string.metadata_status_online )
                                : getString( R.string.metadata_status_offline );
                        trackInfoShoutcast = status + NL
                                + getString( R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners ) + NL
                                + getString( R.string.metadata_peak_listeners,
                                metadata.peakListeners ) + NL
                                + getString( R.string.metadata_max_listeners,
                                metadata.maxListeners ) + NL
                                + getString( R.string.metadata_bitrate,
                                metadata.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so their sections hide, and the scroll
                    // resets before showDialog(2) runs onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isDifferentFromLastHtml( item.uri );
                }
            });
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present the spinner shows at once. Otherwise refreshAnimating
        // remembers the request for onCreateOptionsMenu.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    void stopRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        refreshAnimating = false;
    }

    private void updatePlayPauseButtons( final boolean isPlaying ) {
        // The pause button appears only when the service is playing this same playlist; in every
        // other case play shows. Exactly one of the two is visible.
        final boolean shouldHidePlayButton = isPlaying && isPlayingPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( shouldHidePlayButton ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( shouldHidePlayButton ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        // OFF uses the plain repeat icon in the inactive tint. ONE_TRACK uses the repeat-one icon
        // and ALL_TRACKS the plain icon, both ending in the active tint.
        final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null ) {
            switch ( repeatMode ) {
                case OFF:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    int color = ThemeUtils.getAttrColor( this, R.attr.colorPrimary );
                    repeatIndicator.setColorFilter( color );
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
        // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and unknown
        // modes reset the icon and tint it inactive.
        final ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null ) {
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateServicePlaylist( final Playlist newPlaylist ) {
        // Gives the service a reloaded playlist without losing its place. If the service's list no
        // longer matches this screen's list but is the same playlist as the new one, its current
        // track is carried over. A service list of another playlist is left untouched.
        if ( audioService != null && newPlaylist != null ) {
            final Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null ) {
                Playlist.logState();
                if ( !serviceList.matches( playlist ) ) {
                    if ( !serviceList.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    // Example: the service index 3 no longer points at its current item, so the
                    // item is searched in the new list, by identity and then by uri. Finding it at
                    // 5 makes 5 the new current index; -1 leaves the index unchanged.
                    int position = serviceList.getCurrentIndex();
                    if ( position == -1 || !AudioItem.areSame( serviceList.getItem( position ), audioService.getCurrentItem() ) ) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if ( audioItem != null ) {
                            position = newPlaylist.indexOf( audioItem );
                            if ( position == -1 ) {
                                position = newPlaylist.indexOfUri( audioItem.uri );
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( position ) ) {
                        newPlaylist.setCurrentIndex( position );
                    }
                }
                // The new list takes over the service's player state, so the row highlighting
                // stays correct.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again each time, because onStop nulls the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            // The bar is live only when the service holds this playlist. Its maximum is the track
            // duration, so progress values are in the same units as getCurrentPosition.
            if ( audioService != null && isPlayingPlaylist() ) {
                seekBar.setEnabled( true );
                if ( audioService.isPrepared() ) {
                    seekBar.setMax( audioService.getDuration() );
                    if ( trackTitleView == null ) {
                        setTrackTitleText( audioService.getNowPlayingText() );
                    }
                    final int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        final String timeString = TimeFormatter.format( position );
                        setCurrentTimeText( timeString );
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                    final int totalTime = audioService.getDuration();
                    if ( totalTime != -1 ) {
                        final String totalTimeString = TimeFormatter.format( totalTime );
                        setTotalTimeText( totalTimeString );
                    } else {
                        setTotalTimeText( "0:00" );
                    }
                    // Starts the one-second polling chain of progressUpdater while playing.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        // Only drags by the user seek, and only when the service holds this
                        // playlist; otherwise the time text still follows the drag.
                        if ( fromUser ) {
                            if ( audioService != null ) {
                                if ( isPlayingPlaylist() ) {
                                    audioService.seekTo( progress );
                                }
                                final String timeString = TimeFormatter.format( progress );
                                setCurrentTimeText( timeString );
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar ) {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar ) {
                    }
                } );
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context ctx, Intent intent ) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if ( isPlayingPlaylist() ) {
                if ( "com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals( action ) ) {
                    final String state = intent.getStringExtra( "com.obvenix.funny.ringtone.extra.STATE" );
                    final int playerType = intent.getIntExtra( "com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0 );
                    switch ( AudioService.PlaybackState.valueOf( state ) ) {
                        // Preparing shows the new now-playing text and the pause button, and
                        // resets the time to 0:00 with no blinking.
                        case Preparing:
                            if ( audioService != null ) {
                                final String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitleText( nowPlayingText );
                            }
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( seekBar != null ) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            break;

                        case Stopped:
                            if ( seekBar == null ) {
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null ) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            updatePlayPauseButtons( false );
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            // A stop blanks the title unless it already shows the no_track text.
                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                                setTrackTitleText( "" );
                            }
                            break;

                        case Playing:
                            // Playing refreshes the seek bar, which restarts the progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and starts blinking the current time.
                            updatePlayPauseButtons( false );
                            if ( blinkTimer != null ) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals( action ) ) {
                    if ( seekBar != null ) {
                        final int seekPosition = intent.getIntExtra( "com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0 );

                        seekBar.setProgress( seekPosition );
                        final String timeString = TimeFormatter.format( seekPosition );
                        setCurrentTimeText( timeString );
                    }
                } else if ( "com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                    // An empty or missing text becomes the no_track string. While stopped, a new
                    // text is blanked unless the title already shows no_track, so a stale title
                    // does not return.
                    String nowPlayingText = intent.getStringExtra( "com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT" );
                    if ( nowPlayingText != null && nowPlayingText.length() != 0 ) {
                        if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    setTrackTitleText( nowPlayingText );
                } else if ( "com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals( action ) ) {
                } else if ( "com.obvenix.funny.ringtone.broadcast.ERROR".equals( action ) ) {
                    final String errorMessage = intent.getStringExtra( "com.obvenix.funny.ringtone.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null ) {
                        setTrackTitleText( errorMessage );
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context ctx, Intent intent ) {
            final String action = intent.getAction();
            if ( "com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.obvenix.funny.ringtone.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if ( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Worked out before the playlist is replaced: true when the bound service has no
                // playlist or holds the old local one, so the reload should follow into the
                // service.
                boolean playing = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio206392_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist( playlist );
                    refreshTrackList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // A loaded playlist is saved again right away through the manager.
                    savePlaylist();
                    if ( playing ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // After a reload the blinking resumes if the service is paused on this list.
                    if ( audioService != null && isPlayingPlaylist() ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if ( blinkTimer != null ) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                expandPlaylist();
            } else if ( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean playing = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) : false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio206392_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist( playlist );
                    refreshTrackList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if ( playing ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if ( "com.obvenix.funny.ringtone.Audio206392.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                final String expandStatus = intent.getStringExtra( "com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS" );
                if ( expandStatus != null ) {
                    final PlaylistStatus status = PlaylistStatus.valueOf( expandStatus );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {

        Audio206392 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground( final Object[] params ) {
            boolean didUpdate;
            if ( activity.playlist != null && activity.cacheService != null ) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean isPlayingCurrent;
                    if ( activity.playlist.isSameAs( activity.audioService.getPlaylist() ) ) {
                        isPlayingCurrent = true;
                    } else {
                        isPlayingCurrent = false;
                    }
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    didUpdate = false;
                    for ( int trackIndex = 0; trackIndex < trackCount; ++trackIndex ) {
                        // Cancellation is checked once per track, so onStop's cancel ends the walk
                        // between items.
                        if ( isCancelled() ) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem( trackIndex );
                        if ( audioItem != null ) {
                            final String fileUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs( currentItem );
                            if ( activity.cacheService.contains( fileUri ) ) {
                                final CacheItem cacheItem = activity.cacheService.getItem( fileUri );
                                if ( cacheItem.downloaded ) {
                                    boolean keepFile = false;
                                    if ( cachingEnabled ) {
                                        keepFile = activity.isAudioFileCached( fileUri );
                                    }
                                    if ( !keepFile ) {
                                        activity.cacheService.setDownloaded( fileUri, false );
                                        didUpdate = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if ( startDownloads && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( audioItem.isCacheable() ) {
                                        final boolean onlineItem = audioItem.type.isLiveStream();
                                        if ( !onlineItem ) {
                                            activity.cacheService.download( audioItem.uri, false, false );
                                        }
                                    }
                                } else if ( cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING ) {
                                    // A PLAYING or STREAMING mark is kept only on the track the
                                    // service is actually on; every other track is reset to
                                    // STOPPED.
                                    if ( !isPlayingCurrent || !isCurrentTrack ) {
                                        activity.cacheService.setStatus( fileUri, CacheItem.CacheState.STOPPED );
                                        didUpdate = true;
                                    }
                                }
                            }
                            if ( isPlayingCurrent ) {
                                if ( isCurrentTrack ) {
                                    if ( activity.audioService.isPlaying() ) {
                                        if ( activity.audioService.isStreaming() ) {
                                            activity.cacheService.setStatus( fileUri, CacheItem.CacheState.STREAMING );
                                            didUpdate = true;
                                        } else {
                                            activity.cacheService.setStatus( fileUri, CacheItem.CacheState.PLAYING );
                                            didUpdate = true;
                                        }
                                    } else if ( activity.audioService.isPaused() ) {
                                        activity.cacheService.setStatus( fileUri, CacheItem.CacheState.PAUSED );
                                        didUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; playback marks are
                    // left as they are.
                    final int trackCount = activity.playlist.size();
                    didUpdate = false;
                    for ( int trackIndex = 0; trackIndex < trackCount; ++trackIndex ) {
                        if ( isCancelled() ) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem( trackIndex );
                        if ( audioItem != null ) {
                            final String fileUri = audioItem.uri;
                            if ( activity.cacheService.contains( fileUri ) ) {
                                final CacheItem cacheItem = activity.cacheService.getItem( fileUri );
                                if ( cacheItem.downloaded ) {
                                    boolean keepFile = false;
                                    if ( cachingEnabled ) {
                                        keepFile = activity.isAudioFileCached( fileUri );
                                    }
                                    if ( !keepFile ) {
                                        activity.cacheService.setDownloaded( fileUri, false );
                                        didUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if ( activity.playlist != null ) {
                    final AudioCacheService audioCacheService = activity.cacheService;
                }
                didUpdate = false;
            }
            return ( new Boolean( didUpdate ) );
        }

        @Override
        protected void onPostExecute( final Object result ) {
            // A cancelled task never touches the list; otherwise the list redraws only when a
            // record changed.
            if ( !isCancelled() ) {
                final boolean didUpdate = ( (Boolean) result );
                if ( didUpdate && activity.recyclerView != null ) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
