/*
 * Drives the app end to end under Robolectric, and waits on each step by pumping the main looper
 * through AndroidHost, because replies and state changes arrive only once the app's coroutines and
 * main-thread work have run. Method calls go over the engine's dart executor, and their answers
 * are printed as they come.
 */
package example

import app.tile.VpnState
import com.evrarix.clash.MainActivity
import com.evrarix.clash.TileService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app as the system would, plays the Dart side through the Flutter stand-in, clicks
 * the quick-settings tile and prints what came back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class AppExample {

    @Test
    fun run() {
        // VpnState and StopState live on across tests in one process, so a leftover START would
        // make the later waits pass at once.
        AndroidHost.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = activity.get().flutterEngine.dartExecutor

        // Sends one method call and pumps until its reply is done. It answers the result, or the
        // error code when the result is null, or the marker string when no handler implemented the
        // method.
        fun call(channel: String, method: String, arguments: Any? = null): Any? {
            val reply = dart.send(channel, method, arguments)
            AndroidHost.pumpUntil { reply.isDone }
            return if (reply.notImplemented) "notImplemented" else reply.result ?: reply.errorCode
        }

        val app = "com.evrarix.clash/app"
        println("getPackages -> ${call(app, "getPackages")}")
        // The cast fails if the call answered an error code instead of a list.
        println("getChinaPackageNames -> ${(call(app, "getChinaPackageNames") as List<*>).take(5)} ...")
        println("getPackageIcon(unknown) -> ${call(app, "getPackageIcon", mapOf("packageName" to "unknown"))}")
        val snapshot = call(app, "getDiagnosticSnapshot") as Map<*, *>
        println("getDiagnosticSnapshot -> available=${snapshot["available"]} serviceState=${snapshot["serviceState"]}")
        println("launch -> ${call(app, "launch")}")

        // The reply is not taken as proof that the service runs; the next step pumps until the
        // state itself reads START.
        val started = call("com.evrarix.clash/service", "start", mapOf("enable" to false))
        AndroidHost.pumpUntil { VpnState.state.value == VpnState.START }
        println("service start -> $started, state ${VpnState.state.value}")

        val tile = Robolectric.buildService(TileService::class.java).create().get()
        // The wait below expects this click, made while the state reads START, to bring the state
        // back to STOP.
        tile.onClick()
        AndroidHost.pumpUntil { VpnState.state.value == VpnState.STOP }
        println("tile click -> state ${VpnState.state.value}")

        activity.destroy()
        println("activity destroyed -> engine ${VpnState.engine}")
    }
}
