package com.garvevik.caralarm;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it holds a weak reference to its service.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
