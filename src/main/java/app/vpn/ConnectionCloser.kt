package app.vpn

import android.content.Context
import android.content.ServiceConnection
import kotlinx.coroutines.channels.ProducerScope

/** Unbinds the connection once the binding flow that made it closes. */
class ConnectionCloser(
    private val context: Context,
    private val connection: ServiceConnection,
    producer: ProducerScope<*>,
) : () -> Unit {

    override fun invoke() {
        runCatching { context.unbindService(connection) }
            .onFailure { AppRuntime.log("unbindService failed: $it") }
    }
}
