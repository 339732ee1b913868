/*
 * Runs one long user scenario on each of ten screens, each opened from the launcher through
 * ScreenHost. The scenario checks the track list, playback controls and seeking, and that shuffle
 * and repeat survive reopening the screen. It then checks stop, the track info dialog, and setting
 * each sound type through the write-settings and storage-permission steps. A refused permission,
 * unmounted storage, share and Up navigation follow. Expected texts come from each screen's
 * resource arrays, looked up by name. State carries from step to step (the playing track, modes,
 * permissions, default sounds), so the order of the steps matters.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Each screen, tried as a user would from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /** The screens, by their entry in the launcher. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        // An index in this array is the screen's launcher position, so the order must match the
        // launcher's list.
        String[] screens = {"Audio206380", "Audio206381", "Audio206382", "Audio206383", "Audio206384",
                "Audio206386", "Audio206387", "Audio206388", "Audio206389", "Audio206392"};
        List<Object[]> parameters = new ArrayList<>();
        for (int entry = 0; entry < screens.length; entry++) {
            parameters.add(new Object[] {entry, screens[entry]});
        }
        return parameters;
    }

    private final int entry;
    private final String[] titles;
    private final String[] files;
    private final String[] descriptions;
    private ScreenHost host;
    private Activity screen;

    /**
     * The runner passes the launcher position and the screen name; the name also labels the test
     * through "{1}".
     */
    public ScreensTest(int entry, String screen) {
        this.entry = entry;
        this.titles = array(screen + "_track_titles");
        this.files = array(screen + "_track_files");
        this.descriptions = array(screen + "_track_descriptions");
    }

    private static String[] array(String name) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // getIdentifier returns 0 for an unknown name, and getStringArray then throws
        // Resources.NotFoundException, so a screen without its arrays fails at construction.
        return res.getStringArray(res.getIdentifier(name, "array", RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * Row indexes count the children of the recycler's first child view, not the recycler's own
     * children.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((ViewGroup) list.getChildAt(0)).getChildAt(index);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The icon is compared by the drawable resource it was created from.
     */
    private int drawable(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sets the write-settings app-op for this app's uid and package. MODE_ERRORED below leads the
     * screen to the settings screen, and MODE_ALLOWED lets the flow continue.
     */
    private void setWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void scenario() {
        host = new ScreenHost();
        screen = host.open(entry);

        // It lists its tracks.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        // Tapping a row plays it.
        row(1).performClick();
        host.pump();
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        // 0:05 comes from the 5000 ms duration that ScreenHost gives every track.
        assertEquals("0:05", text(R.id.time_total));

        // Pause and play, next and previous, seek.
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals(titles[0], host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[1], host.audioService.getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener seeker = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeker.onStartTrackingTouch(seekBar);
        // Start, change with fromUser true, then stop is the order a drag produces; the pump then
        // lets the 2000 ms seek reach the service.
        seeker.onProgressChanged(seekBar, 2000, true);
        seeker.onStopTrackingTouch(seekBar);
        host.pump();
        assertEquals(2000, host.audioService.getCurrentPosition());

        // Shuffle and repeat switch with their toast and icon, and are kept when the screen opens again.
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
        // The reopened screen is a new activity, so the repeat icon must come from kept state.
        // AudioService is the same host instance, so playback carries on. The position is checked
        // as at least 2000 because it may have moved on.
        screen.finish();
        screen = host.open(entry);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
        // Opening it again leaves the playing track where it was.
        assertTrue(host.audioService.isPlaying());
        assertTrue(host.audioService.getCurrentPosition() >= 2000);
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Preparing the menu sets the checked state from the current shuffle mode.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // Stop from the options menu.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(host.audioService.isStopped());

        // Track info shows the title and the description.
        host.choose(row(0), host.app.getString(R.string.audio_context_menu_track_info));
        String info = ScreenHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()).toString();
        assertTrue(info, info.contains(titles[0]));
        assertTrue(info, info.contains(descriptions[0]));
        ShadowDialog.getLatestDialog().dismiss();

        // Ringtone, notification and alarm pass the write-settings and storage steps and set that sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            // Each round starts with write settings refused and storage denied, so both steps
            // happen. The dialog's positive button opens the write-settings screen for a result. A
            // returned OK after allowing leads to the storage request, and a granted answer sets
            // the default sound to a media row whose path ends with the track's file name.
            setWriteSettings(AppOpsManager.MODE_ERRORED);
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.choose(row(0), host.app.getString(entries[i]));
            // Clearing earlier started activities ensures the for-result intent read next is the
            // one this click started.
            shadowOf(screen).clearNextStartedActivities();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.pump();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            setWriteSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            host.answerPermissionRequest(screen, true);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            assertNotNull(sound);
            assertTrue(host.media.row(sound).getAsString(MediaStore.MediaColumns.DATA).endsWith(files[0]));
        }

        // A refused storage permission ends without a sound set.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The loop above set an alarm sound, so it is cleared first; a null afterwards then shows
        // the refused round set nothing.
        RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM, null);
        host.choose(row(0), host.app.getString(R.string.audio_context_menu_alarm_sound));
        host.answerPermissionRequest(screen, false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // With storage unmounted the screen says so.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted but unmounted, so the toast names the alarm sound as the one that
        // could not be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.choose(row(0), host.app.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Storage is mounted again for the share step and for anything that follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Share sends the track's text.
        host.choose(row(0), host.app.getString(R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));

        // Up returns to the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Dashboard000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
