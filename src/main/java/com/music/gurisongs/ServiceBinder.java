package com.music.gurisongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to the activities of this process. */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
