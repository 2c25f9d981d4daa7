/*
 * Answers the Dart side's service channel. start saves the requested mode to settings and then
 * starts the VPN, and stop stops it; each replies with the answer it gets, and other methods
 * answer notImplemented. Every call runs in its own coroutine on the plugin's main scope.
 */
package plugin

import app.tile.startVpn
import app.tile.stopVpnTask
import app.vpn.AppRuntime
import com.evrarix.clash.service.models.VpnOptions
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import util.loadSettings

/** Starts and stops the VPN for the Dart side, on channel "com.evrarix.clash/service". */
class ServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, CoroutineScope by MainScope() {

    /**
     * Set when the plugin is attached; reading it before then throws, so other callers must wait
     * for attachment.
     */
    lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "com.evrarix.clash/service")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Cancels calls still in flight, and their replies may then never be sent.
        cancel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> launch {
                // A missing enable argument saves false, that is, CommonService mode.
                loadSettings(AppRuntime.application!!).vpnOptions = VpnOptions(call.argument<Boolean>("enable") == true)
                // The answer may come from a background thread; the reply goes out on the main one.
                startVpn(call.argument<Number>("serverId")?.toLong()) { this@ServicePlugin.launch { result.success(it) } }
            }

            "stop" -> launch { stopVpnTask(true) { result.success(it) } }

            else -> result.notImplemented()
        }
    }
}
