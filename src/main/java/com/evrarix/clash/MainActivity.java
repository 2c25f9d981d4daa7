package com.evrarix.clash;

import Z1.j1_2;

import j4.D_2;
import j4.j0;
import j4.w_2;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;

import app.tile.ServiceActionJob;
import tile.VpnState;

import app.vpn.AppRuntime;

import w3.d_2;

public final class MainActivity extends d_2 implements CoroutineScope {

    public final o4.d_2 scope = w_2.a(j1_2.c(new j0(),D_2.a));

    // coroutine context of the scope
    @Override
    public final CoroutineContext getCoroutineContext()
    {
        return this.scope.Q;
    }

    @Override
    public final void onDestroy()
    {
        // Launched on AppRuntime rather than this activity's own scope, so the job does not depend
        // on the scope of the activity being destroyed.
        w_2.k(AppRuntime.INSTANCE, null, new ServiceActionJob(2, null, 5), 3);
        // Cleared before the activity finishes so no later reader sees this destroyed activity's
        // state.
        VpnState.current = null;
        super.onDestroy();
    }
}
