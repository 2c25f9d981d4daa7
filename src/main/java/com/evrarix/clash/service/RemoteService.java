/*
 * A bound service that hands out a RemoteBinder built over itself. It owns a supervisor-job scope
 * on the default dispatcher, which is cancelled on destroy. On creation it records a lifecycle
 * event that notes whether VpnService.instance is set. Its volatile fields are not read or written
 * in this class; volatile makes writes on one thread visible to reads on others.
 */
package com.evrarix.clash.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ipc.RemoteBinder;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.vpn.AppRuntime;
import app.vpn.VpnLifecycleLog;

public final class RemoteService extends Service implements CoroutineScope {

    public static final int FLAGS = 0;

    public volatile long timestamp;

    public volatile boolean stopping;

    public volatile int attempt;

    public volatile int bindGeneration;

    public volatile boolean stopRequested;

    /**
     * With the supervisor job, one failing child cancels neither its siblings nor the scope.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    public final RemoteBinder binder = new RemoteBinder(this);

    // coroutine context of the scope
    @Override
    public final CoroutineContext getCoroutineContext()
    {
        return this.scope.getCoroutineContext();
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        // A snapshot taken at creation; it can be stale by the time the event is read.
        boolean alive = VpnService.instance != null;
        Pair[] pairs = new Pair[2];
        pairs[0] = new Pair("vpn_service_alive", alive);
        // Always false here, because creation itself confirms no stop.
        pairs[1] = new Pair("stop_confirmed", false);
        VpnLifecycleLog.recordEvent("remote", "remote_created", MapsKt.mapOf(pairs));
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        return this.binder;
    }

    @Override
    public final void onDestroy()
    {
        AppRuntime.log("Remote service destroy");
        // All coroutines launched in this scope are cancelled before the framework tears the
        // service down.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
