package ipc;

import android.os.Binder;

/** The binder of a bound {@link ManagedService}. */
public final class ServiceBinder extends Binder {

    public final ManagedService service;

    public ServiceBinder(ManagedService service) {
        this.service = service;
    }
}
