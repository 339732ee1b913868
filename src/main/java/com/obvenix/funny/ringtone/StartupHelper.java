package com.obvenix.funny.ringtone;

/**
 * Startup hook called once from AndromoApplication.onCreate; this build has nothing to set up.
 */
final class StartupHelper {

    /**
     * The body is empty; calling it has no effect.
     */
    static void init() {
    }
}
