/*
 * Sends an optional string to a Sender as UTF-8 byte chunks. It sends one chunk at a time, and
 * only the last chunk is flagged final. Any failure other than cancellation is logged and then
 * sent as one final JSON error with code -1.
 */
package app.vpn.control

import android.util.Log
import app.util.splitUtf8String
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

class InvokeActionTask(private val input: String?, private val sender: Sender) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // A null input gives an empty list, so nothing is sent at all, not even a final
            // marker.
            val chunks = if (input != null) splitUtf8String(input) else emptyList<ByteArray>()
            chunks.forEachIndexed { index, chunk ->
                val isFinal = index == chunks.lastIndex
                // 전송 완료 콜백이 올 때까지 대기
                suspendCancellableCoroutine<Unit> { continuation ->
                    sender.send(chunk, isFinal) { continuation.resume(Unit) }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as an error payload.
            throw e
        } catch (t: Throwable) {
            Log.e("Tavren", "invokeAction callback error", t)
            // The message is quoted as a JSON string; a null message is sent as the text null.
            val message = JSONObject.quote(t.message ?: "null")
            val error = """{"code":-1,"data":$message}""".toByteArray(Charsets.UTF_8)
            sender.send(error, true, null)
        }
    }
}
