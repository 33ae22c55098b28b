/*
 * A generic binder carrying a single service reference.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. A bound client reaches
 * the service through serviceRef; the weak reference keeps the binder from holding the service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
