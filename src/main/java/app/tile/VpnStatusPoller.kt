/*
 * Produces an endless ticker that emits once right away and then every second. pollVpnStatus
 * separately suspends until ControlChannel.isRunning answers through a ServiceCallback.
 */
package app.tile

import app.vpn.control.ControlChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Unit>.runStatusLoop() {
    delay(STATUS_POLL_DELAY_MILLIS)
    emit(Unit)
    // The loop has no exit and ends only when the collecting coroutine is cancelled.
    while (true) {
        delay(STATUS_TICKER_DELAY_MILLIS)
        emit(Unit)
    }
}

internal suspend fun CoroutineScope.pollVpnStatus(service: ControlChannel): Any =
    VpnServiceBridge.awaitCallback { callback ->
        service.isRunning(callback)
    }

private const val STATUS_POLL_DELAY_MILLIS = 0L

private const val STATUS_TICKER_DELAY_MILLIS = 1_000L
