package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service hands to its clients. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
