package com.obvenix.funny.ringtone;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content under the toolbar (the action bar),
 * reports the toolbar colours once the subclass is created, and takes Up to the parent screen.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether an activity's parent screen can be reached with Up.
     */
    static class ParentChecker {

        /** True when the activity names a parent screen that this app holds. */
        boolean isReachable(Activity activity, String style) {
            // Only this app's screens can name a parent, so any other activity reports no Up
            // target.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Only the first name is checked, because it is the one Up goes to; later entries
            // never make the parent reachable.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && activity.getPackageManager().resolveActivity(parentIntent(activity, parents[0]), 0) != null;
        }
    }

    /**
     * An explicit intent by class name inside this app's package.
     */
    private static Intent parentIntent(Activity activity, String className) {
        return new Intent().setClassName(activity, className);
    }

    /**
     * The subclass lays out its content before the action bar is looked up and set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                // A hidden toolbar still gets its Up setting below.
                toolbar.hide();
            }
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the subclass's onCreate, so the colours reach views it has already laid out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has laid out its views by now.
        TypedArray colors = obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        // -1 is the fallback when the theme sets no colorPrimary. An opaque white primary is the
        // same int, -1, so it is reported as no colour too.
        int toolbarColor = colors.getColor(0, -1);
        // The array must not be read after this.
        colors.recycle();
        // Icons are white only when a toolbar colour was found; otherwise both arguments are -1.
        onToolbarSwatchReady(toolbarColor, toolbarColor == -1 ? -1 : Color.WHITE);
    }

    /** Lays out the screen's content; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called after onCreate with the toolbar colour and the colour of its text and icons; -1 when
     * there is none.
     */
    protected void onToolbarSwatchReady(int rgbColor, int iconColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the parent screens, the first being the one Up goes to. */
    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Called by a subclass's onCreateOptionsMenu after it has inflated its own items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is taken over only when the subclass reports a reachable parent; otherwise the
        // platform handles the item.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses the parent if it is already in the task and drops the screens above
            // it. This screen is finished as well, so Back does not return to it.
            startActivity(parentIntent(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The object kept across a configuration change; null when there is none. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so subclasses supply their retained object through
     * onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
