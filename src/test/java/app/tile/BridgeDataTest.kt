/*
 * Tests the VpnServiceBridge calls into the remote service. Long replies must arrive whole, and a
 * failed delivery must become a single error reply. A quick setup on a missing config must still
 * answer. Core messages must arrive whole until the listener is cleared, and the notification must
 * follow new params only while the screen is on. received() runs a call and pumps until the given
 * number of strings has arrived, collecting them in a synchronized list.
 */
package app.tile

import android.app.Notification
import android.content.Intent
import android.os.PowerManager
import app.vpn.AppRuntime
import com.evrarix.clash.core.Core
import com.evrarix.clash.service.CommonService
import com.evrarix.clash.service.models.NotificationParams
import com.evrarix.clash.service.models.VpnOptions
import example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.loadSettings
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BridgeDataTest {

    @Before
    fun setUp() = AndroidHost.reset()

    private fun received(count: Int, call: suspend (MutableList<String>) -> Any): List<String> {
        val got = Collections.synchronizedList(ArrayList<String>())
        AndroidHost.await { call(got) }
        AndroidHost.pumpUntil { got.size >= count }
        return got
    }

    @Test
    fun queryAnswersLongMultiByteTextWholeAndAFailureAsOneErrorReply() {
        // 3000 pieces of a multi-byte character plus a counter make one long text that must still
        // arrive as a single string.
        val text = (0 until 3000).joinToString("") { "가$it" }
        var first = true
        val got = received(2) { got ->
            VpnServiceBridge.queryWithTimeout(text) {
                got.add(it)
                // Only the first delivery throws, so the second string is the error reply, with
                // code -1 and the exception message as data.
                if (first) { first = false; error("no \"x\"") }
            }
        }
        assertEquals(listOf(text, """{"code":-1,"data":"no \"x\""}"""), got)
    }

    @Test
    fun quickSetupTellsOfAnEmptyConfigAndStillAnswers() {
        var empty = false
        val got = received(1) { got ->
            VpnServiceBridge.queryPairWithTimeout("file:///no/such/config", "id1", { empty = true }, { got.add(it) })
        }
        // A config path that does not exist triggers the empty-config handler, and the sender
        // still gets one empty answer.
        assertTrue(empty)
        assertEquals(listOf(""), got)
    }

    @Test
    fun coreMessagesArriveWholeUntilNull() {
        val a = "ä".repeat(400_000)
        val b = "b€".repeat(300_000)
        val got = received(2) { got ->
            VpnServiceBridge.fetchMapWithTimeout { got.add(it) }
            Core.messageListener!!(a)
            Core.messageListener!!(b)
        }
        // Compared as a set, since the two messages may arrive in either order.
        assertEquals(setOf(a, b), got.toSet())
        AndroidHost.await { VpnServiceBridge.fetchMapWithTimeout(null) }
        // Passing null removes the listener.
        assertNull(Core.messageListener)
    }

    @Test
    fun notificationFollowsParamsOnlyWhileTheScreenIsOn() {
        val app = AppRuntime.application!!
        loadSettings(app).vpnOptions = VpnOptions(false)
        AndroidHost.await { VpnState.startVpn() }
        val foreground = shadowOf(CommonService.instance!!)
        fun title() = foreground.lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // Pumps for about 300 ms so that delayed work can run before a check that something did
        // not happen.
        fun settle() = (System.currentTimeMillis() + 300).let { t -> AndroidHost.pumpUntil { System.currentTimeMillis() > t } }
        fun screen(on: Boolean) {
            shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)
            app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
            settle()
        }
        fun notify(title: String) = AndroidHost.await { VpnServiceBridge.updateNotificationWithTimeout(NotificationParams(title)) }

        // With startTime zeroed, awaitReady must still answer true and set it again while the
        // service runs.
        VpnState.startTime = 0
        assertTrue(AndroidHost.await { VpnState.awaitReady() })
        assertTrue(VpnState.startTime > 0)

        notify("A")
        AndroidHost.pumpUntil { title() == "A" }
        // Waits until the screen-off receiver is registered, so that the broadcasts below are
        // heard.
        AndroidHost.pumpUntil { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) } }
        screen(false)
        notify("B")
        settle()
        // With the screen off, title B is held back and A stays shown.
        assertEquals("A", title())
        screen(true)
        // Turning the screen on shows the held title B.
        AndroidHost.pumpUntil { title() == "B" }
        AndroidHost.await { VpnState.stopVpn() }
    }
}
