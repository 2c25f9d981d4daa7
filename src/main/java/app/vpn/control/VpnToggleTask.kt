/*
 * Makes sure the matching service is bound, holding a shared mutex, and reports the resulting
 * start time to a StopCallback. It binds VpnService when the stored options enable it, and
 * CommonService otherwise. It replaces the controller only when that intent changes, then waits up
 * to five seconds for the bind result. On failure it tears the controller down and reports 0.
 */
package app.vpn.control

import app.util.intent
import app.vpn.VpnLifecycleLog
import app.vpn.VpnServiceController
import com.evrarix.clash.service.CommonService
import com.evrarix.clash.service.RemoteService
import com.evrarix.clash.service.VpnService
import ipc.ServiceBinder
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class VpnToggleTask(
    private val service: RemoteService,
    private val requestTime: Long,
    private val listener: StopCallback
) {
    suspend fun run() {
        VpnRuntimeState.mutex.withLock {  // 서비스 간 공유 상태이므로 Mutex로 보호
            VpnLifecycleLog.recordEvent(
                "remote",
                "start_requested",
                mapOf("stop_confirmed" to false)
            )
            var initializedAt = requestTime
            // Null options, or an enable value that is not true, select CommonService.
            val intent = if (VpnRuntimeState.options?.enable != true) {
                CommonService::class.intent
            } else {
                VpnService::class.intent
            }
            if (VpnRuntimeState.currentIntent != intent) {
                service.bindGeneration += 1
                VpnRuntimeState.controller?.stop()
                VpnRuntimeState.controller = VpnServiceController(
                    intent,
                    { binder -> (binder as ServiceBinder).service.start() },
                    {

                    })

                VpnRuntimeState.currentIntent = intent
                VpnRuntimeState.controller?.start()


            }
            val controller = VpnRuntimeState.controller
            // ready is true only if a controller exists and awaitBindResult returns true within
            // 5000 ms. A timeout or a thrown exception counts as not ready.
            val ready = controller != null && runCatching {
                withTimeoutOrNull(5000) {
                    controller.awaitBindResult()
                }
            }.getOrNull() == true
            if (ready) {
                service.stopRequested = false
            }
            if (!ready) {
                initializedAt = 0
            } else if (initializedAt == 0L) {
                initializedAt = System.currentTimeMillis()
            }
            VpnRuntimeState.startTime = initializedAt
            if (!ready) {
                VpnRuntimeState.controller?.stop()
                VpnRuntimeState.currentIntent = null
                VpnRuntimeState.controller = null
            }

            listener.onResult(VpnRuntimeState.startTime)
        }
    }

}
