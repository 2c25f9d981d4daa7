/*
 * Checks that the lifecycle log keeps the 80 newest events plus a state holding the latest value
 * of each field, and that a missing or unwritable log reads back as an empty JSON object.
 */
package app.vpn

import example.AndroidHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VpnLifecycleLogTest {

    @Before
    fun setUp() = AndroidHost.reset()

    @Test
    fun keepsStateAndLastEightyEvents() {
        // 0..80 is inclusive, so 81 events go in; with 80 kept, e0 drops out and index 0 holds n =
        // 1.
        for (i in 0..80) VpnLifecycleLog.recordEvent("app", "e$i", mapOf("n" to i, "gone" to null))
        val log = JSONObject(VpnLifecycleLog.readLifecycleLog("app"))
        val events = log.getJSONArray("events")
        assertEquals(80, events.length())
        assertEquals(1, events.getJSONObject(0).getInt("n"))
        assertEquals("e80", events.getJSONObject(79).getString("event"))
        val state = log.getJSONObject("state")
        assertEquals(80, state.getInt("n"))
        assertEquals("e80", state.getString("last_event"))
        // A null value stays in the state as an explicit JSON null.
        assertTrue(state.has("gone") && state.isNull("gone"))
    }

    @Test
    fun missingLogReadsEmptyAndWriteFailureIsLogged() {
        assertEquals("{}", VpnLifecycleLog.readLifecycleLog("absent"))

        // A directory at the .new path makes the write fail with an IOException.
        File(AppRuntime.application!!.filesDir, "vpn_lifecycle_bad.json.new").mkdirs()
        VpnLifecycleLog.recordEvent("bad", "e", emptyMap<String, Any>())
        assertEquals("{}", VpnLifecycleLog.readLifecycleLog("bad"))
        assertTrue(ShadowLog.getLogsForTag("VpnApp").any { it.msg == "vpn_lifecycle_write_failed IOException" })
    }
}
