/*
 * Completes a pending start under the shared mutex. It connects only while the state is still
 * PENDING, and otherwise reports whether the VPN is started.
 */
package app.tile

import com.evrarix.clash.service.models.VpnOptions
import kotlinx.coroutines.sync.withLock

suspend fun toggleVpn(onResult: (Boolean) -> Unit, vpnOptions: VpnOptions) {
    VpnState.mutex.withLock {
        if (VpnState.state.value != VpnStatus.PENDING) {
            onResult(VpnState.state.value == VpnStatus.START)
            return
        }
        VpnState.connect(vpnOptions, onResult)
    }
}
