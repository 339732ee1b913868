/*
 * An AudioService subclass for the soundboard. It maps intent actions onto playback operations and
 * posts a high-priority notification under a fixed id. It leaves the track, time and playback
 * callbacks empty. onStartCommand compares the intent action with the five strings from the action
 * getters and three more literal actions. A repeated play request while a sound is playing first
 * seeks the player back to zero, so the sound restarts from the beginning.
 */
package com.obvenix.funny.ringtone;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	protected final void onTrackChanged(String uri)
	{
	}
	
	@Override
	protected final void onTimeUpdate(String uri, long timeMs)
	{
	}
	
	@Override
	protected final void onPlaybackStart()
	{
	}
	
	@Override
	protected final void onPlaybackResume()
	{
	}
	
	@Override
	protected final void onPlaybackPause()
	{
	}
	
	@Override
	protected final void onPlaybackStop()
	{
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service instance.
		return new ServiceBinder<>(this);
	}
	
	@Override
	final void startPlayback(Intent intent)
	{
		// The seek happens only if a sound is already playing and the player reports SEEK_TO
		// support. Either way, the normal start path runs afterwards.
		if (playbackState == PlaybackState.Playing)
		{
			if (player != null &&
					player.supports(PlayerControl.Action.SEEK_TO))
			{
				player.seekTo(0);
			}
		}
		super.startPlayback(intent);
	}
	
	@Override
	final void requestAudioFocus()
	{
		// Short-circuit order matters: requestFocus is called only when focusState is not Idle and
		// a controller exists. focusState becomes Idle only if that request succeeds.
		if (focusState != AudioFocus.Idle &&
				focusController != null &&
				focusController.requestFocus(AudioManager.STREAM_MUSIC))
		{
			focusState = AudioFocus.Idle;
		}
	}
	
	@Override
	final int getPriority()
	{
		return Notification.PRIORITY_HIGH;
	}
	
	@Override
	final int getNotificationId()
	{
		// Android treats notifications posted under the same id as one, so this fixed value keeps
		// the service to a single notification.
		return 2;
	}
	
	@Override
	public final String getPlayAction()
	{
		return "com.obvenix.funny.ringtone.soundboard.action.PLAY";
	}
	
	@Override
	public final String getPauseAction()
	{
		return "com.obvenix.funny.ringtone.soundboard.action.PAUSE";
	}
	
	@Override
	public final String getStopAction()
	{
		return "com.obvenix.funny.ringtone.soundboard.action.STOP";
	}
	
	@Override
	public final String getNextAction()
	{
		return "com.obvenix.funny.ringtone.soundboard.action.SKIP";
	}
	
	@Override
	public final String getPreviousAction()
	{
		return "com.obvenix.funny.ringtone.soundboard.action.REWIND";
	}
	
	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The state is set to Playing before the notification text is built, and the service then
		// moves into the foreground.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startForegroundNotification();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or an action matching none of the eight strings, does nothing and still
		// returns START_NOT_STICKY.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (getPlayAction().equals(action))
			{
				startPlayback(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pause(true);
			}
			else if (getNextAction().equals(action))
			{
				skipTrack();
			}
			else if (getStopAction().equals(action))
			{
				stopPlayback();
			}
			else if (getPreviousAction().equals(action))
			{
				rewind();
			}
			else if ("com.obvenix.funny.ringtone.soundboard.action.URL".equals(action))
			{
				handleUrl(intent);
			}
			else if ("com.obvenix.funny.ringtone.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.obvenix.funny.ringtone.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				resumeIfPaused(intent);
			}
		}
		// START_NOT_STICKY tells the system not to recreate the service if it is killed.
		return START_NOT_STICKY;
	}
}
