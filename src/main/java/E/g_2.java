package E;

import android.app.Service;

import app.vpn.notify.NotificationService;

import java.util.function.Supplier;

/**
 * The start action of a service's runner: shows the foreground notification and answers what
 * stop must undo.
 */
public final class g_2 implements Supplier<Runnable> {

    public final Service service;

    public g_2(Service service, int id) {
        this.service = service;
    }

    @Override
    public Runnable get() {
        NotificationService notification = new NotificationService(service);
        return notification::stop;
    }
}
