/*
 * Binder that holds its referent only weakly; reference.get() returns null once the referent is
 * collected.
 */
package com.mivorio.dev413647.app1067694;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class ServiceBinder<S> extends Binder
{
    WeakReference<S> reference;
    
    public ServiceBinder(final S referent) {
        this.reference = new WeakReference<S>(referent);
    }
}
