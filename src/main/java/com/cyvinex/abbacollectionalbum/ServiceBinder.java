package com.cyvinex.abbacollectionalbum;

import android.os.Binder;

/**
 * Hands a bound service to its client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Only a client in the same process receives this object itself.
     */
    public T getService() {
        return service;
    }
}
