/*
 * Fails a quick start that is still pending when its timeout fires: under the shared mutex it sets
 * STOP, records a failure event and shows a toast.
 */
package app.tile

import app.util.ToastHelper
import app.vpn.AppRuntime
import app.vpn.VpnLifecycleLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal suspend fun CoroutineScope.runQuickStartTimeout(revision: Long) {
    QuickStartState.mutex.withLock {
        // Only the attempt that armed this timeout may mark a still-pending start as failed.
        if (revision != QuickStartState.generation || QuickStartState.state.value != VpnState.PENDING) {
            // Example: a stop that bumps generation from 3 to 4 makes a timeout armed with 3
            // return here.
            return
        }
        QuickStartState.state.value = VpnState.STOP
        VpnLifecycleLog.recordEvent(
            "app",
            "quick_start_failed",
            emptyMap<String, Any>(),
        )
        ToastHelper.showToast(
            AppRuntime.application!!,
            "\u8fde\u63a5\u672a\u80fd\u542f\u52a8\uff0c\u8bf7\u6253\u5f00\u793a\u4f8b\u5e94\u7528\u540e\u91cd\u8bd5",
        )
    }
}
