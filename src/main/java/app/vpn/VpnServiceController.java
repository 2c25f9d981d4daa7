package app.vpn;

import Z1.j1_2;

import android.content.Intent;

import c4.l_2;

import j4.D_2;
import j4.b0_2;
import j4.i0_2;
import j4.j0;
import j4.t_2;
import j4.w_2;

import java.util.concurrent.atomic.AtomicBoolean;

import m4.A_2;
import m4.z_2;

public final class VpnServiceController implements t_2 {

    public final o4.d_2 scope;
    public final Intent intent;
    public final l_2 bindCallback;
    public final l_2 unbindCallback;
    public final AtomicBoolean running;
    public final z_2 mutableState;
    public final z_2 state;
    public i0_2 job;

    public VpnServiceController(Intent intentName, l_2 bc, l_2 ubc) {
        this.scope = w_2.a(j1_2.c(new j0(), D_2.a));
        this.intent = intentName;
        this.bindCallback = bc;
        this.unbindCallback = ubc;
        this.running = new AtomicBoolean(false);
        this.mutableState = A_2.a(null);
        // state is the same object as mutableState.
        this.state = mutableState;
    }

    public final void start() {
        // compareAndSet lets repeated or concurrent start calls launch at most one job until stop
        // runs.
        if (this.running.compareAndSet(false, true)) {
            // Cancel any previous job and clear the state before launching a new one.
            b0_2 previous = this.job;
            if (previous != null) previous.b(null);
            this.job = null;
            this.mutableState.b(null);

            // The job is launched with this controller as the receiver, and g supplies its
            // context.
            i0_2 startJob = w_2.k(this, null, new V0.b_2(VpnServiceController.this, null, 1), 3);

            this.job = startJob;
        }
    }

    public final void stop() {
        // Only a running controller cancels. A second stop, or a stop before start, does nothing.
        if (this.running.compareAndSet(true, false)) {
            b0_2 previous = this.job;
            if (previous != null) previous.b(null);
            this.job = null;
            // Observers of state see null after stop, just as before a fresh start.
            this.mutableState.b(null);
        }
    }

    @Override
    public U3.i_2 g() {
        return this.scope.Q;
    }
}
