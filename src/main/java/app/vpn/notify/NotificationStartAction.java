package app.vpn.notify;

import android.app.Service;

import java.util.function.Supplier;

/**
 * The start action of a service's runner: shows the foreground notification and answers what
 * stop must undo.
 */
public final class NotificationStartAction implements Supplier<Runnable> {

    public final Service service;

    public NotificationStartAction(Service service) {
        this.service = service;
    }

    @Override
    public Runnable get() {
        NotificationService notification = new NotificationService(service);
        return notification::stop;
    }
}
