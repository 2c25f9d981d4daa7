package runner;

import java.util.List;
import java.util.function.Supplier;

/**
 * Runs a service's start action under the lock and keeps what it answers; stop undoes all that is
 * kept, newest first, so a second stop finds nothing left to undo.
 */
public final class ServiceRunner {

    private final Object lock;
    private final List<Runnable> running;
    private final Supplier<Runnable> action;

    public ServiceRunner(Object lock, List<Runnable> running, Supplier<Runnable> action) {
        this.lock = lock;
        this.running = running;
        this.action = action;
    }

    public void start() {
        synchronized (lock) {
            running.add(action.get());
        }
    }

    public void stop() {
        synchronized (lock) {
            while (!running.isEmpty()) {
                running.remove(running.size() - 1).run();
            }
        }
    }
}
