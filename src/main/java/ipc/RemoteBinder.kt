/*
 * Carries a client's calls into the service, mostly by launching work on the service's scope so
 * that the binder call returns at once. start, setEnabled and updateNotificationParams write
 * shared StopState fields, which the launched tasks and isRunning read. A later setEnabled or
 * start replaces the options that an earlier one stored. The core calls for actions and quick
 * setup run inside the launched coroutine, and setMessageHandler installs or clears the core's
 * message listener.
 */
package ipc

import android.os.Binder
import app.vpn.control.ChunkedMessageTask
import app.vpn.control.ControlChannel
import app.vpn.control.InvokeActionTask
import app.vpn.control.MessageHandler
import app.vpn.control.QuickSetupTask
import app.vpn.control.RemoteStopCoroutine
import app.vpn.control.Sender
import app.vpn.control.SetupHandler
import app.vpn.control.StopCallback
import app.vpn.control.StopState
import app.vpn.control.VpnToggleTask
import com.evrarix.clash.core.Core
import com.evrarix.clash.service.RemoteService
import com.evrarix.clash.service.models.NotificationParams
import com.evrarix.clash.service.models.VpnOptions
import kotlinx.coroutines.launch

/** RemoteService's binder: each call runs on the service's scope. */
class RemoteBinder(private val service: RemoteService) : Binder(), ControlChannel {

    fun start(options: VpnOptions, configId: Long, callback: StopCallback) {
        StopState.options = options
        // StopState.startTime is read when the coroutine runs, not when start is called.
        service.launch { VpnToggleTask(service, StopState.startTime, callback).run() }
    }

    fun stop(callback: StopCallback) {
        service.launch(block = RemoteStopCoroutine(service, callback))
    }

    fun prepareStop() {
        service.stopRequested = true
    }

    /** Sets the mode of the next start: VpnService when enabled, else CommonService. */
    fun setEnabled(enabled: Boolean) {
        StopState.options = VpnOptions(enabled)
    }

    fun updateNotificationParams(params: NotificationParams) {
        StopState.notificationParams.value = params
    }

    override fun isRunning(callback: StopCallback) {
        // Answers at once on the calling thread, without going through the service's scope.
        callback.onResult(StopState.startTime)
    }

    fun invokeAction(data: String, sender: Sender) {
        service.launch { InvokeActionTask(Core.invokeAction(data), sender).run(this) }
    }

    fun quickSetup(url: String, id: String, handler: SetupHandler, sender: Sender) {
        service.launch { QuickSetupTask(Core.quickSetup(url, id), handler, sender).run(this) }
    }

    /** Hands each core message to [handler] in chunks; null stops the messages. */
    fun setMessageHandler(handler: MessageHandler?) {
        // The listener only launches the chunked delivery and returns, so the core's call does not
        // wait for the message to be handed over.
        Core.messageListener = handler?.let {
            { message: String ->
                service.launch { ChunkedMessageTask(message, it).run(this) }
                // Makes the listener return Unit instead of the Job that launch gives back.
                Unit
            }
        }
    }
}
