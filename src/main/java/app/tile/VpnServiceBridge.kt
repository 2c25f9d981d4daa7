/*
 * Wraps one lazily created BridgeConnection and gives each service call a time limit. Most
 * wrappers return the Result of runCatching, so timeouts and errors come back as failures instead
 * of exceptions. startVpnWithTimeout unwraps its Result, and awaitServiceReady lets its timeout
 * throw. awaitCallback turns a callback-style call into a suspending one.
 */
package app.tile

import app.plugin.PluginCallback
import app.request.MapRequest
import app.vpn.AppRuntime
import app.vpn.VpnServiceController
import com.evrarix.clash.service.models.NotificationParams
import com.evrarix.clash.service.models.VpnOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object VpnServiceBridge {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls share one connection; the
     * !! throws if the application is not yet set.
     */
    private val serviceLazy = lazy { BridgeConnection(AppRuntime.application!!) }

    private fun getService(): BridgeConnection {
        return serviceLazy.value
    }

    internal suspend fun awaitCallback(block: (ServiceCallback) -> Unit): Any =
        suspendCancellableCoroutine { cont ->
            try {
                block(ServiceCallback(cont))
            } catch (error: Exception) {
                AppRuntime.log("awaitIResultInterface $error")
                // A continuation that is no longer active, because it was already resumed or
                // cancelled, is left alone.
                if (cont.isActive) {
                    cont.resumeWith(Result.failure(error))
                }
            }
        }

    /**
     * This wrapper has no runCatching, so a TimeoutCancellationException reaches the caller.
     */
    suspend fun awaitServiceReady() = withTimeout(SERVICE_AWAIT_TIMEOUT_MILLIS) {
        getService().awaitReady()
    }

    suspend fun updateNotificationWithTimeout(parameters: NotificationParams) =
        getService().let { controller ->
            runCatching {
                withTimeout(SHORT_TIMEOUT_MILLIS) {
                    controller.updateNotificationParams(parameters)
                }
            }
        }

    suspend fun stopVpnWithTimeout() = getService().let { controller ->
        controller.prepareStop()
        // prepareStop runs before and outside the timeout, so an exception from it is thrown
        // rather than wrapped, and only stop() is bounded, by the longer limit.
        runCatching {
            withTimeout(STOP_TIMEOUT_MILLIS) {
                controller.stop()
            }
        }
    }

    // Falls back to 0 when the start call fails or times out.
    suspend fun startVpnWithTimeout(options: VpnOptions, configId: Long) = getService().let { controller ->
        runCatching {
            withTimeout(SERVICE_AWAIT_TIMEOUT_MILLIS) {
                controller.start(options, configId)
            }
        }.getOrNull() ?: 0L
    }

    suspend fun setEnabledWithTimeout(enabled: Boolean) = getService().let { controller ->
        runCatching {
            withTimeout(SHORT_TIMEOUT_MILLIS) {
                controller.setEnabled(enabled)
            }
        }
    }

    suspend fun queryWithTimeout(data: String, callback: PluginCallback) = getService().let { controller ->
        runCatching {
            withTimeout(SHORT_TIMEOUT_MILLIS) {
                controller.query(data, ArrayList(), callback)
            }
        }
    }

    suspend fun queryPairWithTimeout(
        url: String,
        uuid: String,
        onEmpty: EmptyConfigRequest,
        onConfig: ConfigRequest,
    ) = getService().let { controller ->
        runCatching {
            withTimeout(SHORT_TIMEOUT_MILLIS) {
                controller.queryPair(url, uuid, ArrayList(), onConfig, onEmpty)
            }
        }
    }

    suspend fun fetchMapWithTimeout(request: MapRequest?) = getService().let { controller ->
        runCatching {
            withTimeout(SHORT_TIMEOUT_MILLIS) {
                controller.fetchMap(request, HashMap())
            }
        }
    }

    /**
     * Limits in milliseconds: 5 seconds for readiness, start and the short calls, and 10 seconds
     * for stop.
     */
    private const val SHORT_TIMEOUT_MILLIS = 5_000L

    private const val SERVICE_AWAIT_TIMEOUT_MILLIS = 5_000L

    private const val STOP_TIMEOUT_MILLIS = 10_000L
}
