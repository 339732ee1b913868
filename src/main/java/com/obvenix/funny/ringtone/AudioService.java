/*
 * Commands arrive as intents in onStartCommand and go to startPlayback, pause, stopPlayback,
 * skipTrack or rewind. playItem releases the old player, builds a fresh PlayerControl and prepares
 * the track asynchronously. onPrepared then moves the state to Playing. setPlaybackState is the
 * one place that starts or pauses the MediaPlayer. It also mirrors the state into the playlist and
 * broadcasts STATE_CHANGED. Completion advances the playlist, and errors go through fail, which
 * stops playback before broadcasting ERROR. The empty protected hooks let a subclass react to each
 * transition.
 */
package com.obvenix.funny.ringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: bundled assets, files and URLs. The screens bind
 * it, hand it their playlist and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS; it tells them of
 * each change by broadcast, and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "playback";
    /**
     * Every broadcast action is this prefix plus a suffix such as STATE_CHANGED or ERROR, and
     * every extra name is built the same way from EXTRA.
     */
    private static final String BROADCAST = "com.obvenix.funny.ringtone.broadcast.";
    private static final String EXTRA = "com.obvenix.funny.ringtone.extra.";

    /** The names are sent in the STATE extra of the STATE_CHANGED broadcast. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** Idle while the service holds audio focus or does not need it; Lost after another app took it. */
    enum AudioFocus { Idle, Lost }

    /**
     * The media player and what it can do in its present state.
     */
    static class PlayerControl implements MediaPlayer.OnPreparedListener {
        /**
         * supports ignores which action is asked, so adding an action here does not change its
         * answer.
         */
        enum Action { SEEK_TO }

        /**
         * Each PlayerControl owns its MediaPlayer for one track. playItem creates a new one per
         * track, and releasePlayer releases it.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        private final MediaPlayer.OnPreparedListener listener;
        boolean prepared;
        boolean live;

        PlayerControl(MediaPlayer.OnPreparedListener listener) {
            this.listener = listener;
            mediaPlayer.setOnPreparedListener(this);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // prepared must be set before the service's listener runs, because onPrepared calls
            // supports(SEEK_TO) and setPlaybackState, and both do nothing to the player until
            // prepared is true.
            prepared = true;
            listener.onPrepared(mp);
        }

        boolean supports(Action action) {
            // A live stream has no fixed timeline, so seeking needs a prepared player that is not
            // live.
            return prepared && !live;
        }

        void seekTo(int ms) {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * Asks the system for audio focus and follows its changes: a transient loss pauses playback
     * until focus comes back, a lasting loss pauses it for good.
     */
    class FocusController implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The result is true only when the system grants focus at once.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocus.Idle;
                if (autoPlay && playbackState == PlaybackState.Paused) {
                    resume();
                }
            } else {
                // Every change other than a gain counts as a loss. Only a lasting AUDIOFOCUS_LOSS
                // is treated as a user pause. For example, a transient loss during a call calls
                // pause(false), which sets autoPlay to true, so the later AUDIOFOCUS_GAIN calls
                // resume.
                focusState = AudioFocus.Lost;
                if (playbackState == PlaybackState.Playing) {
                    pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
                }
            }
        }
    }

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl player;
    /**
     * Stays Lost until a focus request is granted.
     */
    AudioFocus focusState = AudioFocus.Lost;
    FocusController focusController = new FocusController();

    /** Where the next track starts, in ms; the screens clear it when they hand over a playlist. */
    public int startPosition;
    /** Resume by itself when audio focus comes back; the screens clear it on each user command. */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, and equals(null) is false for every action, so
        // nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            skipTrack();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is given up, so no audio plays without focus.
        releasePlayer();
        focusController.abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.obvenix.funny.ringtone.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.obvenix.funny.ringtone.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.obvenix.funny.ringtone.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.obvenix.funny.ringtone.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.obvenix.funny.ringtone.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded, so it has a duration and a position. */
    public boolean isPrepared() {
        return player != null && player.prepared;
    }

    /** The track comes from the network rather than from the app or a file. */
    public boolean isStreaming() {
        // URL and STREAM tracks count as network tracks; ASSET, FILE and FEED do not.
        return currentItem != null && (currentItem.type == AudioItem.TrackType.URL || currentItem.type.isLiveStream());
    }

    /** The track that plays, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        // Returns -1 for a live stream, since it has no duration.
        return isPrepared() && !player.live ? player.mediaPlayer.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // On an unprepared or live player the seek is dropped silently, with no hook call and no
        // broadcast.
        if (player != null && player.supports(PlayerControl.Action.SEEK_TO)) {
            player.seekTo(ms);
            onTimeUpdate(currentItem.uri, ms);
            sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX, or its current track when the index
     * is -1. The paused track resumes; the track that plays goes on.
     */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        // A missing TRACK_INDEX reads as -1. For example, a fresh playlist at index -1 with no
        // extra starts at track 0, while an index of 3 jumps to track 3.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        // There are three cases: the same track while paused resumes; the same track while
        // preparing or playing is left alone; any other track, or the same one after a stop, is
        // loaded anew by playItem.
        if (item != null && item.isSameAs(currentItem) && playbackState == PlaybackState.Paused) {
            resume();
        } else if (item != null && !(item.isSameAs(currentItem) && playbackState != PlaybackState.Stopped)) {
            playItem(item);
        }
    }

    /**
     * Nothing happens unless the state is Playing. A user pause clears autoPlay so that regaining
     * focus does not restart playback.
     */
    void pause(boolean fromUser) {
        if (playbackState == PlaybackState.Playing) {
            autoPlay = !fromUser;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPause();
            // Passing false leaves the service out of the foreground but keeps the notification.
            // It is then redrawn with the pause icon and made dismissible.
            stopForeground(false);
            updateNotification(getNowPlayingText());
        }
    }

    /**
     * The state is not checked here; callers call this only while the state is Paused.
     * setPlaybackState requests focus and starts the player.
     */
    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResume();
        startForegroundNotification();
    }

    void pauseIfPlaying() {
        // Counts as a non-user pause, so autoPlay becomes true and a focus gain resumes the track.
        pause(false);
    }

    void resumeIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Goes through startPlayback, so the intent's TRACK_INDEX can still switch to another
            // track instead of resuming.
            startPlayback(intent);
        }
    }

    /** Plays the next track of the playlist. */
    void skipTrack() {
        // Plays only when the playlist reports that it moved to another track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the previous track of the playlist. */
    void rewind() {
        // The size check keeps an empty playlist from reaching playItem.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playItem(playlist.getCurrentItem());
        }
    }

    void stopPlayback() {
        // The player is released before setPlaybackState, so that call finds no player and makes
        // no MediaPlayer calls. The cleared item makes STATE_CHANGED carry a null CURRENT_ITEM.
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStop();
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /** Plays the intent's URL as a playlist of its own. */
    void handleUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // Builds a playlist holding just this uri, titled by its last path segment and typed
            // by the name "url". For example, a link ending in song.mp3 gives a URL track titled
            // song.mp3.
            playlist = new Playlist.PlaylistExpander(uri.toString(), uri.getLastPathSegment())
                    .expand(new String[] {uri.toString()}, new String[] {uri.getLastPathSegment()},
                            new String[] {""}, new String[] {"url"}).build();
            playlist.setCurrentIndex(0);
            playItem(playlist.getCurrentItem());
        }
    }

    private void playItem(AudioItem item) {
        // The previous track's player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        player = new PlayerControl(this);
        player.live = item.type.isLiveStream();
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Preparing is broadcast before the data source is set. No MediaPlayer call happens here
        // because the new player is not yet prepared.
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item.uri);
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // An asset's path is the playlist folder plus its uri. For example, folder sounds
                // and uri a.mp3 open sounds/a.mp3; an empty or missing folder opens a.mp3 itself.
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                // An asset lies inside the app package, so the player needs the descriptor
                // together with its offset and length, not just the descriptor.
                mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (item.type == AudioItem.TrackType.FILE) {
                mediaPlayer.setDataSource(item.uri);
            } else {
                // URL, STREAM and FEED tracks all load through a Uri.
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            }
            // prepareAsync returns at once, and playback begins later in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail(getString(R.string.audio_unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is applied only to seekable tracks and only when it is above zero.
        if (startPosition > 0 && player.supports(PlayerControl.Action.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        // This starts the MediaPlayer, since the player is now prepared.
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStart();
        updateNotification(getNowPlayingText());
        startForegroundNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist has no track to move to, playback stops and the foreground
        // notification goes away.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so the MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stopping first means the screens see the Stopped state before the ERROR broadcast.
        stopPlayback();
        sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
        }
    }

    /** Moves the player into the state and tells the screens. */
    void setPlaybackState(PlaybackState state) {
        // The state is stored first because the notification and the broadcast below both read it.
        playbackState = state;
        // MediaPlayer calls are made only on a prepared player. Preparing and Stopped never reach
        // it, and start or pause is called only when it would change whether the player is
        // running.
        if (player != null && player.prepared) {
            if (state == PlaybackState.Playing && !player.mediaPlayer.isPlaying()) {
                requestAudioFocus();
                player.mediaPlayer.start();
            } else if (state == PlaybackState.Paused && player.mediaPlayer.isPlaying()) {
                player.mediaPlayer.pause();
            }
        }
        if (playlist != null) {
            playlist.playerState = state;
        }
        // PLAYER_TYPE is always 0 here.
        sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    /** Takes audio focus before playback starts. */
    void requestAudioFocus() {
        if (focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
            // focusState changes only when the request is granted.
            focusState = AudioFocus.Idle;
        }
    }

    /** The notification's priority. */
    int getPriority() {
        return Notification.PRIORITY_DEFAULT;
    }

    /** The notification's id. */
    int getNotificationId() {
        return 1;
    }

    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(getNotificationId(), buildNotification(text));
    }

    void startForegroundNotification() {
        startForeground(getNotificationId(), buildNotification(getNowPlayingText()));
    }

    private Notification buildNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not replace it. IMPORTANCE_LOW shows the
            // notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this).setPriority(getPriority());
        }
        // The notification is ongoing only while playing, so a paused notification can be swiped
        // away.
        return builder.setSmallIcon(playbackState == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState == PlaybackState.Playing)
                .build();
    }

    /** Called when a new track starts loading. */
    protected void onTrackChanged(String uri) {
    }

    /** Called when the track is moved to a new position. */
    protected void onTimeUpdate(String uri, long timeMs) {
    }

    /**
     * Called after a prepared track starts playing.
     */
    protected void onPlaybackStart() {
    }

    /**
     * Called after a paused track starts again.
     */
    protected void onPlaybackResume() {
    }

    /**
     * Called after the track is paused by the user or by a loss of focus.
     */
    protected void onPlaybackPause() {
    }

    /**
     * Called after playback stops, including after an error.
     */
    protected void onPlaybackStop() {
    }
}
