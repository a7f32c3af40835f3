/*
 * Exposes the service through service.get(), which returns null once the service has been
 * collected, so the bound side must check the result before using it.
 */
package com.obtano.akkisingh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's own process: it hands the bound component the
 * service itself. The reference is weak so that a binder held by the system does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
