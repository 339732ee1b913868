/*
 * Abstract DashboardActivity base whose subclasses must handle adapter item clicks.
 */
package com.obvenix.funny.ringtone;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
		implements AdapterView.OnItemClickListener {
}
