package com.obvenix.funny.ringtone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; they reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // A weak reference: clients do not keep the service alive, and get() may return null.
        serviceRef = new WeakReference<T>(service);
    }
}
