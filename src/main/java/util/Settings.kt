package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.plugin.getBitmap
import com.evrarix.clash.service.models.VpnOptions
import java.io.File

/** The app's saved settings, kept in its SharedPreferences. */
class Settings(context: Context) {

    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The options of the last start, or null until one is saved. */
    var vpnOptions: VpnOptions?
        get() = if (preferences.contains(KEY_ENABLE)) VpnOptions(preferences.getBoolean(KEY_ENABLE, false)) else null
        set(value) {
            val editor = preferences.edit()
            if (value == null) editor.remove(KEY_ENABLE) else editor.putBoolean(KEY_ENABLE, value.enable)
            editor.apply()
        }

    private companion object {
        const val KEY_ENABLE = "vpn_options_enable"
    }
}

fun loadSettings(context: Context): Settings = Settings(context)

/** Draws the drawable at its own size (at least 1x1) and writes it to [file] as WEBP. */
fun saveDrawable(drawable: Drawable, file: File) {
    val bitmap = drawable.getBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1))
    file.outputStream().use {
        @Suppress("DEPRECATION")
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, it)
    }
}
