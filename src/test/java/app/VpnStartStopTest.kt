package app

import app.tile.VpnState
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
import util.ctx

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class VpnStartStopTest {

    @Before
    fun setUp() = AndroidHost.reset()

    private fun startThenStop(enable: Boolean) {
        ctx(AppRuntime.application!!).vpnOptions = VpnOptions(enable)
        AndroidHost.await { VpnState.startVpn() }
        assertEquals(VpnState.START, VpnState.state.value)
        assertTrue(VpnState.startTime > 0)
        if (enable) assertNotNull(VpnService.instance) else assertNotNull(CommonService.instance)

        AndroidHost.await { VpnState.stopVpn() }
        assertEquals(VpnState.STOP, VpnState.state.value)
        assertNull(VpnService.instance)
        assertNull(CommonService.instance)
    }

    @Test
    fun startsAndStopsInVpnMode() = startThenStop(true)

    @Test
    fun startsAndStopsInCommonMode() = startThenStop(false)
}
