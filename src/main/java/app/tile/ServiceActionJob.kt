/*
 * Runs one VPN action picked by switchId, delegating to VpnStateHolder or VpnServiceBridge; ids 0,
 * 2 and 6 all start the VPN, 3 and 7 stop it, and 4 and 8 toggle it.
 */
package app.tile

import com.evrarix.clash.service.CommonService
import com.evrarix.clash.service.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plugin.ServicePlugin
import tasks.PluginTask
import kotlin.coroutines.Continuation

class ServiceActionJob(label: Continuation<*>?, private val switchId: Int) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (switchId) {
            0 -> VpnStateHolder.startVpn()
            1 -> {
                // Only when prepareEngine succeeds is the engine's ServicePlugin looked up and
                // PluginTask 3 launched on the main dispatcher in the plugin's own scope; a
                // missing engine or plugin does nothing.
                if (VpnStateHolder.prepareEngine()) {
                    val engine = VpnStateHolder.engine
                    if (engine != null) {
                        val plugin = engine.plugins.get(ServicePlugin::class.java) as ServicePlugin?
                        if (plugin != null) {
                            plugin.launch(Dispatchers.Main, block = PluginTask(plugin, null, 3))
                        }
                    }
                }
            }
            2 -> VpnStateHolder.startVpn()
            3 -> VpnStateHolder.stopVpn()
            4 -> VpnStateHolder.toggleVpn()
            5 -> VpnServiceBridge.fetchMapWithTimeout(null)
            6 -> VpnStateHolder.startVpn()
            7 -> VpnStateHolder.stopVpn()
            8 -> VpnStateHolder.toggleVpn()
            else -> {
                // Polls until both services are gone
                while (VpnService.instance != null || CommonService.instance != null) {
                    delay(50L)
                }
                // Every id outside 0 to 8 lands here, and only this branch returns true; all the
                // others return Unit.
                return true
            }
        }
        return Unit
    }
}
