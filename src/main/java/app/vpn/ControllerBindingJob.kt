package app.vpn

import android.os.IBinder
import app.tile.AppIconLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.retryWhen

/**
 * The controller's binding job: binds its intent, binds again while binding fails, and puts each
 * binding result (a binder, or null with a message) into its state.
 */
class ControllerBindingJob(
    private val controller: VpnServiceController,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val context = AppRuntime.application!!
        callbackFlow<Pair<IBinder?, String>> { AppIconLoader(context, controller.intent, null, 2).invoke(this) }
            .retryWhen { cause, _ ->
                AppRuntime.log("bind ${controller.intent.component?.className} failed: ${cause.message}")
                // Only a failed bindService is tried again.
                (cause is IllegalStateException).also { if (it) delay(RETRY_DELAY_MILLIS) }
            }
            .collect { result ->
                controller.mutableState.value = result
                if (result.first == null) controller.unbindCallback.invoke(result.second)
            }
        return Unit
    }
}

private const val RETRY_DELAY_MILLIS = 1_000L
