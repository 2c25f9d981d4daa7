package app.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import app.tile.TileStateInfo
import app.util.ToastHelper
import java.io.ByteArrayOutputStream

/** The tile state that startStateCollection set last, or null before it. */
@Volatile
var latestTileState: TileStateInfo? = null

/** Keeps [info] for the tile, then asks for the tile to be refreshed. */
fun Context.setTileState(info: TileStateInfo, lang: String?) {
    latestTileState = info
    ToastHelper.updateTile(this, info.isActive)
}

/** The launcher icon size of [context]'s display, in pixels. */
fun Context.getSystemIconSize(context: Context): Int =
    context.resources.getDimensionPixelSize(android.R.dimen.app_icon_size)

/** Draws the drawable into a new width x height bitmap. */
fun Drawable.getBitmap(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))
    return bitmap
}

/** The bitmap as PNG bytes. */
fun Bitmap.getBytes(): ByteArray =
    ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
