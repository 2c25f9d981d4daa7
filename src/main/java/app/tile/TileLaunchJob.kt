package app.tile

import android.content.Intent
import com.evrarix.clash.MainActivity
import com.evrarix.clash.TileService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Opens MainActivity from the tile and collapses the panel. */
class TileLaunchJob(
    private val tileService: TileService,
    label: Continuation<*>?,
    switchId: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val intent = Intent(tileService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The app targets SDK 33, where the Intent form is still allowed.
        @Suppress("DEPRECATION")
        tileService.startActivityAndCollapse(intent)
    }
}
