/*
 * Starts and stops one coroutine job that runs in a supervisor scope on the default dispatcher,
 * and resets a state flow to null on each start and stop. The running flag and the synchronized
 * methods turn repeated start or stop calls into no-ops until the opposite call happens, and each
 * start cancels any job still stored before launching the next.
 */
package app.vpn;

import android.content.Intent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class VpnServiceController implements CoroutineScope {

    public final CoroutineScope scope;
    public final Intent intent;
    public final Function1 bindCallback;
    public final Function1 unbindCallback;
    public final AtomicBoolean running;
    public final MutableStateFlow mutableState;
    /**
     * Same flow object as mutableState, under a second field name.
     */
    public final MutableStateFlow state;
    public Job job;
    // What the bind callback answered, per binder.
    public final HashMap bindAnswers = new HashMap();

    public VpnServiceController(Intent intent, Function1 bindCallback, Function1 unbindCallback) {
        // SupervisorJob keeps one failed child from cancelling the scope, so a later start can
        // still launch after a job fails.
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
        this.intent = intent;
        this.bindCallback = bindCallback;
        this.unbindCallback = unbindCallback;
        this.running = new AtomicBoolean(false);
        this.mutableState = StateFlowKt.MutableStateFlow(null);
        this.state = mutableState;
    }

    public final synchronized void start() {
        if (this.running.compareAndSet(false, true)) {
            // Cancel any previous job and clear the state before launching a new one.
            Job previous = this.job;
            if (previous != null) previous.cancel(null);
            this.job = null;
            this.mutableState.setValue(null);

            // The job is launched with this controller as the receiver, and getCoroutineContext
            // supplies its context.
            Job startJob = BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new ControllerBindingJob(this));

            // Stored so that stop or the next start can cancel it.
            this.job = startJob;
        }
    }

    public final synchronized void stop() {
        if (this.running.compareAndSet(true, false)) {
            Job previous = this.job;
            // Cancellation is cooperative, so the job may still be winding down after stop
            // returns.
            if (previous != null) previous.cancel(null);
            this.job = null;
            this.mutableState.setValue(null);
        }
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        // Every coroutine launched with this controller as its scope, including the binding job,
        // inherits the supervisor job and the default dispatcher.
        return this.scope.getCoroutineContext();
    }
}
