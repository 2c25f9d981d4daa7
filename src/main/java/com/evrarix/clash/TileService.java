package com.evrarix.clash;

import A3.c;

import Z1.j1_2;

import j4.D_2;
import j4.j0;
import j4.w_2;

import o4.d_2;

import app.tile.TileStatusJob;

import app.vpn.AppRuntime;

public final class TileService extends android.service.quicksettings.TileService {

    public static final int FLAGS = 0;

    public d_2 scope;

    @Override
    public final void onClick()
    {
        super.onClick();
        // On a locked device the click is passed to unlockAndRun, which runs it only after the
        // user unlocks.
        if (this.isLocked())
            this.unlockAndRun(new c(this, 18));
        else
            w_2.k(AppRuntime.INSTANCE, null, new TileStatusJob(this, null, 0), 3);

    }

    @Override
    public final void onStartListening()
    {
        super.onStartListening();
        // Cancel the previous scope first so status jobs from an earlier listening period never
        // keep running alongside the new one.
        d_2 oldScope = this.scope;
        if (oldScope != null)
            w_2.b(oldScope);

        this.scope = w_2.a(j1_2.c( new j0(),D_2.a));
        w_2.k(this.scope, null, new TileStatusJob(this, null, 1), 3);
    }

    @Override
    public final void onStopListening()
    {
        d_2 oldScope = this.scope;
        if (oldScope != null)
            w_2.b(oldScope);

        // Nulled so a later start or stop does not cancel an already cancelled scope.
        this.scope = null;
        super.onStopListening();
    }
}
