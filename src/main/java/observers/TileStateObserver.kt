package observers

import android.service.quicksettings.Tile
import app.plugin.latestTileState
import app.tile.VpnState
import com.evrarix.clash.TileService
import kotlinx.coroutines.flow.FlowCollector

/** Shows each run state on the tile, with the subtitle of the latest tile state. */
class TileStateObserver(
    private val tileService: TileService,
    switchId: Int,
) : FlowCollector<VpnState> {

    override suspend fun emit(value: VpnState) {
        val tile = tileService.qsTile ?: return
        tile.state = when (value) {
            VpnState.START -> Tile.STATE_ACTIVE
            VpnState.STOP -> Tile.STATE_INACTIVE
            VpnState.PENDING, VpnState.UNKNOWN -> Tile.STATE_UNAVAILABLE
        }
        latestTileState?.let { tile.subtitle = it.subtitle }
        tile.updateTile()
    }
}
