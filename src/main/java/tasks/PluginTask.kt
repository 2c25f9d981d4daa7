package tasks

import app.tile.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import plugin.ServicePlugin
import kotlin.coroutines.Continuation

/**
 * The quick start through the Dart side: from STOP, marks a pending start under a new generation,
 * which becomes the server id, and asks the Dart side to start with it.
 */
class PluginTask(
    private val plugin: ServicePlugin,
    label: Continuation<*>?,
    switchId: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val serverId = VpnState.mutex.withLock {
            if (VpnState.state.value != VpnState.STOP) return
            VpnState.state.value = VpnState.PENDING
            VpnState.armQuickStartTimeout().also { VpnState.currentServerId = it }
        }
        plugin.channel.invokeMethod("start", serverId)
    }
}
