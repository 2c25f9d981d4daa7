/*
 * Drives the tile: id 0 handles a tap by toggling the VPN, asking for confirmation first when
 * needed, and any other id keeps the tile in step with VPN state.
 */
package app.tile

import android.net.VpnService
import app.util.ToastHelper
import app.vpn.AppRuntime
import com.evrarix.clash.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import observers.TileStateObserver
import util.loadSettings
import kotlin.coroutines.Continuation

class TileStatusJob(
    private val tileService: TileService,
    label: Continuation<*>?,
    private val switchId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (switchId) {
            0 -> {
                // If readiness cannot be confirmed, the tap only shows a toast and leaves the VPN
                // untouched.
                if (!VpnStateHolder.awaitReady()) {
                    val application = AppRuntime.application!!
                    ToastHelper.showToast(application, "暂时无法确认连接状态，请打开星桥查看")
                    return
                }
                if (VpnStateHolder.state.value == VpnState.STOP) {
                    // VPN permission missing, or neither an engine nor saved VPN options exist
                    val needConfirm = VpnService.prepare(tileService) != null ||
                        (VpnStateHolder.engine == null && loadSettings(AppRuntime.application!!).vpnOptions == null)
                    if (needConfirm) {
                        // When confirmation is needed, TileLaunchJob 1 runs on the main dispatcher
                        // and the tap returns without toggling.
                        withContext(Dispatchers.Main, TileLaunchJob(tileService, null, 1))
                        return
                    }
                }
                VpnStateHolder.toggleVpn()
            }
            else -> {
                // The readiness result is ignored here, so collection starts even if awaitReady
                // reports failure; each state value is handed to TileStateObserver.
                VpnStateHolder.awaitReady()
                VpnStateHolder.state.collect(TileStateObserver(tileService, 1))
            }
        }
    }
}
