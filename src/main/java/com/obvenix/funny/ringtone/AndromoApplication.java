/*
 * Sets up process-wide state at app start: multidex is installed once the base context is
 * attached, then onCreate builds an event bus, keeps resources and application context in static
 * fields, and touches three startup singletons.
 */
package com.obvenix.funny.ringtone;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources appResources;

    private Bus eventBus;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext so secondary dex classes load before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        eventBus = new Bus();

        // retain resources and appContext
        appResources = getResources();
        appContext = getApplicationContext();

        // touch the singletons so they are created at startup
        StartupComponent component = StartupComponent.Holder.INSTANCE;
        StartupHelper.init();
        StartupService service = StartupService.Holder.INSTANCE;
    }

}
