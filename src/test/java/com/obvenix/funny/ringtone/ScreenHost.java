/*
 * Test helper that runs the app's screens together with their services, so a scenario can act like
 * a user. The constructor fixes the shadow media player at 5000 ms per track and runs AsyncTask
 * work inline. It also mounts external storage, creates one AudioService whose binder every
 * bindService to it receives, and registers the test media provider. pump alternates idling the
 * main looper with delivering started services until neither has work. open, start, choose and
 * answerPermissionRequest each end in pump, so callers always assert on a settled state.
 */
package com.obvenix.funny.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the app under Robolectric as the system would: binds the screens to a real AudioService,
 * hands each started service its intent, and keeps a MediaStore for the ringtone copies.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final SetRingtoneServiceTest.MediaProvider media;
    /**
     * Services other than AudioService and intent services are created once per class name and
     * reused, so later start commands reach the same instance.
     */
    private final Map<String, Object> services = new HashMap<>();

    ScreenHost() {
        // Every data source reports a 5000 ms duration and no preparation delay, which the screens
        // test reads back as "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // AsyncTask work runs on the calling thread, so idling the looper also finishes any
        // background step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding to the AudioService component connects to this same instance, so screens and
        // tests observe one player state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
        // Registered under MediaStore.AUTHORITY, so the app's media inserts land in this
        // provider's rows.
        media = Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class).create(MediaStore.AUTHORITY).get();
    }

    /** Runs the main thread's work and the started services until nothing is left to do. */
    void pump() {
        while (true) {
            // Idling first lets posted main-thread work start services before the queue is read. A
            // delivered service may post or start more work, so the loop runs again until both are
            // empty.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Start commands for AudioService go to the shared bound instance, always with
                // flags 0 and start id 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // Each intent for an intent service gets a fresh instance. onHandleIntent is
                // protected, so it is called reflectively, and getDeclaredMethod finds it only if
                // the class itself declares it.
                Object service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                android.app.Service service = (android.app.Service) services.computeIfAbsent(type.getName(),
                        name -> Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get());
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become test failures that carry the cause.
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher, taps the entry at the position and starts the screen it opens. */
    Activity open(int entry) {
        Dashboard000 launcher = Robolectric.setupActivity(Dashboard000.class);
        // The same lookup as the launcher test; the entry number is passed as both position and
        // row id.
        android.widget.ListView list = (android.widget.ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, entry, entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return start(intent);
    }

    /** Starts the screen an intent names, as the system would. */
    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume. The pump afterwards
            // lets its bindings and started services finish before the screen is returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses a row and picks the entry of its context menu. */
    void choose(View row, String entry) {
        row.performLongClick();
        // The context menu is taken to be the latest dialog. Rows are matched on the string form
        // of their adapter items, and only the first match is clicked.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        // The failure message lists the dialog's visible texts, to show which entries it did
        // offer.
        throw new AssertionError("No " + entry + " in " + texts(menu.getWindow().getDecorView(), new StringBuilder()));
    }

    /** Answers the screen's pending permission request as the system does after the user's choice. */
    void answerPermissionRequest(Activity screen, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Every requested permission gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (granted) {
            // Granting at the application level before the callback lets permission checks made
            // inside it succeed. A denial revokes nothing granted earlier.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // dispatchRequestPermissionsResult is not public, so it is called reflectively with the
        // request code and an intent holding the names and results.
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        pump();
    }

    /** The texts of the visible text views under a view, in order. */
    static StringBuilder texts(View view, StringBuilder out) {
        // A view that is not visible ends the walk for its whole subtree. Text views with empty
        // text are skipped, and the rest are appended depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
