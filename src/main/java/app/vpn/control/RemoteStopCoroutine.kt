/*
 * Stops the VPN on a remote request while holding StopState's mutex, so stop attempts that take
 * that mutex run one at a time. Each cleanup step runs inside runCatching, so one failing step
 * does not skip the later ones. The outcomes are then combined into a single confirmation flag,
 * logged, and passed to the callback. The service's attempt and stopping fields and StopState's
 * controller, intent and counter are shared state that this stop updates.
 */
package app.vpn.control

import app.tile.ServiceActionJob
import app.util.intent
import app.vpn.AppRuntime
import app.vpn.VpnLifecycleLog
import com.evrarix.clash.core.Core
import com.evrarix.clash.service.CommonService
import com.evrarix.clash.service.RemoteService
import com.evrarix.clash.service.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class RemoteStopCoroutine(
    private val service: RemoteService,
    private val callback: StopCallback,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val vpnCleanupOutcome: Result<Unit?>
        val commonCleanupOutcome: Result<Unit?>
        val tunRemoved: Boolean
        val unbound: Boolean
        val vpnSystemOutcome: Result<Boolean>
        val commonSystemOutcome: Result<Boolean>
        StopState.mutex.lock()
        try {
            val controller = StopState.controller
            // The attempt counter, stopping flag and stopAttempts reset are set before any
            // cleanup, so they change even if every later step fails.
            service.attempt += 1
            service.stopping = true
            StopState.stopAttempts = 0L
            VpnLifecycleLog.recordEvent(
                "remote",
                "stop_requested",
                mapOf("stop_confirmed" to false),
            )

            // A missing instance makes the safe call yield null, which runCatching records as a
            // success, so an absent service does not block confirmation.
            vpnCleanupOutcome = runCatching { VpnService.instance?.stop() }
            commonCleanupOutcome = runCatching { CommonService.instance?.stopVpn() }
            // Only whether stopTun threw counts here; any value it returns is ignored.
            tunRemoved = runCatching { Core.stopTun() }.isSuccess
            // With no controller there is nothing to unbind, so this counts as success.
            unbound = if (controller == null) true else runCatching { controller.stop() }.isSuccess
            // The controller and its intent are cleared whatever the cleanup outcomes were.
            StopState.controller = null
            StopState.currentIntent = null
            // stopService's Boolean result is not checked; only an exception turns this outcome
            // into a failure.
            vpnSystemOutcome = runCatching { service.applicationContext.stopService(VpnService::class.intent) }
            commonSystemOutcome = runCatching { service.applicationContext.stopService(CommonService::class.intent) }

            // Waits at most 2.5 s for the services to report that they are gone.
            val servicesDestroyed = withTimeoutOrNull(2_500L) { ServiceActionJob(null, 9).invoke(this) } == true
            val remainingTunDescriptors = remainingTunDescriptors()
            // All eight checks must pass; for example, if every step succeeds but one tun
            // descriptor remains, the stop is not confirmed.
            val stopConfirmed = tunRemoved &&
                unbound &&
                vpnSystemOutcome.isSuccess &&
                commonSystemOutcome.isSuccess &&
                vpnCleanupOutcome.isSuccess &&
                commonCleanupOutcome.isSuccess &&
                servicesDestroyed &&
                remainingTunDescriptors == 0
            // An unconfirmed stop leaves stopping true.
            service.stopping = !stopConfirmed
            VpnLifecycleLog.recordEvent(
                "remote",
                "stop_completed",
                mapOf(
                    "stop_confirmed" to stopConfirmed,
                    "core_stop_ok" to tunRemoved,
                    "vpn_cleanup_ok" to vpnCleanupOutcome.isSuccess,
                    "common_cleanup_ok" to commonCleanupOutcome.isSuccess,
                    "services_destroyed" to servicesDestroyed,
                    "vpn_service_alive" to (VpnService.instance != null),
                    "remaining_tun_descriptors" to remainingTunDescriptors,
                    "stop_error" to (vpnCleanupOutcome.exceptionOrNull()?.let { it::class.java.simpleName } ?: ""),
                ),
            )
            AppRuntime.log(
                message = "android_vpn_stop remote stopped=${stopConfirmed} destroyed=${servicesDestroyed} " +
                    "tun_closed=$tunRemoved unbound=$unbound vpn_system_stop=${vpnSystemOutcome.isSuccess} " +
                    "common_system_stop=${commonSystemOutcome.isSuccess}",
            )
            // The callback receives 0 for a confirmed stop and -1 otherwise.
            callback.onStop(if (stopConfirmed) 0 else -1)
        } finally {
            // Unlocking in finally releases the mutex even when a step outside runCatching, such
            // as logging or the callback, throws.
            StopState.mutex.unlock()
        }
    }
}
