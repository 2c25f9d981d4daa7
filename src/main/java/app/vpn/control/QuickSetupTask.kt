/*
 * Sends a string as UTF-8 chunks, waiting for each completion callback before the next chunk.
 * QuickSetupTask sends the name through a Sender and reports failures as a final JSON error.
 * ChunkedMessageTask passes each chunk to a MessageHandler under one random id and ignores
 * failures.
 */
package app.vpn.control

import android.util.Log
import app.util.splitUtf8String
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.resume

class QuickSetupTask(
    private val name: String?,
    private val handler: SetupHandler,
    private val sender: Sender
) {

    suspend fun run(scope: CoroutineScope) {
        try {
            // Both null and empty names trigger onEmptyConfig, but the method does not return here
            // and goes on to the chunk loop.
            if (name.isNullOrEmpty()) {
                handler.onEmptyConfig()
            }
            // For a null name the loop has nothing to send.
            val chunks = if (name != null) splitUtf8String(name) else emptyList<ByteArray>()
            chunks.forEachIndexed { index, chunk ->
                val isFinal = index == chunks.lastIndex
                // 전송 완료 콜백이 올 때까지 대기
                suspendCancellableCoroutine<Unit> { continuation ->
                    sender.send(chunk, isFinal) { continuation.resume(Unit) }
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from being sent to the caller as a code -1 error.
            throw e
        } catch (t: Throwable) {
            Log.e("Tavren", "quickSetup callback error", t)
            // 오류 발생 시 호출자에게 JSON으로 알림
            val message = JSONObject.quote(t.message ?: "null")
            val error = """{"code":-1,"data":$message}""".toByteArray(Charsets.UTF_8)
            sender.send(error, true, null)
        }
    }
}

class ChunkedMessageTask(
    private val message: String?,
    private val handler: MessageHandler
) {

    suspend fun run(scope: CoroutineScope) {
        // 오류는 무시
        runCatching {
            // One id is made per run and passed with every chunk of this message.
            val id = UUID.randomUUID().toString()
            val chunks = if (message != null) splitUtf8String(message) else emptyList<ByteArray>()
            chunks.forEachIndexed { index, chunk ->
                val isFinal = index == chunks.lastIndex
                suspendCancellableCoroutine<Unit> { continuation ->
                    handler.sendChunk(id, chunk, isFinal) { continuation.resume(Unit) }
                }
            }
        }
    }
}
