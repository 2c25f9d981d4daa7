/*
 * A bound Android service that drives a ServiceRunner and returns a ServiceBinder from onBind. The
 * most recently created instance is published in a static field. start() runs the runner; if it
 * throws, the service tears down through stopVpn and reports false. stopVpn, task removal and
 * destroy all stop the runner. Task removal and destroy swallow failures so teardown can finish.
 */
package com.evrarix.clash.service;

import app.vpn.notify.NotificationStartAction;

import vpn.ServiceEventLog;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrarix.clash.core.Core;

import ipc.ManagedService;
import ipc.ServiceBinder;
import app.vpn.control.StopState;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import runner.ServiceRunner;

import app.vpn.AppRuntime;
import vpn.ServiceEvent;

public final class CommonService extends Service implements ManagedService, CoroutineScope {

	public static volatile CommonService instance;

	/**
	 * CoroutineScope() adds a plain Job when none is given, so one failing child cancels the whole
	 * scope, unlike the supervisor scopes in the other classes.
	 */
	public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());

	public final ServiceRunner runner;

	public final ServiceBinder binder;

	@Override
	public final CoroutineContext getCoroutineContext()
	{
		return this.scope.getCoroutineContext();
	}

	public CommonService()
	{
		// The runner is built in the constructor, before onCreate, around this service's
		// NotificationStartAction.
		this.runner = new ServiceRunner(new Object(), new ArrayList<>(), new NotificationStartAction(this));
		this.binder = new ServiceBinder(this);
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		instance = this;
		AppRuntime.log("Service create");
		ServiceEventLog.record(ServiceEvent.SERVICE_CREATED);
	}

	@Override
	public final boolean start()
	{
		try {

			this.runner.start();
			return true;

		} catch (Exception e) {
			this.stopVpn();
			return false;
		}
	}

	public final void stopVpn()
	{
		try {
			this.runner.stop();
			StopState.startTime = 0L;
		} finally {
			// stopSelf sits in finally so the service stops even when runner.stop throws; that
			// exception still reaches the caller.
			this.stopSelf();
		}
	}

	@Override
	public final void onLowMemory()
	{
		Core.INSTANCE.forceGC();
		super.onLowMemory();
	}

	@Override
	public final void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);

		try {
			this.stopVpn();
		} catch (Exception e) {
		}
	}

	@Override
	public final IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	@Override
	public final void onDestroy()
	{
		try {
			this.runner.stop();
		} catch (Throwable e) {
			ResultKt.createFailure(e);
		}

		// If a newer instance was created before this one is destroyed, this check keeps the newer
		// one published.
		if (instance == this){
			instance = null;
		}

		// Calls ManagedService's default release method after the runner is stopped.
		ManagedService.super.release();
		super.onDestroy();
	}
}
