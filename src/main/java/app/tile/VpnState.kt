package app.tile

import app.plugin.AppManagerPlugin
import app.vpn.AppRuntime
import com.evrarix.clash.service.models.VpnOptions
import io.flutter.embedding.engine.FlutterEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import plugin.ServicePlugin
import util.loadSettings

/**
 * The app side's view of the VPN. The companion holds the state that the tile, the plugins and
 * the UI share.
 */
enum class VpnState {
    STOP, PENDING, START, UNKNOWN;

    companion object {
        val mutex = Mutex()

        val state = MutableStateFlow(STOP)

        /** The saved settings. */
        var settings = loadSettings(AppRuntime.application!!)

        /** The running UI's engine, or one made for a start without it. */
        @JvmField
        @Volatile
        var engine: FlutterEngine? = null

        @Volatile
        var currentServerId: Long? = null

        @Volatile
        var startTime = 0L

        /** Bumped by each quick start and each stop; a timeout acts only for its own value. */
        @Volatile
        var generation = 0L

        @Volatile
        var savedTimeout = 0L

        val runTime: Long
            get() = if (state.value == START) System.currentTimeMillis() - startTime else 0L

        /** Starts the service with [options] and answers whether it runs; the caller holds the mutex. */
        suspend fun connect(options: VpnOptions, onResult: (Boolean) -> Unit) {
            val time = VpnServiceBridge.startVpnWithTimeout(options, currentServerId ?: 0)
            startTime = time
            state.value = if (time > 0) START else STOP
            onResult(time > 0)
        }

        /** Connects with the saved options; the caller holds the mutex. */
        suspend fun awaitVpnStart() {
            state.value = PENDING
            connect(settings.vpnOptions!!) {}
        }

        /** Arms the quick-start timeout for a new generation; the caller holds the mutex. */
        internal fun armQuickStartTimeout(): Long {
            val revision = ++generation
            savedTimeout = QUICK_START_TIMEOUT_MILLIS
            AppRuntime.launch {
                delay(QUICK_START_TIMEOUT_MILLIS)
                runQuickStartTimeout(revision)
            }
            return revision
        }

        suspend fun startVpn() {
            mutex.withLock { armQuickStartTimeout() }
            AppRuntime.startVpn(null) {}
        }

        suspend fun stopVpn() = stopVpnTask(true) {}

        suspend fun toggleVpn() = if (state.value == START) stopVpn() else startVpn()

        /** Makes sure an engine exists, with the project's plugins when no activity gave one. */
        suspend fun prepareEngine(): Boolean = withContext(Dispatchers.Main) {
            if (engine == null) {
                engine = FlutterEngine(AppRuntime.application!!).apply {
                    plugins.add(AppManagerPlugin())
                    plugins.add(ServicePlugin())
                }
            }
            engine != null
        }

        /** Asks the remote service whether it runs and brings the state in line; false when it can't. */
        suspend fun awaitReady(): Boolean = runCatching {
            val remote = VpnServiceBridge.awaitServiceReady()
            val time = coroutineScope { pollVpnStatus(remote) } as Long
            // A start or stop in progress owns the state until it ends.
            if (state.value != PENDING) {
                startTime = time
                state.value = if (time > 0) START else STOP
            }
        }.isSuccess
    }
}

typealias VpnStatus = VpnState

typealias QuickStartState = VpnState.Companion

typealias VpnStateHolder = VpnState.Companion

private const val QUICK_START_TIMEOUT_MILLIS = 20_000L
