package app.vpn.control

/** What the app side asks of the remote service without waiting on it. */
interface ControlChannel {
    fun isRunning(callback: StopCallback)
}

/** The remote service's answers: a stop's code, or a value such as the start time. */
interface StopCallback {
    fun onStop(code: Int)

    fun onResult(value: Long)
}

/** Takes one chunk of a reply; onSent, when given, is called once the chunk is taken. */
fun interface Sender {
    fun send(chunk: ByteArray, isFinal: Boolean, onSent: (() -> Unit)?)
}

fun interface SetupHandler {
    fun onEmptyConfig()
}

/** Takes one chunk of the core message with this id. */
fun interface MessageHandler {
    fun sendChunk(id: String, chunk: ByteArray, isFinal: Boolean, onSent: () -> Unit)
}
