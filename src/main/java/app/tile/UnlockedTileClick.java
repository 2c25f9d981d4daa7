package app.tile;

import app.vpn.AppRuntime;

import com.evrarix.clash.TileService;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * The tile click that a locked device runs after unlock: the same job as an unlocked click.
 */
public final class UnlockedTileClick implements Runnable {

    public final TileService service;

    public UnlockedTileClick(TileService service) {
        this.service = service;
    }

    @Override
    public void run() {
        BuildersKt.launch(AppRuntime.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new TileStatusJob(service, null, 0));
    }
}
