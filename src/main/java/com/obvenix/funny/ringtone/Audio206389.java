/*
 * Shows one audio playlist with a control bar and drives a separately running AudioService through
 * start intents. It binds to the service in onStart and unbinds in onStop, so the UI can read the
 * service's playlist, position and state. The playlist is either built at once from resource
 * arrays or, when those arrays call for expansion, requested from Audio206389_PlaylistManager;
 * that service's PLAYLIST_* broadcasts make PlaylistManagerReceiver adopt the result and hand it
 * to the service through syncServicePlaylist. Service broadcasts reach AudioServiceReceiver, which
 * updates the title, seek bar, play and pause buttons and the blinking of a paused time. A long
 * press on a row offers ringtone, notification and alarm setting behind write-settings and storage
 * permission steps, plus sharing and a track-info dialog filled by background metadata tasks,
 * while shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's playlist and the service's.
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
 * Serves as the click listener of the control bar and as both the row-click and context-menu
 * listener of PlaylistAdapter, which is why refreshAdapter passes this activity three times.
 */
public class Audio206389 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

	//*********************************************************************
	// Member vars
	//*********************************************************************

	// Resource id of the default name shown when a track has no description
	int defaultNameRes = -1;

	// Pending permission request and track index, kept across the permission dialogs
	private int pendingType = -1;
	/**
	 * Both values are -1 when no ringtone request is waiting. They are set before any permission
	 * dialog opens and cleared by each cancel, each negative answer, a denied write-settings
	 * return and each permission result, so every request starts from values stored just before
	 * it.
	 */
	private int pendingTrackIndex = -1;

	// Checks whether the parent activity can be reached
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Current playlist to display in the activity
	private Playlist playlist;

	private CacheListener cacheObserver;

	// The activity recycler view list that displays the contents of the playlist
	protected RecyclerView playlistView;

	// The layout manager for the activity list view
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	/**
	 * Nulled by onStop and playTrack; updateSeekBarState treats a null value as the cue to fetch
	 * the title from the service, so clearing it makes the now-playing text show again on the next
	 * refresh.
	 */
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean isFirstLaunch = true;

	private int toolbarColor;

	// Audio player service reference
	private AudioService audioService;

	// Audio cache service reference
	private AudioCacheService cacheService;

	// Audio cache service binding
	private boolean cacheBound;

	/**
	 * Null means the receiver is not registered: onStart registers a receiver only when its field
	 * is null, and onStop unregisters it and nulls the field, so each start and stop pair
	 * registers it exactly once.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled with interruption in onStop; its loops check isCancelled for each item, so a
	 * cancel stops the work between items.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Root of the track-info dialog, inflated in onCreateDialog for dialog 2; onPrepareDialog
	 * fills its rows and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	// Saved state of the track info dialog
	int trackInfoScrollY;
	/**
	 * These strings are written by showTrackInfoDialog, stored in the instance state bundle and
	 * read back in onCreate, so onPrepareDialog can rebuild the same dialog content after the
	 * activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Holds the requested item to show the metadata dialog
	AudioItem pendingItem;

	// Async task to get the track metadata
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a live stream's uri in isNewStatusHtml to choose between starting a
	 * status-page fetch and showing empty metadata; it survives recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastStatusHtml;

	/**
	 * True when the resource arrays say the track list must be expanded by
	 * Audio206389_PlaylistManager; it gates the save in onStop and the reload in onRestart and is
	 * kept in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * True only after a fresh create with no saved state. Whichever of refreshAdapter and
	 * onServiceConnected first sees both a playlist and the service may start track 0 and then
	 * clears it, so the automatic start happens at most once per fresh launch.
	 */
	private boolean needsReload;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
	 * the playlist is expandable and restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed; showRefreshAction and hideRefreshAction leave the menu alone while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu shows the
	 * indicator when it is true, and it is saved under "StartProgressWhenActionReady" so the
	 * request survives recreation.
	 */
	private boolean refreshInProgress;

	private int displayRotation = -1;
	private boolean retainingConfig;

	private PlayerType streamMode = PlayerType.STREAM;

	// Which context menu and options menu entries are offered
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the action bar with its own icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareActionVisible = true;

	// Keep track of temporary toasts to avoid over-queuing them.
	private Toast toast = null;

	// For blinking the time elapsed view while playback is paused
	private boolean blinkOn = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler uiHandler = new Handler();

	// Default control colors
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat when their mode is off; applyToolbarTheme recomputes both colors
	 * and the mode icon updates pick between them.
	 */
	private int inactiveColor = 0xdfffffff;

	// Service binding states
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop, so onStop can release a bind whose
	 * connection has not arrived yet and onStart does not issue a second bind.
	 */
	private boolean bindRequested = false;

	//*********************************************************************
	// Data Binding
	//*********************************************************************

	// Displays the current playlist on the user interface
	private void refreshAdapter() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
		// the row index stored by savePlaybackPosition. On a fresh launch it also starts track 0
		// when the service is stopped, or paused on a different playlist; paused on this same
		// playlist, or playing, leaves playback alone. Nothing happens before onCreate has set
		// playlistView.
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio206389));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Get the preferences and restore the list position
			SharedPreferences configs = this.getPreferences(MODE_PRIVATE);
			if (configs != null) {
				// Read from the activity's private preferences written by savePlaybackPosition; 0
				// when never saved, which scrolls to the top.
				int position = configs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}
			// The flag is cleared only once both the playlist and the service exist; if the
			// service is not yet bound, onServiceConnected repeats the same decision.
			if (needsReload) {
				if (playlist != null && audioService != null) {
					// Example: a service paused on another playlist gives false, so track 0 of
					// this playlist starts; paused on this one gives true and the paused track is
					// kept.
					boolean serviceAndPlaylistTheSame = playlist.isSameAs(audioService.getPlaylist());

					// Start playing
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused()) {
						if (!serviceAndPlaylistTheSame) {
							playTrack(0);
						}
					}
					needsReload = false;
				}
			}
		}
	}

	//*********************************************************************
	// Activity Overrides
	//*********************************************************************

	// Method for setting the content activity view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int iconColor) {
		// NOTE: The incoming colors may not be valid
		if (rgbColor != -1) {
			// A value of -1 is treated as no color, so the control bar keeps its current
			// background.
			toolbarColor = rgbColor;

			// Set the music controls background color
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// An icon color of -1 is passed through too, in which case applyToolbarTheme takes the
		// icon color from the toolbar theme instead.
		applyToolbarTheme(iconColor);
	}

	// Method for customizing activity icons given the current theme colors
	private void applyToolbarTheme(int iconColor) {
		// The active color comes from the given icon color, or for -1 from the toolbar theme's
		// foreground; if the theme attribute resolves to 0 the previous activeColor stays. Play,
		// pause, previous, next and the time texts take the active tint, while shuffle and repeat
		// start with the inactive one until updateModeIcons applies the saved modes.
		if (iconColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeRes));
			}
		} else {
			activeColor = iconColor;
		}

		// Without a toolbar theme the inactive tint stays equal to the active one.
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeRes), activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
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
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	@Override
	public void onClick(View v) {
		// Play hands the activity's playlist to the service before the PLAY intent, so the service
		// plays this list from its current index at position 0; pause and stop just send the
		// matching service action.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// The action string comes from the service itself and the intent targets its
					// class, so startService delivers it to the running instance.
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
					startService(i);
					getAnalyticsEventName();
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
				// When the service holds this playlist the service moves to the previous track;
				// otherwise only the local cursor moves and the list is redrawn, without starting
				// playback.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						// Same split as for previous: a local advance with reason MANUAL when the
						// service holds another playlist or none.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any stored mode other than SEQUENTIAL counts as on, so a press always ends in
				// one of the two modes and shows its toast.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, persisting the
				// new mode and showing a toast for it each time.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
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
	public void onCreate(Bundle savedInstanceState) {
		// Builds the control bar and list, restores dialog and title state, then either builds the
		// playlist now or asks the playlist manager service for it; results of the latter arrive
		// later through PlaylistManagerReceiver.
		super.onCreate(savedInstanceState);

		// Initialize the activity title to the default
		setToolbarTitle(R.string.Audio206389_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Attach the play key listener
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Attach the pause key listener
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Attach the previous key listener
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Attach the next key listener
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		ImageButton image = (ImageButton) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setOnClickListener(this);
		}

		// setHasFixedSize lets the RecyclerView skip measuring itself again when only the
		// adapter's contents change.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the app name resource is the fallback used in shared texts.
		if (defaultNameRes == -1) {
			defaultNameRes = AppDefaults.getAppNameId(this);
		}

		// True when the track info dialog was showing or being prepared
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastStatusHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a metadata fetch was running (its item was saved) or the dialog was open;
			// it makes the reload below pass a max age of 0 instead of a day.
			trackInfoPending = pendingItem != null || showingTrackInfo;

			// Keep track of the track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A title restored from the bundle is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Set the reload request state
		needsReload = savedInstanceState == null;

		// When the manager is idle, a playlist that needs no expansion is built synchronously from
		// the four resource arrays and shown, and otherwise the saved JSON copy is requested.
		// While the manager is busy, its pending broadcast will deliver the playlist, so only the
		// menu state is set up here.
		if (!Audio206389_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio206389_track_types,
					R.array.Audio206389_track_files);

			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio206389/playlist_682429_672437_206389";
				expander = expander.addTracks(
						this,
						R.array.Audio206389_track_files,
						R.array.Audio206389_track_titles,
						R.array.Audio206389_track_descriptions,
						R.array.Audio206389_track_types);
				// Example: shuffle stored as SHUFFLE and repeat as ALL_TRACKS give a new playlist
				// built with those modes, matching the icons and menu.
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.activityClassName = this.getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			} else {
				// Expandable lists keep the refresh item and load the saved copy; with
				// DAY_IN_MILLIS the max age passed is 86,400,000 ms, and 0 while the info dialog
				// is involved.
				needRefreshAction = true;
				// Reload immediately when the track info is being shown, otherwise once a day
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
		} else {
			// After a configuration change the saved flags are kept, so they are recomputed only
			// on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio206389_track_types,
						R.array.Audio206389_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows the progress indicator, or queues it until the
			// menu exists.
			if (Audio206389_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Handle volume key presses by controlling player even if the player
		// isn't active.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Recorded once at creation; it stays -1 when no display is returned.
			displayRotation = display.getRotation();
		}

		// Apply the default colors from the theme
		applyToolbarTheme(-1);
	}

	@Override
	protected void onStart() {
		// Re-reads the player type, binds to AudioService unless a bind is active or pending, and
		// registers the three receivers; onStop undoes each step. The seek bar refresh at the end
		// leaves the bar disabled until the connection arrives, unless a service reference is
		// still held from an earlier start.
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio playback service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the bind intent carries
			// the START action and player type 0.
			Intent i = new Intent("com.obvenix.funny.ringtone.audio.action.START", null, this,
					AudioService.class);
			i.putExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Player broadcasts for state, title, position, track and error, matched by
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED");
			filter.addAction("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvenix.funny.ringtone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			// Attach the audio player broadcast handler
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Results from SetRingtoneService after setRingtoneOfType starts it.
			IntentFilter filter = new IntentFilter(
					"com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvenix.funny.ringtone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Replies to the LOAD, EXPAND and SAVE requests sent to Audio206389_PlaylistManager.
			IntentFilter filter = new IntentFilter(
					"com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the player state UI
		updateSeekBarState();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist only when the manager is not already saving or expanding
		// it, then releases everything onStart set up.
		super.onStop();

		if (playlistExpandable && !Audio206389_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		// Cancelled with interruption allowed and the reference dropped.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind still waiting for its connection is released as well.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// A paused time stops blinking here and blinks again once the service reconnects.
		stopBlinking();

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release references to the UI views
		trackTitleView = null;
		// Clearing these makes updateSeekBarState and the title code look the views up again, and
		// makes progressUpdater stop rescheduling, since it does nothing while seekBar is null.
		seekBar = null;

		// Collapses the refresh indicator and clears any queued request for it.
		hideRefreshAction();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Writes the list scroll position, player state and current track each time the activity
		// leaves the foreground.
		savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on return: status EXPANDED expands again, SAVED
		// reloads the file with a one-day max age, and any other status keeps the current list.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus refreshMode = Audio206389_PlaylistManager.readStatus(this);
			if (refreshMode == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (refreshMode == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled so it stops working for a destroyed activity; the
		// service reference is dropped because the binding was already released in onStop.
		super.onDestroy();

		// Cancel any metadata task currently running
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a fetch is running; its presence on restore tells onCreate
		// that the info dialog was being prepared.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastStatusHtml);

		// Keep track of the track info
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise no
		// offset is written and onCreate reads 0.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// Request code 50 is the one requestSettingsPermission uses for the system
			// write-settings screen. If writing is now allowed, the saved request continues to the
			// storage permission step, else it is dropped; the result code is not consulted, only
			// the current permission.
			if (canWriteSystemSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					startSetRingtoneWithPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the pending type passed to requestPermissions and map to
		// ringtone, notification and alarm. A cancelled request returns empty arrays and sets
		// nothing. The pending request is cleared after any code, including codes passed to the
		// base class.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	//*********************************************************************
	// Options Menu Handlers
	//*********************************************************************

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the shuffle submenu.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// Runs each time the menu opens, so the checked radio entries follow the preferences even
		// after the control bar icons changed them.
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int radioItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(radioItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update the repeat submenu.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int radioItemId;
				switch (mode) {
					case OFF:
						radioItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						radioItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						radioItemId = R.id.repeat_mode_all;
						break;
					default:
						// An unexpected mode shows as off.
						radioItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(radioItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for handled items; for the rest, including the two shuffle items, the base
		// class also receives the item.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				// Format the sharing text to show the current song title.
				String text = "";
				// Show the name of the current track if the player has one
				if (audioService != null && audioService.isPrepared()) {
					// With a prepared player the text is "listening to" plus the now-playing text,
					// unless that is empty or the no-track string, followed by the uri when the
					// current item is a link. Example: now-playing "Song A" on a link item gives
					// that sentence, a space, and the item's uri.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isLink()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Show the name of the current track from the local list
					AudioItem currentItem = playlist.getCurrentItem();
					// Without a prepared player, the local current track is described with its
					// artist, album and year.
					text = describeItem(currentItem);
				}
				// Falls back to "listening to" with the app name when neither source gave text.
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppDefaults.getAppName(this, defaultNameRes));
				}

				// Send the text
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat changes need a playlist; without one the item is passed on to the base class.
			case R.id.repeat_mode_off:
				handled = true;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				handled = true;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				handled = true;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the list position first, then starts a full expansion, which also shows
				// the progress indicator.
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	// Activity options menu override
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			// Show share as an action item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove the share menu item
			menu.removeItem(R.id.share);
		}

		// Store a reference for the progress indicator
		if (needRefreshAction) {
			// The refresh item is kept only when needRefreshAction is set; a progress request made
			// before the menu existed is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	//*********************************************************************
	// Context Menu Handlers
	//*********************************************************************

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The row position becomes each entry's item id and the action its group id, which
		// onContextItemSelected decodes; invalid positions get no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 (track info) is offered only when the row has an item; the ringtone
				// entry also requires a telephony radio.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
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

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio206389_activity_title);
	}

	private static String getAnalyticsEventName() {
		// Builds "audio_event" from the lower-cased type string.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set in onCreateTrackContextMenu, and -1 means the
		// entry did not come from there. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11
		// to 19 act on the cache and the player.
		int indexInPlaylist = item.getItemId();
		if (indexInPlaylist == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Writing system settings is checked first (always allowed below API level M);
					// without it the user is sent to the settings screen and the flow resumes in
					// onActivityResult. The type argument 1, 2 or 3 later selects ringtone,
					// notification or alarm.
					if (canWriteSystemSettings()) {
						startSetRingtoneWithPermission(1, indexInPlaylist);
					} else {
						requestSettingsPermission(1, indexInPlaylist);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						startSetRingtoneWithPermission(2, indexInPlaylist);
					} else {
						requestSettingsPermission(2, indexInPlaylist);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						startSetRingtoneWithPermission(3, indexInPlaylist);
					} else {
						requestSettingsPermission(3, indexInPlaylist);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(indexInPlaylist);
						if (selectedItem != null) {
							// describeItem wraps the title in the "listening to" string; an empty
							// result falls back to the app name.
							String text = describeItem(selectedItem);
							if (text.length() == 0) {
								String station = AppDefaults.getAppName(this, defaultNameRes);
								text = getString(R.string.listening_to, station);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				// Show the track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(indexInPlaylist);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// The item is kept for onPrepareDialog, which starts the metadata fetch
						// when progress dialog 3 is shown.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download to the cache and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(indexInPlaylist);
					// Only cacheable files are downloaded and live streams are skipped. A bound
					// cache service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
					// true starts the cache service.
					if (selectedItem != null && selectedItem.isCacheable()
							&& !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				// Download to the cache without playing
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(indexInPlaylist);
					// Same as group 11 but with autoplay off.
					if (selectedItem != null && selectedItem.isCacheable()
							&& !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.obvenix.funny.ringtone.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.obvenix.funny.ringtone.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancelling goes only through the bound cache service.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(indexInPlaylist);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case 14:
				// Groups 14 and 15 both start the selected track.
				playTrack(indexInPlaylist);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(indexInPlaylist);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(indexInPlaylist)) {
					// Acts only when the row is the current track of the playlist the service
					// holds; startPosition 0 and autoplay off are set before the pause action is
					// sent.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(indexInPlaylist)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Reset the play position to the beginning
				if (audioService != null && playlist != null) {
					boolean modified;
					// Example: if the service holds this playlist and row 3 is current, the player
					// seeks to 0 and row 3's cache position is cleared; for another row only the
					// cache position is reset, and without a cache service nothing changes.
					boolean partOfPlaylist =
							playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(indexInPlaylist);
					if (partOfPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(indexInPlaylist), 0);
						}
						modified = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(indexInPlaylist), 0);
						modified = true;
					} else {
						modified = false;
					}
					// Rows are redrawn only when a position was actually reset.
					if (modified) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(indexInPlaylist);
					if (selectedItem != null) {
						if (cacheService != null) {
							// Deletes through the bound cache service or, when unbound, with a
							// DELETE intent naming the uri.
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent i = new Intent(
									"com.obvenix.funny.ringtone.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.obvenix.funny.ringtone.extra.FROM_URI", selectedItem.uri);
							startService(i);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every listed group reports the event as handled, even when its conditions skipped the
		// action.
		return true;
	}

	//*********************************************************************
	// Methods for Track Information Handling
	//*********************************************************************

	// Returns true if the uri differs from the last status page fetched
	private boolean isNewStatusHtml(String statusUri) {
		// Example: lastStatusHtml null and uri "a" give true; the same uri as last time gives
		// false; a null uri gives false.
		boolean notequal = false;
		if (statusUri != null) {
			notequal = !statusUri.equals(lastStatusHtml);
		}
		return notequal;
	}

	/**
	 * True while the track-info dialog is on screen: set before showDialog(2), cleared by its OK
	 * button or a cancel, and saved under "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;

	// The fetch is over: it no longer needs cancelling and no item is pending.
	void clearPendingTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	// A new info dialog starts at the top.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {
		// Clear the task and info
		trackInfoTask = null;
		// Clearing these first means onSaveInstanceState no longer records a fetch in progress.
		pendingItem = null;

		// The view work is posted to the UI thread, so this method can be called from any thread;
		// the runnable removes progress dialog 3 and then shows info dialog 2.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog
					removeDialog(3);

					// Without metadata only the item title is used and the server section stays
					// empty, which onPrepareDialog hides.
					if (info == null || info == TrackMetadata.empty()) {
						// No metadata available
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");

						// Prepare the title
						String fullTitle = info.getStreamTitle();
						// Example: item title "Morning" and stream title "Song X" give "Morning",
						// a blank line, then "Song X".
						if (fullTitle.length() > 0) {
							trackInfoTitle = item.title + eol + eol + fullTitle;
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status reads as online, followed by lines for current and
						// unique listeners, peak, maximum and bitrate, joined by the platform line
						// separator.
						trackInfoShoutcast =
								(info.status != 0
									? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline))
								+ eol + getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ eol + getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ eol + getString(R.string.metadata_bitrate,
										info.bitrate);
					}

					// These are emptied for every track, so onPrepareDialog hides the artist,
					// album and year rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the modal dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewStatusHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: onCreateDialog runs once per id until removeDialog is called, and
		// onPrepareDialog fills the content on every show.
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// A new root is inflated with each creation and stored so onPrepareDialog and
				// onSaveInstanceState reach the dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Track that the dialog is closed
								showingTrackInfo = false;
							}
						}
						)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Track that the dialog is closed
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;

			// Shows the "getting track info" dialog
			case 3:
				// The indeterminate progress dialog shown while metadata is fetched; cancelling it
				// cancels the task and removes the dialog, so the next request builds and prepares
				// it anew.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancel the task
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						}
				);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Case 2 copies the saved strings into the info view; each optional section shows its
		// heading, separator and text only when non-empty, otherwise all three are gone. Case 3
		// starts fetching metadata for pendingItem.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled when the dialog is not meant to be open or its view is absent.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty title shows the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistTv != null) {
							artistTv.setText(trackInfoArtist);
							artistTv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistTv != null) {
							artistTv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumTv != null) {
							albumTv.setText(trackInfoAlbum);
							albumTv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumTv != null) {
							albumTv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearTv != null) {
							yearTv.setText(trackInfoYear);
							yearTv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearTv != null) {
							yearTv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (scTv != null) {
							scTv.setText(trackInfoShoutcast);
							scTv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (scTv != null) {
							scTv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descrTv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descrTv != null) {
							descrTv.setText(trackInfoDescription);
							descrTv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved offset is applied in a posted runnable so it runs
								// after the dialog lays out, once the text has a height to scroll
								// within; the offset is restored only when a description is
								// present.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (descrTv != null) {
							descrTv.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: {
				// For live streams, a uri that differs from lastStatusHtml starts a
				// MetadataFetchTask on its status page, otherwise empty metadata is shown. Other
				// tracks are read by AssetTrackInfoTask from an asset descriptor or by
				// FileTrackInfoTask from the uri, both reporting to
				// Audio206389_TrackDetailsListener.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams get their metadata from the status page
						if (isNewStatusHtml(item.uri)) {
							pendingItem = item;
							MetadataFetchTask metadataTask = new MetadataFetchTask(
									new Audio206389_LookupListener(this, item));
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						} else {
							showTrackInfoDialog(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackDetailsListener callback = new Audio206389_TrackDetailsListener(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask metadataTask = new AssetTrackInfoTask(callback);
							trackInfoTask = metadataTask;
							try {
								String audioTrackUri = item.uri;
								// The playlist may still be loading when the dialog is restored.
								String parentFolderString = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens "a.mp3" as is.
								String path = parentFolderString != null && !"".equals(parentFolderString)
										? parentFolderString + "/" + audioTrackUri
										: audioTrackUri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								metadataTask.execute(afd);
							} catch (IOException e) {
								// When the asset cannot be opened, the fetch state is cleared and
								// Audio206389_ShowTrackInfoTask is posted for the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Audio206389_ShowTrackInfoTask(this, item));
								}
							}
						} else {
							FileTrackInfoTask metadataTask = new FileTrackInfoTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						}
					}
				} else if (uiHandler != null) {
					// With no item to look up, an error toast task is posted.
					uiHandler.post(new Audio206389_TrackInfoErrorToast(this));
				}
				break;
			}

			default:
				break;
		}
	}

	//*********************************************************************
	// Navigation
	//*********************************************************************

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	//*********************************************************************
	// Private Methods
	//*********************************************************************

	private void loadPlaylistWithMaxAge(long maxCacheAge) {
		// Asks the manager to load "Audio206389_playlist.json" with the given max age; it answers
		// with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
		// playlist from resources.
		Intent i = new Intent("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.action.LOAD",
				null, this, Audio206389_PlaylistManager.class);
		i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206389_playlist.json");
		i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(i);
	}

	private void expandPlaylist() {
		// Registers a base playlist carrying the saved modes as the manager's current one, then
		// passes the four resource array ids so the manager adds the tracks and saves the result
		// when done. The indicator shown here is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		Intent playlistIntent = new Intent(
				"com.obvenix.funny.ringtone.Audio206389.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio206389_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio206389/playlist_682429_672437_206389";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio206389_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio206389_track_files);
		playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio206389_track_titles);
		playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio206389_track_descriptions);
		playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio206389_track_types);
		playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME",
				"Audio206389_playlist.json");
		playlistIntent.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Show the refresh progress indicator
		showRefreshAction();
	}

	// Checks the storage permission before setting a ringtone; type is the request code 1, 2 or 3
	private void startSetRingtoneWithPermission(int type, int trackIdx) {
		// The pending values are stored first because the storage answer may arrive later, through
		// the rationale dialog or onRequestPermissionsResult.
		pendingType = type;
		pendingTrackIndex = trackIdx;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due the user sees it first; its OK button requests the
			// permission with the pending type as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio206389.this,
												new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingType);
										break;

									default:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the user's permission.
				ActivityCompat.requestPermissions(this,
						new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// With permission already granted, type 1, 2 or 3 maps straight to the
				// RingtoneManager constant and the pending request is cleared.
				case 1:
					setRingtoneOfType(trackIdx, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOfType(trackIdx, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOfType(trackIdx, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	// Asks the user to allow writing system settings
	private void requestSettingsPermission(int type, int trackIdx) {
		// OK opens the system write-settings screen for this package with request code 50,
		// continued in onActivityResult; any other button or a cancel drops the request.
		pendingType = type;
		pendingTrackIndex = trackIdx;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obvenix.funny.ringtone"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	// Starts the service that sets the track as ringtone (1), notification sound (2) or alarm (4)
	private void setRingtoneOfType(int trackIndex, int type) {
		// Each failure is reported as a toast: storage not mounted, no playlist, an invalid index,
		// a live stream, or a ringtone on a device without telephony. Otherwise SetRingtoneService
		// receives the item, the playlist folder and the type. Only the three RingtoneManager
		// types reach getTypeLabel here, which throws for any other value.
		AudioItem selectedItem = null;

		String state = Environment.getExternalStorageState();
		boolean mountDetected = Environment.MEDIA_MOUNTED.equals(state);
		if (!mountDetected) {
			String messageText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

			Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					String messageText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

					Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
				} else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSystemSettings() {
		// Below API level M there is no per-app write-settings grant, so writing counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellularPhone() {
		// Defaults to true when no telephony manager is returned; PHONE_TYPE_NONE, reported by
		// devices without a cellular radio, gives false.
		boolean cellularEnabled = true;
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			cellularEnabled = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return cellularEnabled;
	}

	// Shows the refresh progress indicator, or remembers to do so once the menu exists
	private void showRefreshAction() {
		// Expanding the refresh item's action view shows the progress indicator; without a menu
		// yet, the request is queued in refreshInProgress for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	// Hides the refresh progress indicator
	void hideRefreshAction() {
		// The queued flag is cleared even without a menu, so a later menu creation does not show
		// progress.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshInProgress = false;
	}

	// Refresh the state of the player UI
	private void updateSeekBarState() {
		// The seek bar is looked up on every call and enabled only when the service holds this
		// playlist. With a prepared track its max is the duration and its progress the position,
		// in the units the service returns, with -1 shown as 0:00; a playing track starts the
		// one-second updater.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// A null title view marks that the title was cleared by onStop or playTrack,
					// so the service's now-playing text is shown again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Get the current time
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Get the current duration
					int currentDuration = audioService.getDuration();
					if (currentDuration != -1) {
						setTotalTime(TimeFormatter.format(currentDuration));
					} else {
						setTotalTime("0:00");
					}

					// Each call posts another updater, and every copy reschedules itself only
					// while the service keeps playing.
					if (audioService.isPlaying()) {
						// Queue the progress updates
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Only user drags act, so progress set by the updater or by
								// broadcasts never seeks the player; the time label follows the
								// drag even when the service holds another playlist.
								if (fromUser && audioService != null) {
									// Set the current player position and the current time indicator
									if (Audio206389.this.isServicePlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}
				);

				updateControlButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling when the service is gone, when the seek bar was released in
			// onStop, or when playback ended. Example: while playing, the chain ticks every 1000
			// ms; a pause ends it until updateSeekBarState posts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int seekBarProgress = audioService.getCurrentPosition();
					if (seekBarProgress != -1) {
						seekBar.setProgress(seekBarProgress);
						setCurrentTime(TimeFormatter.format(seekBarProgress));
					} else {
						seekBar.setProgress(seekBarProgress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Shows either the play or the pause button
	private void updateControlButtons(boolean isPlaying) {
		// Shows pause only when the service is playing this playlist and play in every other case,
		// so exactly one of the two is visible once both are found.
		if (isPlaying && isServicePlayingPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}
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

	// Returns true if the player is playing this playlist
	private boolean isServicePlayingPlaylist() {
		// True when the service holds this same playlist, whether it is playing, paused or
		// stopped; it does not check that audio is playing.
		boolean playingPlaylist = audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());

		return playingPlaylist;
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Text currently shown as the track title
	private String statusText;

	private void setTrackTitle(String text) {
		// The text is kept even when the view is absent, saved under "StatusText" and shown again
		// in onCreate.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	// Returns a string describing the item being listened to
	private String describeItem(AudioItem item) {
		// Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)",
		// and a link item then gets a space and its uri. A missing title uses the uri alone, and a
		// null item yields the "listening to" text with an empty name.
		String trackTitle = "";
		String trackAlbum;
		String trackArtist;
		String trackYear;

		if (item != null) {
			if (item.title == null || item.title.length() == 0) {
				if (item.uri != null
						&& item.uri.length() > 0) {
					trackTitle = item.uri;
				}
			} else {
				trackTitle = item.title;
				trackArtist = item.artist;
				trackAlbum = item.album;
				trackYear = item.year;
				boolean artistIsValid = trackArtist != null &&
						trackArtist.length() > 0;
				boolean albumIsValid = trackAlbum != null &&
						trackAlbum.length() > 0;
				boolean yearIsValid = trackYear != null &&
						trackYear.length() > 0;
				if (artistIsValid || albumIsValid || yearIsValid) {
					trackTitle += " (";
					if (artistIsValid) {
						trackTitle += trackArtist;
						if (albumIsValid) {
							trackTitle += ", " + trackAlbum;
						}
						if (yearIsValid) {
							trackTitle += ", " + trackYear;
						}
					} else {
						if (albumIsValid) {
							trackTitle += trackAlbum;
							if (yearIsValid) {
								trackTitle += ", " + trackYear;
							}
						} else {
							if (yearIsValid) {
								trackTitle += trackYear;
							}
						}
					}
					trackTitle += ")";
				}
				if (item.isLink()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, trackTitle);
		return text;
	}

	// Return a description of the requested audio type.
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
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
				// Only the ringtone, notification and alarm constants have labels.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	// Blinks the elapsed time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// Each tick flips visibility, so the time is visible on every second tick; the
					// tick period is set by BlinkTimer.
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Does nothing until currentTimeView has been looked up; otherwise the timer stops and the
		// time is left visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			// Called when playback stops; it looks the bar up again if onStop released it, then
			// zeroes the bar and the time label.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Connection to the audio player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the binder, refreshes the controls and resumes blinking for a
			// paused track, then syncs playlists. An empty service receives this playlist without
			// autoplay; a service holding the same playlist lends its own object to the activity
			// and adapter, so both share one cursor; a different non-empty playlist is left alone.
			ServiceBinder binder = (ServiceBinder) service;
			Audio206389.this.audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Sync the activity playlist with the service playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Give the empty service this playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's copy of the playlist
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A reload requested on a fresh start but not yet done in refreshAdapter, because
				// the service was not connected then, starts track 0 here, with the same checks.
				if (needsReload) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsReload = false;
				}
			}

			// Update the shuffle and repeat icons
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Loads the cache index file "Audio206389_cache.dat" as soon as the service is bound.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("Audio206389_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.obvenix.funny.ringtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obvenix.funny.ringtone.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Receives the playlist manager broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED and ERROR;
			// PLAYLIST_SAVED is received but needs no action.
			String action = intent.getAction();
			if ("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced: true when the service has no playlist or
				// holds the old one, in which case the service gets the new one too.
				boolean playlistChangePending = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio206389_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist takes the modes from preferences so the icons, the menu
					// and the service agree.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Show the list of tracks
					refreshAdapter();

					// Update the shuffle and repeat icons
					updateModeIcons();

					// Save the playlist locally
					savePlaylistFile();

					if (playlistChangePending) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// After a load the controls are refreshed and a paused track of this playlist
					// blinks again.
					updateSeekBarState();

					// Display an indicator that the track is paused
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// There is no saved copy to load, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistChangePending = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio206389_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike a load, an expansion is not saved here, because expandPlaylist asked
					// the manager to save after expanding.
					syncServicePlaylist(playlist);

					// Show the list of tracks
					refreshAdapter();

					// Update the shuffle and repeat icons
					updateModeIcons();

					if (playlistChangePending) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hide the update indicator
				hideRefreshAction();
			} else if (!"com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.obvenix.funny.ringtone.Audio206389.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, since valueOf throws for
				// other names; only ERROR_EXPANDING changes the UI, by hiding the indicator.
				String status = intent.getStringExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	// Receives the audio player service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another list leaves these controls unchanged.
			String intentAction = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(intentAction)) {
				// The state name must match a PlaybackState constant. Preparing clears the time
				// and shows pause, Stopped resets the bar and blanks the title unless it reads no
				// track, Playing refreshes the bar (restarting the updater while playing), and
				// Paused shows play and blinks the time; every state then redraws the list.
				String stateName = intent.getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
				intent.getIntExtra("com.obvenix.funny.ringtone.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControlButtons(true);
						stopBlinking();

						// Reset the seekbar and clock
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updateControlButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBarState();
						updateControlButtons(true);
						stopBlinking();
						break;

					case Paused:
						updateControlButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvenix.funny.ringtone.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// Position updates reach the bar and time label only while the seek bar is
					// held.
					int position = intent.getIntExtra("com.obvenix.funny.ringtone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.obvenix.funny.ringtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlaying = intent.getStringExtra("com.obvenix.funny.ringtone.extra.NOW_PLAYING_TEXT");
				// Example: while stopped with a blank title, a new text "Song" is replaced by "";
				// an empty or missing text shows the no-track string instead.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// Keep the title blank while stopped
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.obvenix.funny.ringtone.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.obvenix.funny.ringtone.broadcast.ERROR".equals(intentAction)) {
				// An error message replaces the title; a missing message leaves it unchanged.
				String error = intent.getStringExtra("com.obvenix.funny.ringtone.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Hands the playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service already holds a playlist that does
		// not match the playlist field, that list must be the same by isSameAs or the method
		// returns without touching the service; the service's current track is then carried over
		// and its player state copied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service is at index 4 but that entry no longer equals its
					// current item; finding the item, or failing that its uri, at index 2 of the
					// new playlist makes 2 current. An index that stays -1 leaves the new
					// playlist's cursor unchanged.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						// Look up the service's current item in the new playlist
						AudioItem currentAudio = audioService.getCurrentItem();
						if (currentAudio != null) {
							currentTrack = newPlaylist.indexOf(currentAudio);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentAudio.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copied so savePlaybackPosition records the service's actual state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					// SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint;
					// SHUFFLE keeps the current drawable in the active tint.
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					// Only ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS shows the plain
					// repeat icon in the active tint, OFF in the inactive tint.
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Method for persisting the shuffle mode.
	private void setShuffleMode(Playlist.ShuffleMode state, String toastText) {
		// The activity's playlist is reshuffled on SHUFFLE. The service's playlist gets the same
		// mode but is reshuffled only when there is no activity playlist or their shuffle orders
		// differ. The mode is then committed to the shared preferences that loadShuffleMode reads.
		if (playlist != null) {
			playlist.shuffleMode = state;

			if (state == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = state;

			if (state == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameShuffleOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(state);

		SharedPreferences configs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity",
			MODE_PRIVATE);
		if (configs != null) {
			SharedPreferences.Editor prefsEditor = configs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", state.name());
				// commit writes the preferences file synchronously before the toast is shown.
				prefsEditor.commit();
			}
		}

		// Show a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void savePlaylistFile() {
		// The playlist is registered as the manager's current one before the SAVE intent is sent,
		// because the intent carries only the file name.
		Intent i = new Intent("com.obvenix.funny.ringtone.Audio206389.PlaylistManager.action.SAVE",
				null, this, Audio206389_PlaylistManager.class);
		i.putExtra("com.obvenix.funny.ringtone.PlaylistManager.extra.FILENAME", "Audio206389_playlist.json");
		Audio206389_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	// Method for persisting the repeat mode.
	private void setRepeatMode(Playlist.RepeatMode state, String toastText) {
		// The service gets the mode directly, the activity playlist as a field, and the
		// preferences its name under REPEAT_MODE; menu changes pass a null toast text and show no
		// toast.
		if (audioService != null) {
			audioService.setRepeatMode(state);
		}
		if (playlist != null) {
			playlist.repeatMode = state;
		}

		updateRepeatIcon(state);

		SharedPreferences configs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity",
			MODE_PRIVATE);
		if (configs != null) {
			SharedPreferences.Editor prefsEditor = configs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", state.name());
				prefsEditor.commit();
			}
		}

		// Show a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// Returns the saved repeat mode, falling back to the playlist or the player
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode state = null;
		SharedPreferences configs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity",
			MODE_PRIVATE);
		if (configs != null) {
			// Defaults to OFF when nothing was stored, and a stored name must match a RepeatMode
			// constant; the playlist and service fallbacks apply only when no preferences object
			// is returned.
			String stateName = configs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			state = Playlist.RepeatMode.valueOf(stateName);
		}
		if (state == null) {
			if (playlist != null) {
				state = playlist.repeatMode;
			} else if (audioService != null) {
				state = audioService.getRepeatMode();
			} else {
				state = Playlist.RepeatMode.OFF;
			}
		}

		return state;
	}

	// Returns the saved shuffle mode, falling back to the playlist or the player
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode state = null;
		SharedPreferences configs = getSharedPreferences("com.obvenix.funny.ringtone.AudioActivity",
			MODE_PRIVATE);
		if (configs != null) {
			// Same pattern under PLAYLIST_MODE, defaulting to SEQUENTIAL.
			String stateName = configs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			state = Playlist.ShuffleMode.valueOf(stateName);
		}
		if (state == null) {
			if (playlist != null) {
				state = playlist.shuffleMode;
			} else if (audioService != null) {
				state = audioService.getShuffleMode();
			} else {
				state = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return state;
	}

	// Saves the list position, player state and current track
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0, the top. These keys go to the
			// activity-private preferences, separate from the shared ones holding the modes, and
			// refreshAdapter reads listIndex back.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences configs = getPreferences(MODE_PRIVATE);
			if (configs != null) {
				SharedPreferences.Editor prefsEditor = configs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	// Shows a toast, reusing the previous one
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once with empty text and afterwards only its text changes; null
			// or empty text shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Starts playing the selected track
	private void playTrack(int trackIndex) {
		// Moves the playlist cursor first. Then, if the adapter has an item at that index and the
		// service is known, the service is made to play this playlist from that index at position
		// 0; without a service only the cursor moves.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(trackIndex);
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			i.putExtra("com.obvenix.funny.ringtone.extra.TRACK_INDEX", trackIndex);
			startService(i);

			// Clear the cached title view
			trackTitleView = null;

			// Bind to the audio playback service
			if (!serviceBound) {
				// When the connection was lost, the play intent doubles as the bind intent;
				// otherwise the controls are refreshed at once.
				bindRequested = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	// Synchronizes the cache state of the playlist items with the player
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Reconciles the cache service's per-item state with the player off the main thread.
		 * Downloaded entries whose file is absent, or all of them when caching is disabled, are
		 * marked not downloaded; queued entries download when auto-download is on; a playing or
		 * streaming entry that is no longer current becomes STOPPED; the current item takes
		 * STREAMING, PLAYING or PAUSED from the service. The task returns whether anything
		 * changed.
		 */
		Audio206389 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean anyChanges = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playerIsRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playerIsRunning) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service holds another playlist, the empty item is the
						// comparison target, and since playerIsRunning is false, any playing or
						// streaming entry becomes STOPPED.
						currentItem = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							boolean matchesAudioItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// Example: with caching disabled, a downloaded entry is marked not
								// downloaded even though its file exists.
								if (item.downloaded) {
									// Keep completed entries only while caching is enabled and the file exists
									boolean cachedFileExists = cachingEnabled
											&& activity.cacheService != null
											&& uri != null && uri.length() > 0
											&& (new File(activity.cacheService.getFilePath(uri)).exists());
									if (!cachedFileExists) {
										activity.cacheService.setDownloaded(uri, false);
										anyChanges = true;
									}
								}
								CacheItem.CacheState state = item.state;
								if (downloadQueuedItems
										&& state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()
											&& (!audioItem.type.isLiveStream())) {
										activity.cacheService.download(audioItem.uri,
												false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playerIsRunning
										|| !matchesAudioItem)) {
									// Reset the item that is no longer playing
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									anyChanges = true;
								}
							}

							// Update the current item state to reflect the current player state
							if (playerIsRunning && matchesAudioItem) {
								// anyChanges is set whenever the current item is playing or
								// paused, so the list is redrawn after each run in that case.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										anyChanges = true;
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										anyChanges = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									anyChanges = true;
								}
							}
						}
					}
				} else {
					// Without the player only the completed entries are checked
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).downloaded) {
								boolean cachedFileExists = cachingEnabled
										&& activity.cacheService != null
										&& uri != null && uri.length() > 0
										&& (new File(activity.cacheService.getFilePath(uri)).exists());
								if (!cachedFileExists) {
									activity.cacheService.setDownloaded(uri, false);
									anyChanges = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}

			return new Boolean(anyChanges);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshListView = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and at least one change was
			// reported.
			if (!isCancelled() && refreshListView && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
