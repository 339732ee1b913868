package com.obvenix.funny.ringtone;

import android.app.Application;

/**
 * Base Application of the app; AndromoApplication extends it.
 */
public class AirBopApplication extends Application {
}
