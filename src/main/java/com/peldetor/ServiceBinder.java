package com.peldetor;

import android.os.Binder;

/**
 * The Binder a service hands to its bound clients: it gives back the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
