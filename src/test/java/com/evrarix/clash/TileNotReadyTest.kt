/*
 * Checks that a tile click only shows a toast when the remote service never becomes ready: the VPN
 * state stays STOP and no activity is started, even though VPN options are saved.
 */
package com.evrarix.clash

import android.content.ComponentName
import app.tile.VpnState
import app.vpn.AppRuntime
import com.evrarix.clash.service.RemoteService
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
import util.loadSettings

@RunWith(RobolectricTestRunner::class)
class TileNotReadyTest {

    @Test
    fun clickWhenRemoteServiceIsNotReadyOnlyToasts() {
        AndroidHost.reset()
        // RemoteService can't be bound, so readiness times out.
        shadowOf(AppRuntime.application).declareComponentUnbindable(ComponentName(AppRuntime.application!!, RemoteService::class.java))
        // Saved options rule out the open-the-app path that a click takes when no options exist.
        loadSettings(AppRuntime.application!!).vpnOptions = VpnOptions(false)
        val tileService = Robolectric.buildService(TileService::class.java).create().get()
        tileService.onClick()
        // The toast comes only after the readiness wait ends, so the test pumps until one exists.
        AndroidHost.pumpUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("暂时无法确认连接状态，请打开星桥查看", ShadowToast.getTextOfLatestToast())
        assertEquals(VpnState.STOP, VpnState.state.value)
        assertNull(shadowOf(AppRuntime.application).nextStartedActivity)
    }
}
