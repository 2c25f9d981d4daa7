/*
 * Robolectric tests of TileService driven through the shared VpnState. While listening, the tile
 * follows the state: INACTIVE for STOP, ACTIVE with a running-time subtitle for START, and
 * UNAVAILABLE for UNKNOWN. After onStopListening it stops following. A click starts a stopped VPN
 * and stops a started one, even on a locked device. With no saved options, a click opens
 * MainActivity instead.
 */
package com.evrarix.clash

import android.service.quicksettings.Tile
import app.plugin.AppManagerPlugin
import app.plugin.latestTileState
import app.tile.VpnState
import app.vpn.AppRuntime
import com.evrarix.clash.service.models.VpnOptions
import example.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.loadSettings

@RunWith(RobolectricTestRunner::class)
class TileServiceTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own service; the
     * field is built at construction, before setUp calls reset.
     */
    private val tileService = Robolectric.buildService(TileService::class.java).create().get()

    @Before
    fun setUp() = AndroidHost.reset()

    @Test
    fun listeningShowsTheStateAndFollowsIt() {
        // Starting from UNAVAILABLE shows that onStartListening itself sets the tile, here to
        // INACTIVE, while the plugin's latest tile state reads Paused.
        tileService.qsTile.state = Tile.STATE_UNAVAILABLE
        AppManagerPlugin().startStateCollection()
        tileService.onStartListening()
        AndroidHost.pumpUntil { tileService.qsTile.state == Tile.STATE_INACTIVE && latestTileState?.subtitle == "Paused" }

        loadSettings(AppRuntime.application!!).vpnOptions = VpnOptions(false)
        AndroidHost.await { VpnState.startVpn() }
        // The running subtitle is a time of the form 00:00:05.
        val runTime = Regex("\\d\\d:\\d\\d:\\d\\d")
        AndroidHost.pumpUntil { tileService.qsTile.state == Tile.STATE_ACTIVE && latestTileState?.subtitle?.matches(runTime) == true }
        // The system listens again when the app asks for a refresh, and the tile takes the new subtitle.
        tileService.onStartListening()
        AndroidHost.pumpUntil { tileService.qsTile.subtitle?.matches(runTime) == true }

        AndroidHost.await { VpnState.stopVpn() }
        AndroidHost.pumpUntil { tileService.qsTile.state == Tile.STATE_INACTIVE }
        // UNKNOWN shows as UNAVAILABLE; after onStopListening, setting STOP and waiting 300 ms
        // must leave the tile as it was.
        VpnState.state.value = VpnState.UNKNOWN
        AndroidHost.pumpUntil { tileService.qsTile.state == Tile.STATE_UNAVAILABLE }
        tileService.onStopListening()
        VpnState.state.value = VpnState.STOP
        Thread.sleep(300)
        assertEquals(Tile.STATE_UNAVAILABLE, tileService.qsTile.state)
    }

    @Test
    fun clickStartsWhenStoppedAndStopsWhenStarted() {
        loadSettings(AppRuntime.application!!).vpnOptions = VpnOptions(false)
        // A locked device runs the click once the user unlocks.
        shadowOf(tileService).setLocked(true)
        tileService.onClick()
        AndroidHost.pumpUntil { VpnState.state.value == VpnState.START }

        tileService.onClick()
        AndroidHost.pumpUntil { VpnState.state.value == VpnState.STOP }
    }

    @Test
    fun clickWithoutOptionsOrEngineOpensTheApp() {
        tileService.onClick()
        AndroidHost.pumpUntil { shadowOf(AppRuntime.application).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(AppRuntime.application).nextStartedActivity.component?.className)
        assertEquals(VpnState.STOP, VpnState.state.value)
        assertNull(loadSettings(AppRuntime.application!!).vpnOptions)
    }
}
