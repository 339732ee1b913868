/*
 * Brings up the launcher screen and, if asked, one screen it opens, then prints that screen and
 * saves a picture of it. ScreenHost supplies the Application whose started activities are read
 * back and starts the opened activity. Whichever activity ends up shown has its decor view walked
 * for text and drawn into a bitmap.
 */
package com.obvenix.funny.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric: creates the Application, starts the launcher, prints the texts
 * on the screen and writes a picture of it to target/screen.png. With -Dentry=N it taps the
 * launcher's entry N instead and shows what that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        ScreenHost host = new ScreenHost();
        // setupActivity takes the activity through create, start, resume and visible, so the list
        // is laid out before it is tapped.
        Activity shown = Robolectric.setupActivity(Dashboard000.class);
        String entry = System.getProperty("entry");
        if (entry != null && !entry.isEmpty()) {
            int position = Integer.parseInt(entry);
            // The launcher's list is taken as the first child of the content frame; any other
            // layout makes this cast fail.
            ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            // No item view is passed, and position serves as both the position and the row id.
            list.performItemClick(null, position, position);
            Intent opened = shadowOf(host.app).getNextStartedActivity();
            // An intent with no component is implicit, so only its action and data are printed,
            // and nothing is drawn.
            if (opened.getComponent() == null) {
                System.out.println("Sent: " + opened.getAction() + " " + opened.getDataString());
                return;
            }
            shown = host.start(opened);
        }
        View screen = shown.getWindow().getDecorView();
        System.out.println(ScreenHost.texts(screen, new StringBuilder()));
        // The bitmap matches the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
