/*
 * Runs the VPN mode as a bound service. start builds a tun interface, hands its descriptor and
 * this service to the core, and starts the runner; stop and onDestroy close the tun again. start
 * and closeTun both lock on the service, and closeTun clears the field before closing, so it may
 * run twice, from stop and then onDestroy. The core can ask through resolveUid and resolvePackage
 * which app owns a connection.
 */
package com.evrarix.clash.service;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.evrarix.clash.core.Core;
import com.evrarix.clash.core.TunInterface;

import ipc.ManagedService;
import ipc.ServiceBinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import runner.ServiceRunner;

import app.vpn.AppRuntime;
import app.vpn.control.StopState;
import app.vpn.notify.NotificationStartAction;

/** The VPN mode's service: it owns the tun device and hands it to the core. */
public final class VpnService extends android.net.VpnService implements ManagedService, TunInterface {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so a
     * newer instance is kept.
     */
    public static volatile VpnService instance;

    /**
     * Backs getCoroutineContext, which makes this service the CoroutineScope that
     * NotificationService casts it to and launches on.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());

    /**
     * The start action shows the notification and answers the Runnable that undoes it.
     */
    public final ServiceRunner runner = new ServiceRunner(new Object(), new ArrayList<>(), new NotificationStartAction(this));

    public final ServiceBinder binder = new ServiceBinder(this);

    private ParcelFileDescriptor tun;

    @Override
    public final CoroutineContext getCoroutineContext()
    {
        return this.scope.getCoroutineContext();
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        instance = this;
        AppRuntime.log("Vpn service create");
    }

    @Override
    public final synchronized boolean start()
    {
        try {
            ParcelFileDescriptor established = new Builder()
                    .setSession("VPN")
                    .setMtu(9000)
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByName("172.19.0.2"))
                    .establish();
            // Null means the user has not allowed this app to run a VPN.
            if (established == null) return false;
            // The field is set before startTun and runner.start, so if either throws, the stop in
            // the catch still closes the descriptor.
            this.tun = established;
            Core.INSTANCE.startTun(established.getFd(), this);
            this.runner.start();
            return true;
        } catch (Exception e) {
            AppRuntime.log("Vpn service start failed " + e);
            // stop also calls stopSelf, so a failed start ends the service.
            this.stop();
            return false;
        }
    }

    /** Stops the notification and closes the tun device, then stops the service. */
    public final void stop()
    {
        try {
            closeTun();
            // Runs only when closeTun returned normally; stopSelf runs either way.
            StopState.startTime = 0L;
        } finally {
            this.stopSelf();
        }
    }

    private synchronized void closeTun()
    {
        this.runner.stop();
        ParcelFileDescriptor current = this.tun;
        // With the field cleared first, a second call finds null and closes nothing. A failed
        // close is only logged.
        this.tun = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                AppRuntime.log("tun close failed " + e);
            }
        }
    }

    @Override
    public int resolveUid(int protocol, String source, String target) throws MalformedURLException, UnknownHostException
    {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        return manager.getConnectionOwnerUid(protocol, address(source), address(target));
    }

    private static InetSocketAddress address(String hostAndPort) throws MalformedURLException, UnknownHostException
    {
        URL url = new URL("http://" + hostAndPort);
        return new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort());
    }

    @Override
    public String resolvePackage(int uid)
    {
        String[] packages = getPackageManager().getPackagesForUid(uid);
        // Only the first package sharing the uid is answered; an unknown uid answers an empty
        // name.
        return packages == null || packages.length == 0 ? "" : packages[0];
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        // The platform binds with this action; everyone else gets the managed binder.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return this.binder;
    }

    @Override
    public final void onDestroy()
    {
        // Closes the tun even when the service is destroyed without stop.
        closeTun();
        if (instance == this) {
            instance = null;
        }
        ManagedService.super.release();
        super.onDestroy();
    }
}
