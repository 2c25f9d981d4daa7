package app.vpn.control

import android.content.Intent
import app.tile.AppIconLoader
import app.vpn.VpnServiceController
import com.evrarix.clash.service.models.NotificationParams
import com.evrarix.clash.service.models.VpnOptions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.nio.file.Files

/** The remote side's state, shared by its start and stop tasks and its services. */
object StopState {
    val mutex = Mutex()

    @JvmField
    @Volatile
    var options: VpnOptions? = null

    @JvmField
    @Volatile
    var startTime = 0L

    @Volatile
    var stopAttempts = 0L

    val notificationParams = MutableStateFlow<NotificationParams?>(null)

    @Volatile
    var controller: VpnServiceController? = null

    @Volatile
    var currentIntent: Intent? = null
}

typealias VpnRuntimeState = StopState

/**
 * Waits for the controller's first binding result and answers what the bind callback says for
 * its binder; the callback runs once per binder.
 */
@Suppress("UNCHECKED_CAST")
suspend fun VpnServiceController.awaitBindResult(): Any? =
    AppIconLoader(this, null, bindCallback as (Any?) -> Any?, bindAnswers).invoke(this)

/** Counts this process's open file descriptors that point at a tun device. */
fun remainingTunDescriptors(): Int = File("/proc/self/fd").listFiles().orEmpty().count { fd ->
    runCatching { Files.readSymbolicLink(fd.toPath()).toString() == "/dev/net/tun" }.getOrDefault(false)
}
