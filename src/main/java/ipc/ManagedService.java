package ipc;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/** A service that the remote side binds and starts. */
public interface ManagedService extends CoroutineScope {

    /** Starts the service's work; false when it could not start. */
    boolean start();

    /** Cancels the service's scope. */
    default void release() {
        CoroutineScopeKt.cancel(this, null);
    }
}
