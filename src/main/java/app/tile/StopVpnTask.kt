/*
 * Stops the VPN through VpnServiceBridge and reports through onResult whether the stop was
 * confirmed. Under QuickStartState.mutex it bumps the generation and marks the state PENDING. It
 * then sets STOP on a 0 result or UNKNOWN otherwise, clearing savedTimeout and refreshing the tile
 * either way. The failure toast and onResult run after the lock is released, and a toast appears
 * only when enabled is true.
 */
package app.tile

import app.util.ToastHelper
import app.vpn.AppRuntime
import app.vpn.VpnLifecycleLog
import kotlinx.coroutines.sync.withLock

internal suspend fun stopVpnTask(
    enabled: Boolean,
    onResult: (Boolean) -> Unit,
) {
    var stopped = false
    try {
        QuickStartState.mutex.withLock {
            val previousState = QuickStartState.state.value
            // Incrementing under the lock changes the generation that runQuickStartTimeout
            // compares against, so a timeout armed earlier returns without overwriting this stop's
            // state.
            QuickStartState.generation += 1L
            QuickStartState.state.value = VpnState.PENDING
            AppRuntime.log("android_vpn_stop requested previous=$previousState")
            VpnLifecycleLog.recordEvent("app", "stop_requested", emptyMap<String, Any>())

            // A timeout or service error from stop() comes back as a failed Result and takes the
            // else branch rather than the catch.
            val result = VpnServiceBridge.stopVpnWithTimeout()
            // The stop counts as confirmed only when the service answers with 0.
            if (result.getOrNull() == 0L) {
                QuickStartState.savedTimeout = 0L
                QuickStartState.state.value = VpnState.STOP
                ToastHelper.updateTile(AppRuntime.application!!, false)
                if (enabled) {
                    ToastHelper.showToast(AppRuntime.application!!, "\u5df2\u5173\u95ed\u52a0\u901f")
                }
                AppRuntime.log("android_vpn_stop completed")
                VpnLifecycleLog.recordEvent(
                    "app",
                    "stop_acknowledged",
                    mapOf("stop_confirmed" to true),
                )
                stopped = true
            } else {
                QuickStartState.savedTimeout = 0L
                QuickStartState.state.value = VpnState.UNKNOWN
                ToastHelper.updateTile(AppRuntime.application!!, false)
                AppRuntime.log("android_vpn_stop failed result=$result")
                VpnLifecycleLog.recordEvent(
                    "app",
                    "stop_failed",
                    mapOf("stop_confirmed" to false),
                )
            }
        }
    } catch (error: Exception) {
        AppRuntime.log("android_vpn_stop failed error=$error")
        VpnLifecycleLog.recordEvent(
            "app",
            "stop_failed",
            mapOf(
                "stop_confirmed" to false,
                "error" to error::class.java.simpleName,
            ),
        )
        // Only a stop that failed before resolving is reset here, so a STOP or UNKNOWN already set
        // inside the lock is kept.
        if (QuickStartState.state.value == VpnState.PENDING) {
            QuickStartState.savedTimeout = 0L
            QuickStartState.state.value = VpnState.UNKNOWN
            ToastHelper.updateTile(AppRuntime.application!!, false)
        }
    }

    if (!stopped && enabled) {
        ToastHelper.showToast(
            AppRuntime.application!!,
            "\u672a\u80fd\u786e\u8ba4\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u8bd5",
        )
    }
    onResult(stopped)
}
