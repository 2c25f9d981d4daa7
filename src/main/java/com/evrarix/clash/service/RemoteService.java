package com.evrarix.clash.service;

import S3.v_2;

import Z1.j1_2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ipc.RemoteBinder;

import j4.D_2;
import j4.j0;
import j4.w_2;

import kotlin.Pair;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;

import o4.d_2;

import app.vpn.AppRuntime;
import app.vpn.VpnLifecycleLog;

public final class RemoteService extends Service implements CoroutineScope {

    public static final int FLAGS = 0;

    public volatile long timestamp;

    public volatile boolean stopping;

    public final d_2 scope = w_2.a(j1_2.c(new j0(),D_2.a));

    public final RemoteBinder binder = new RemoteBinder(this);

    // coroutine context of the scope
    @Override
    public final CoroutineContext getCoroutineContext()
    {
        return this.scope.Q;
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        VpnLifecycleLog log = VpnLifecycleLog.INSTANCE;
        VpnService service = VpnService.instance;
        // Records whether VpnService had a live instance when this service was created.
        boolean alive = VpnService.instance != null;
        Pair[] pairs = new Pair[2];
        Boolean aliveValue = alive;
        pairs[0] = new Pair("vpn_service_alive", aliveValue);
        // Always false at creation; no stop has been confirmed yet.
        Boolean stopConfirmed = Boolean.FALSE;
        pairs[1] = new Pair("stop_confirmed", stopConfirmed);
        // Logged once per creation under the "remote" tag with both flags as event data.
        log.recordEvent("remote", "remote_created", v_2.c(pairs));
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
        super.onDestroy();
    }
}
