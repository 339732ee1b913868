/*
 * Checks the launcher screen under Robolectric. The list in its content frame holds the screen
 * titles followed by a store entry, and tapping an entry starts either a screen named by its class
 * or a VIEW intent for the app's own store page.
 */
package com.obvenix.funny.ringtone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheScreensAndTheStoreLink() {
        Dashboard000 launcher = Robolectric.setupActivity(Dashboard000.class);
        // The list is taken as the first child of the content frame, so the launcher must place it
        // there.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Funny Laughs", list.getAdapter().getItem(0));
        assertEquals("Rate this app", list.getAdapter().getItem(10));

        // Position 3 is the fourth entry, and the click passes it as both position and row id.
        list.performItemClick(null, 3, 3);
        Intent screen = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.obvenix.funny.ringtone.Audio206383", screen.getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensThePlayStoreLink() {
        Dashboard000 launcher = Robolectric.setupActivity(Dashboard000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Entry 10, the last of the 11, is the store entry.
        list.performItemClick(null, 10, 10);
        Intent view = shadowOf(launcher.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.obvenix.funny.ringtone", view.getDataString());
    }
}
