/*
 * Lets a bound client reach the service object through a weak reference, so holding the binder
 * alone does not keep the service reachable.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client a reference to the service rather than the service itself. */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
