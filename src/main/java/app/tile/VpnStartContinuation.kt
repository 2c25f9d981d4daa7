/*
 * Starts the VPN under the shared VpnState mutex and reports success through onResult. It moves
 * the state to PENDING first. If the engine has an AppManagerPlugin, that plugin takes over: it
 * stores a deferred toggleVpn call and starts state collection or asks for VPN permission. Without
 * the plugin, it connects directly when permission is already granted.
 */
package app.tile

import android.net.VpnService
import app.plugin.AppManagerPlugin
import app.util.ToastHelper
import app.vpn.AppRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

suspend fun CoroutineScope.startVpn(initialServerId: Long?, onResult: (Boolean) -> Unit) {
    VpnState.mutex.withLock {
        // A call tied to a server id that differs from the current one gets false and changes no
        // state.
        if (initialServerId != null && initialServerId != VpnState.currentServerId) {
            onResult(false)
            return
        }

        // A matching server id lets the call continue while the state is already PENDING. Any
        // other non-STOP state only reports whether the VPN is started.
        val ready = initialServerId != null && VpnState.state.value == VpnStatus.PENDING
        if (VpnState.state.value != VpnStatus.STOP && !ready) {
            onResult(VpnState.state.value == VpnStatus.START)
            return
        }

        // Set once the plugin takes over the pending state.
        var taken = false
        try {
            // PENDING is set before any early return, so the finally block can put it back to
            // STOP.
            VpnState.state.value = VpnStatus.PENDING
            val opts = VpnState.settings.vpnOptions ?: run {
                onResult(false)
                return
            }

            val e = VpnState.engine
            val mgr = e?.plugins?.get(AppManagerPlugin::class.java) as AppManagerPlugin?

            if (mgr != null) {
                taken = true
                // The plugin keeps the state PENDING and later calls toggleVpn with these options.
                mgr.pendingToggle = { toggleVpn(onResult, opts) }

                if (!opts.enable) {
                    mgr.startStateCollection()
                    return
                }

                // A non-null intent means permission is still needed. It is launched from the
                // plugin's activity if that activity is still alive.
                VpnService.prepare(AppRuntime.application)?.let { prep ->
                    val a = mgr.activityRef?.get() ?: run {
                        mgr.startStateCollection()
                        return
                    }
                    // Request code for the VPN permission dialog.
                    a.startActivityForResult(prep, 1001)
                    return
                }

                mgr.startStateCollection()
                return
            }

            if (VpnService.prepare(AppRuntime.application) == null) {
                VpnState.connect(opts, onResult)
                // The tile is updated here only when the connection reached START without an
                // engine.
                if (VpnState.state.value == VpnStatus.START && VpnState.engine == null) {
                    ToastHelper.updateTile(AppRuntime.application!!, true)
                }
            } else {
                ToastHelper.showToast(AppRuntime.application!!, "请打开星桥，允许连接后重试")
                onResult(false)
            }
        } finally {
            if (!taken && VpnState.state.value == VpnStatus.PENDING) {
                VpnState.state.value = VpnStatus.STOP
            }
        }
    }
}
