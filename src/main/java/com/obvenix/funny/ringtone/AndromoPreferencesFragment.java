package com.obvenix.funny.ringtone;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of a; nothing happens when the base class calls it.
     */
    @Override
    public final void a() {
    }

}
