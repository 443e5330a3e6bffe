/*
 * Generic holder: the service passes itself in, and a bound client casts the binder to reach it.
 */
package com.elnorel.music.svip;

import android.os.Binder;

//Binder for clients in this process: hands them the service itself
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
