package app.tile

import android.content.Context
import android.content.Intent
import app.plugin.PluginCallback
import app.request.MapRequest
import app.vpn.AppRuntime
import app.vpn.VpnServiceController
import app.vpn.control.MessageHandler
import app.vpn.control.Sender
import app.vpn.control.StopCallback
import app.vpn.control.awaitBindResult
import com.evrarix.clash.service.RemoteService
import com.evrarix.clash.service.models.NotificationParams
import com.evrarix.clash.service.models.VpnOptions
import ipc.RemoteBinder
import kotlinx.coroutines.CancellableContinuation
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume

/** The app side of RemoteService: binds it once and forwards each call to its binder. */
class BridgeConnection(context: Context) {

    private val controller = VpnServiceController(
        Intent(context, RemoteService::class.java),
        { binder -> binder as RemoteBinder },
        { message -> AppRuntime.log("remote service unbound: $message") },
    ).also { it.start() }

    suspend fun awaitReady(): RemoteBinder = controller.awaitBindResult() as RemoteBinder

    /** Answers the start time, or 0 when the service did not start. */
    suspend fun start(options: VpnOptions, configId: Long): Long {
        val remote = awaitReady()
        return VpnServiceBridge.awaitCallback { remote.start(options, configId, it) } as Long
    }

    /** Answers 0 when the service confirmed the stop. */
    suspend fun stop(): Long {
        val remote = awaitReady()
        return VpnServiceBridge.awaitCallback { remote.stop(it) } as Long
    }

    suspend fun updateNotificationParams(params: NotificationParams) = awaitReady().updateNotificationParams(params)

    suspend fun prepareStop() = awaitReady().prepareStop()

    suspend fun setEnabled(enabled: Boolean) = awaitReady().setEnabled(enabled)

    suspend fun query(data: String, chunks: MutableList<ByteArray>, callback: PluginCallback) =
        awaitReady().invokeAction(data, gather(chunks, callback::onResult))

    suspend fun queryPair(url: String, id: String, chunks: MutableList<ByteArray>, onConfig: ConfigRequest, onEmpty: EmptyConfigRequest) =
        awaitReady().quickSetup(url, id, onEmpty::onEmptyConfig, gather(chunks, onConfig::onResult))

    /** Gives each core message, put together by id, to [request]; null stops the messages. */
    suspend fun fetchMap(request: MapRequest?, messages: HashMap<String, MutableList<ByteArray>>) =
        awaitReady().setMessageHandler(request?.let {
            MessageHandler { id, chunk, isFinal, onSent ->
                val text = synchronized(messages) {
                    messages.getOrPut(id) { ArrayList() }.add(chunk)
                    if (isFinal) joinUtf8(messages.remove(id)!!) else null
                }
                text?.let(request::onResult)
                onSent()
            }
        })

    /** Gathers the chunks of one reply and gives its whole text to [done]. */
    private fun gather(chunks: MutableList<ByteArray>, done: (String) -> Unit) = Sender { chunk, isFinal, onSent ->
        val text = synchronized(chunks) {
            chunks.add(chunk)
            if (isFinal) joinUtf8(chunks).also { chunks.clear() } else null
        }
        text?.let(done)
        onSent?.invoke()
    }

    private fun joinUtf8(chunks: List<ByteArray>): String {
        val whole = ByteArrayOutputStream()
        chunks.forEach { whole.write(it) }
        return whole.toString(Charsets.UTF_8.name())
    }
}

/** Answers a remote call once, while the caller still waits: a stop's code or a value. */
class ServiceCallback(private val continuation: CancellableContinuation<Any>) : StopCallback {

    override fun onStop(code: Int) = answer(code.toLong())

    override fun onResult(value: Long) = answer(value)

    private fun answer(value: Long) {
        if (continuation.isActive) continuation.resume(value)
    }
}

/** Told that quick setup found an empty config. */
fun interface EmptyConfigRequest {
    fun onEmptyConfig()
}

/** Takes the whole config text of a quick setup. */
fun interface ConfigRequest {
    fun onResult(text: String)
}
