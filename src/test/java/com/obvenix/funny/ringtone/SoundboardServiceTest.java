/*
 * Drives the soundboard service through a playlist of bundled tracks by handing it start intents,
 * and reads back the state it broadcasts. setUp gives every media player a fixed length, builds
 * the service and gives it the playlist. send delivers one action and idles the main looper so
 * work the service posted has finished before anything is checked. lastState finds the most recent
 * state broadcast. The single test runs play, replay, pause, skip and stop in that order, and each
 * step depends on the state the step before it left.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.obvenix.funny.ringtone.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void setUp() {
        // Every data source reports a 5000 ms duration and a zero preparation delay, so each track
        // is prepared as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio206380/playlist_682429_672437_206380";
        service.setPlaylist(expander.addTracks(app, R.array.Audio206380_track_files, R.array.Audio206380_track_titles,
                R.array.Audio206380_track_descriptions, R.array.Audio206380_track_types).build());
    }

    private void send(String action) {
        service.onStartCommand(new Intent(ACTION + action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts from newest to oldest, so the first match is the latest state; null
        // when no state broadcast was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.obvenix.funny.ringtone.broadcast.STATE_CHANGED".equals(sent.get(i).getAction())) {
                return sent.get(i).getStringExtra("com.obvenix.funny.ringtone.extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void playsPausesRestartsSkipsAndStops() {
        send("PLAY");
        assertEquals("Playing", lastState());
        assertEquals("Big Laugh", service.getNowPlayingText());

        // Advancing the clock 1.5 s moves playback into the track, so position 0 after the second
        // PLAY shows that PLAY started the track over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        send("PLAY");
        assertEquals(0, service.getCurrentPosition());

        send("PAUSE");
        assertEquals("Paused", lastState());

        // SKIP moves to the next playlist entry, whose title is Giggle, and leaves it playing even
        // though the service was paused.
        send("SKIP");
        assertEquals("Playing", lastState());
        assertEquals("Giggle", service.getNowPlayingText());

        send("STOP");
        assertEquals("Stopped", lastState());
        assertFalse(service.isPrepared());
    }
}
