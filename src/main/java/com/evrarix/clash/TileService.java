/*
 * A Quick Settings tile that runs TileStatusJob coroutines, one per click and one each time the
 * system starts listening. Click jobs run on the app-wide AppRuntime scope. Listening jobs run in
 * a per-listening scope that is created in onStartListening and cancelled in onStopListening.
 */
package com.evrarix.clash;

import app.tile.UnlockedTileClick;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.tile.TileStatusJob;

import app.vpn.AppRuntime;

public final class TileService extends android.service.quicksettings.TileService {

    public static final int FLAGS = 0;

    /**
     * Null whenever the tile is not listening.
     */
    public CoroutineScope scope;

    @Override
    public final void onClick()
    {
        super.onClick();
        // unlockAndRun asks the user to unlock first and only then runs UnlockedTileClick.
        if (this.isLocked())
            this.unlockAndRun(new UnlockedTileClick(this));
        else
            BuildersKt.launch(AppRuntime.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new TileStatusJob(this, null, 0));

    }

    @Override
    public final void onStartListening()
    {
        super.onStartListening();
        // Any leftover scope is cancelled so at most one listening job runs, for example when two
        // starts arrive without a stop between them.
        CoroutineScope oldScope = this.scope;
        if (oldScope != null)
            CoroutineScopeKt.cancel(oldScope, null);

        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new TileStatusJob(this, null, 1));
    }

    @Override
    public final void onStopListening()
    {
        CoroutineScope oldScope = this.scope;
        if (oldScope != null)
            CoroutineScopeKt.cancel(oldScope, null);

        // Nulling the field lets the next onStartListening skip the cancel.
        this.scope = null;
        super.onStopListening();
    }
}
