package app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.TileService
import android.widget.Toast
import app.vpn.AppRuntime
import kotlin.reflect.KClass

object ToastHelper {

    /** Shows a short toast; it is posted to the main thread, so any thread may call this. */
    fun showToast(context: Context, text: CharSequence?) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    /** Asks the system to refresh the quick-settings tile. */
    fun updateTile(context: Context, active: Boolean) {
        TileService.requestListeningState(
            context,
            ComponentName(context, com.evrarix.clash.TileService::class.java),
        )
    }
}

private const val UTF8_CHUNK_SIZE = 8 * 1024

/**
 * Cuts the UTF-8 bytes of [text] into chunks of at most [UTF8_CHUNK_SIZE] bytes; a chunk never ends
 * inside a character. Empty text gives one empty chunk.
 */
fun splitUtf8String(text: String): List<ByteArray> {
    val bytes = text.toByteArray(Charsets.UTF_8)
    if (bytes.isEmpty()) return listOf(bytes)
    val chunks = ArrayList<ByteArray>()
    var start = 0
    while (start < bytes.size) {
        var end = minOf(start + UTF8_CHUNK_SIZE, bytes.size)
        // Continuation bytes look like 10xxxxxx: step back until the chunk ends on a character.
        while (end < bytes.size && (bytes[end].toInt() and 0xC0) == 0x80) end--
        chunks.add(bytes.copyOfRange(start, end))
        start = end
    }
    return chunks
}

/** An explicit intent for this component class. */
val KClass<*>.intent: Intent
    get() = Intent(AppRuntime.application, this.java)
