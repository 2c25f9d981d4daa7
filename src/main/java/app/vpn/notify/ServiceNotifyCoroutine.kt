/*
 * Keeps the service notification in step with the notification params while the screen is on. Kind
 * 0 emits the current screen state to a flow collector. Any other kind listens for screen on/off
 * broadcasts, seeded with kind 0's value, and combines them with a status-loop flow and
 * StopState.notificationParams. A notification is shown only while the screen is interactive and
 * when the params differ from the last ones shown. Once collection ends, the latest params are
 * shown, or default params when there are none.
 */
package app.vpn.notify

import android.content.Intent
import android.os.PowerManager
import app.tile.runStatusLoop
import app.vpn.control.StopState
import com.evrarix.clash.service.models.NotificationParams
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

internal class ServiceNotifyCoroutine(
    private val kind: Int,
    private val owner: NotificationService,
) : suspend (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(receiver: Any?) {
        when (kind) {
            0 -> {
                // Initial screen state: interactive unless the power manager reports otherwise.
                val collector = receiver as FlowCollector<Boolean>
                val service = owner.service
                val powerManager = service.getSystemService(PowerManager::class.java)
                // A null power manager counts as interactive.
                val interactive = powerManager?.isInteractive != false
                collector.emit(interactive)
            }

            else -> {
                val service = owner.service
                val interactiveChanges = service.broadcastFlow {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                }
                    .map { it.action == Intent.ACTION_SCREEN_ON }
                    .onStart { ServiceNotifyCoroutine(0, owner).invoke(this) }
                // The status-loop values are discarded by the transform, so that flow only acts as
                // an extra trigger.
                combine(
                    flow { runStatusLoop() },
                    StopState.notificationParams,
                    interactiveChanges,
                ) { _, params, interactive ->
                    if (interactive) params else null
                }
                    .filterNotNull()
                    .distinctUntilChanged { old, new -> old == new }
                    .collect { owner.show(notificationContent(it)) }

                // This runs only after the combined flow completes and collect returns.
                val params = StopState.notificationParams.value
                if (params != null) {
                    owner.show(notificationContent(params))
                } else {
                    owner.show(notificationContent(NotificationParams()))
                }
            }
        }
    }
}
