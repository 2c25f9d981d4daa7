package com.evrarix.clash

import android.os.Looper
import app.tile.VpnState
import app.vpn.AppRuntime
import com.evrarix.clash.service.models.VpnOptions
import example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import util.ctx

/** Runs in a JVM of its own (surefire forks one a test class), before RemoteService was ever bound. */
@RunWith(RobolectricTestRunner::class)
class TileNotReadyTest {

    @Test
    fun clickWhenRemoteServiceIsNotReadyOnlyToasts() {
        AndroidHost.reset()
        ctx(AppRuntime.application!!).vpnOptions = VpnOptions(false)
        val tileService = Robolectric.buildService(TileService::class.java).create().get()
        tileService.onClick()
        // The main thread stays busy, so RemoteService can't be bound before readiness times out.
        Thread.sleep(7_000)
        AndroidHost.pumpUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("暂时无法确认连接状态，请打开星桥查看", ShadowToast.getTextOfLatestToast())
        assertEquals(VpnState.STOP, VpnState.state.value)
        assertNull(shadowOf(AppRuntime.application).nextStartedActivity)
    }
}
