/*
 * Shows the dashboard titles as a plain list and opens the screen for the tapped row.
 */
package com.obvenix.funny.ringtone;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sound screens and the store link.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and classes arrays are read in parallel by position, so they must match in
        // length and order.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        if (className.equals(Market142429.class.getName())) {
            // The store entry is not an activity of this app, so Market142429 runs its own intent
            // with the application context.
            new Market142429().runIntent(getApplicationContext());
        } else {
            // Every other entry is an activity of this package, started by its class name.
            startActivity(new Intent().setClassName(this, className));
        }
    }
}
