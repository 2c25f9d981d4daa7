/*
 * Hosts the Flutter UI: it registers the app-manager and service plugins on the engine and keeps
 * that engine in the static VpnState.engine field while the activity lives. The activity is its
 * own coroutine scope, backed by a supervisor job on the default dispatcher. On destroy it queues
 * a ServiceActionJob, clears the engine field and cancels its scope.
 */
package com.evrarix.clash;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.plugin.AppManagerPlugin;
import app.tile.ServiceActionJob;
import app.tile.VpnState;

import app.vpn.AppRuntime;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import plugin.ServicePlugin;

public final class MainActivity extends FlutterActivity implements CoroutineScope {

    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    // coroutine context of the scope
    @Override
    public final CoroutineContext getCoroutineContext()
    {
        return this.scope.getCoroutineContext();
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine)
    {
        flutterEngine.getPlugins().add(new AppManagerPlugin());
        flutterEngine.getPlugins().add(new ServicePlugin());
        // The field is reset to null in onDestroy, so a destroyed engine does not stay referenced.
        VpnState.engine = flutterEngine;
    }

    @Override
    public final void onDestroy()
    {
        // This runs on the AppRuntime scope, not this.scope, so the cancel two lines down does not
        // cut it off.
        BuildersKt.launch(AppRuntime.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new ServiceActionJob(null, 5));
        VpnState.engine = null;
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
