/*
 * Robolectric tests of starting and stopping through VpnState, each beginning from
 * AndroidHost.reset(). startThenStop saves the mode into settings before starting, because start
 * refuses to run without saved options. It then checks the state, the start time and which service
 * instance exists. After the stop it checks that awaitReady agrees nothing runs. The other tests
 * cover a stop that is left unconfirmed, the quick-start timeout's generation check, and the cases
 * start refuses.
 */
package app

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import app.tile.VpnState
import app.tile.runQuickStartTimeout
import app.tile.startVpn
import app.util.intent
import app.vpn.AppRuntime
import com.evrarix.clash.service.CommonService
import com.evrarix.clash.service.VpnService
import com.evrarix.clash.service.models.VpnOptions
import example.AndroidHost
import example.ShadowTunBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import util.loadSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnStartStopTest {

    @Before
    fun setUp() = AndroidHost.reset()

    private fun startThenStop(enable: Boolean) {
        loadSettings(AppRuntime.application!!).vpnOptions = VpnOptions(enable)
        AndroidHost.await { VpnState.startVpn() }
        assertEquals(VpnState.START, VpnState.state.value)
        assertTrue(VpnState.startTime > 0)
        // A mode of true must create VpnService, and false must create CommonService.
        if (enable) assertNotNull(VpnService.instance) else assertNotNull(CommonService.instance)

        AndroidHost.await { VpnState.stopVpn() }
        assertEquals(VpnState.STOP, VpnState.state.value)
        assertNull(VpnService.instance)
        assertNull(CommonService.instance)
        // The remote side agrees that nothing runs.
        assertTrue(AndroidHost.await { VpnState.awaitReady() })
        assertEquals(VpnState.STOP, VpnState.state.value)
    }

    @Test
    fun startsAndStopsInVpnMode() = startThenStop(true)

    @Test
    fun startsAndStopsInCommonMode() = startThenStop(false)

    @Test
    fun stopThatTheServicesDoNotConfirmLeavesUnknown() {
        loadSettings(AppRuntime.application!!).vpnOptions = VpnOptions(false)
        AndroidHost.await { VpnState.startVpn() }
        // Another client keeps CommonService bound, so it is not destroyed by the stop.
        val other = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) = Unit
            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }
        AppRuntime.application!!.bindService(CommonService::class.intent, other, Context.BIND_AUTO_CREATE)

        AndroidHost.await { VpnState.stopVpn() }
        // The bound client keeps the stop from being confirmed, so the state ends UNKNOWN rather
        // than STOP, and a toast shows exactly the message below.
        assertEquals(VpnState.UNKNOWN, VpnState.state.value)
        assertEquals(
            "\u672a\u80fd\u786e\u8ba4\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u8bd5",
            ShadowToast.getTextOfLatestToast(),
        )

        AppRuntime.application!!.unbindService(other)
        // Unbinding lets the service go, and waiting until its instance clears keeps it out of the
        // next test.
        AndroidHost.pumpUntil { CommonService.instance == null }
    }

    @Test
    fun quickStartTimeoutActsOnlyForItsOwnGeneration() {
        // PENDING under generation 7 is set directly, as a quick start would leave it.
        VpnState.state.value = VpnState.PENDING
        VpnState.generation = 7
        // Generation 6 is stale, so its timeout must leave the state as it is.
        AndroidHost.await { runQuickStartTimeout(6) }
        assertEquals(VpnState.PENDING, VpnState.state.value)
        // A readiness check leaves the state to the start or stop in progress.
        AndroidHost.await { VpnState.awaitReady() }
        assertEquals(VpnState.PENDING, VpnState.state.value)
        // Generation 7 matches, so its timeout returns the state to STOP.
        AndroidHost.await { runQuickStartTimeout(7) }
        assertEquals(VpnState.STOP, VpnState.state.value)
    }

    @Test
    fun startRefusesAStaleServerIdAndMissingOptions() {
        val settings = loadSettings(AppRuntime.application!!)
        settings.vpnOptions = VpnOptions(false)
        // The given id 2 is not the current id 3, so start answers false.
        VpnState.currentServerId = 3
        assertEquals(false, AndroidHost.await { startResult(2) })
        // With no id, no current id and no saved options, start also answers false and the state
        // stays STOP.
        VpnState.currentServerId = null
        settings.vpnOptions = null
        assertEquals(false, AndroidHost.await { startResult(null) })
        assertEquals(VpnState.STOP, VpnState.state.value)
    }

    /**
     * Gives the answer that start passed to its callback, or null if the callback has not run by
     * the time startVpn returns.
     */
    private suspend fun kotlinx.coroutines.CoroutineScope.startResult(serverId: Long?): Boolean? {
        var answer: Boolean? = null
        startVpn(serverId) { answer = it }
        return answer
    }
}
