/*
 * Lets a bound client call the running service directly, which works only when the client runs in
 * the same process.
 */
package com.brameto.laguslamterbaikoffline;

import android.os.Binder;

/**
 * Binder for a local service: a bound client gets the service object itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
