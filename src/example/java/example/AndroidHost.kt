package example

import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import app.plugin.latestTileState
import app.tile.VpnState
import app.vpn.AppRuntime
import app.vpn.control.StopState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService
import util.loadSettings
import java.io.File

/**
 * The Android system's part that Robolectric leaves to the host. Bound services are created and
 * destroyed by Robolectric itself (robolectric.bindRealServices, set in the pom); this plays the
 * main thread while the app's coroutines run, and hands VpnService a tun.
 */
object AndroidHost {

    /** Idles the main looper until [done] holds. */
    fun pumpUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out after $timeoutMillis ms" }
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [block] on AppRuntime while this thread plays the main looper; answers its result. */
    fun <T> await(timeoutMillis: Long = 20_000, block: suspend CoroutineScope.() -> T): T {
        val result = AppRuntime.async(block = block)
        pumpUntil(timeoutMillis) { result.isCompleted }
        return runBlocking { result.await() }
    }

    /**
     * Clears what the process kept from an earlier application (Robolectric makes one a test), and
     * plays a user who has allowed the VPN.
     */
    fun reset() {
        ShadowVpnService.setPrepareResult(null)
        VpnState.state.value = VpnState.STOP
        VpnState.engine = null
        VpnState.settings = loadSettings(AppRuntime.application!!)
        VpnState.currentServerId = null
        VpnState.startTime = 0
        StopState.options = null
        StopState.startTime = 0
        StopState.controller?.stop()
        StopState.controller = null
        StopState.currentIntent = null
        StopState.notificationParams.value = null
        latestTileState = null
    }
}

/** Plays the system's side of VpnService.Builder.establish(): a real descriptor for the tun. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val file = File.createTempFile("tun", null)
        // The open descriptor keeps the file's data; its name is no longer needed.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).also { file.delete() }
    }
}
