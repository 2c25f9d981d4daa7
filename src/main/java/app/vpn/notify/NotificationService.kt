/*
 * Shows a service's foreground notification and turns broadcasts into a flow. A
 * NotificationService launches its job on the service's own scope as soon as it is built, and stop
 * cancels that job before removing the notification. show creates the channel before going
 * foreground, and notificationContent builds notifications for that same channel id. broadcastFlow
 * registers its receiver only while the flow is collected.
 */
package app.vpn.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.vpn.AppRuntime
import com.evrarix.clash.R
import com.evrarix.clash.service.models.NotificationParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * show creates this channel and notificationContent posts to it, so the two must agree.
 */
private const val CHANNEL_ID = "service"

/**
 * startForeground needs a nonzero id.
 */
private const val NOTIFICATION_ID = 1

/**
 * The foreground notification of a running service; it follows StopState.notificationParams on
 * the service's scope until [stop].
 */
class NotificationService(val service: Service) {

    /**
     * The cast fails for a service that is not a CoroutineScope. The job starts at construction,
     * before any show.
     */
    private val job = (service as CoroutineScope).launch {
        ServiceNotifyCoroutine(1, this@NotificationService).invoke(null)
    }

    fun show(notification: Notification) {
        // Creating a channel that already exists is allowed, so each show may do it again.
        service.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, service.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
        service.startForeground(NOTIFICATION_ID, notification)
    }

    fun stop() {
        // The job stops following the params before the notification goes away.
        job.cancel()
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }
}

/** The notification that shows [params]. */
fun notificationContent(params: NotificationParams): Notification =
    Notification.Builder(AppRuntime.application!!, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle(params.title)
        .setContentText(params.content)
        .setOngoing(true)
        .build()

/** The broadcasts that match the filter [setup] builds, while collected. */
fun Context.broadcastFlow(setup: IntentFilter.() -> Unit): Flow<Intent> = callbackFlow {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // trySend does not suspend inside onReceive; an intent the channel can't take is
            // dropped.
            trySend(intent)
        }
    }
    val filter = IntentFilter().apply(setup)
    registerReceiver(receiver, filter)
    // awaitClose holds the flow open until the collector stops, then unregisters the receiver.
    awaitClose { unregisterReceiver(receiver) }
}
