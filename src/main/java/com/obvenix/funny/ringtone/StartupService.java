package com.obvenix.funny.ringtone;

/**
 * Application-wide singleton, created when its holder class is first read at startup.
 */
final class StartupService {

    static final class Holder {
        /**
         * Created on first access to Holder.INSTANCE; class initialisation makes that thread-safe.
         */
        static final StartupService INSTANCE = new StartupService();
    }
}
