/*
 * Abstract AndromoActivity base whose subclasses must handle adapter item clicks.
 */
package com.obvenix.funny.ringtone;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
