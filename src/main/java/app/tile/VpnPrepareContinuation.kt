/*
 * Loads settings for a stopped VPN while holding the shared VpnState mutex, then waits for the VPN
 * to start or shows a retry toast.
 */
package app.tile

import android.net.VpnService
import app.util.ToastHelper
import app.vpn.AppRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import util.loadSettings

suspend fun CoroutineScope.prepareVpn() {
    VpnState.mutex.withLock {
        if (VpnState.state.value != VpnStatus.STOP) return

        VpnState.settings = loadSettings(AppRuntime.application!!)
        // Both checks must pass: a null prepare() result means the VPN permission is already
        // granted.
        if (VpnState.settings.vpnOptions != null && VpnService.prepare(AppRuntime.application) == null) {
            VpnState.awaitVpnStart()
        } else {
            ToastHelper.showToast(AppRuntime.application!!, "请打开星桥，选择线路并允许连接后重试")
        }
    }
}
