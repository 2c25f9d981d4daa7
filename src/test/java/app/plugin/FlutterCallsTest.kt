/*
 * Robolectric tests of the Flutter method channels against a real MainActivity engine. call()
 * sends one message and pumps until its reply is done. The app channel test uses it to check the
 * replies for packages, icons, diagnostics, toasts, shortcuts and settings screens. The service
 * channel tests cover a quick start that goes out to a Dart handler and back, a VPN start held by
 * the permission dialog, and how recreating and destroying the activity clear the message listener
 * and the engine. MeetingPackageManager makes two package queries overlap, and KEYS lists the
 * exact diagnostic keys expected.
 */
package app.plugin

import android.content.Intent
import android.content.pm.*
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import app.request.MapRequest
import app.tile.*
import app.vpn.AppRuntime
import app.vpn.VpnLifecycleLog
import com.evrarix.clash.MainActivity
import com.evrarix.clash.core.Core
import com.evrarix.clash.models.Package
import com.evrarix.clash.service.CommonService
import com.evrarix.clash.service.VpnService
import com.evrarix.clash.service.models.VpnOptions
import example.AndroidHost
import example.ShadowTunBuilder
import io.flutter.embedding.engine.dart.DartMessenger
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.*
import util.loadSettings
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

private const val APP = "com.evrarix.clash/app"
private const val SERVICE = "com.evrarix.clash/service"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class FlutterCallsTest {

    /**
     * Built lazily and forced in setUp after AndroidHost.reset(), so each test gets an activity
     * created on a fresh host.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val app get() = AppRuntime.application!!

    @Before
    fun setUp() { AndroidHost.reset(); controller }

    /**
     * Sends one call on the given channel, pumps until its reply is done, and returns the reply to
     * inspect.
     */
    private fun call(method: String, args: Any? = null, channel: String = APP) =
        activity.flutterEngine.dartExecutor.send(channel, method, args).also { AndroidHost.pumpUntil { it.isDone } }

    /**
     * Each package gets the label "L" plus its name and a last update time of 7, and the expected
     * Package values repeat both.
     */
    private fun install(name: String, flags: Int = 0, perms: Array<String>? = null) =
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = name; it.lastUpdateTime = 7; it.requestedPermissions = perms
            it.applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; nonLocalizedLabel = "L$name" }
        })

    @Test
    @Config(shadows = [MeetingPackageManager::class])
    fun appChannelAnswersTheDartSide() {
        // com.a is a system app that requests INTERNET, so its expected Package has both flags
        // true, while com.b's has both false.
        install("com.a", ApplicationInfo.FLAG_SYSTEM, arrayOf(android.Manifest.permission.INTERNET))
        install("com.b")
        val listed = listOf(Package("com.a", "Lcom.a", true, true, 7), Package("com.b", "Lcom.b", false, false, 7))
        // Two counts make each query wait, for up to 500 ms, until the other has also entered the
        // package manager.
        meeting = CountDownLatch(2)
        val both = List(2) { activity.flutterEngine.dartExecutor.send(APP, "getPackages", null) } // at once, nothing cached yet
        AndroidHost.pumpUntil { both.all { it.isDone } }
        // Both overlapping callers must get the same full list.
        assertEquals(listOf(listed, listed), both.map { it.result })
        install("com.unknown.c")
        // com.unknown.c is installed now but must not appear in the list.
        assertEquals(listed, call("getPackages").result)
        assertTrue("com.tencent" in call("getChinaPackageNames").result as List<*>)

        for (p in listOf("com.a", "com.unknown.c")) shadowOf(app.packageManager).setUnbadgedApplicationIcon(p, ColorDrawable(Color.RED))
        val png = call("getPackageIcon", mapOf("packageName" to "com.a")).result as ByteArray
        // The icon comes back as encoded image bytes, and a decoded pixel must match the red
        // drawable set above.
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(png, 0, png.size).getPixel(1, 1))
        // An empty name, the com.unknown.c package that has an icon, and an uninstalled package
        // must each answer neither an error code nor a result.
        for (p in listOf("", "com.unknown.c", "com.missing")) assertNull(call("getPackageIcon", mapOf("packageName" to p)).let { it.errorCode ?: it.result })

        VpnLifecycleLog.recordEvent("app", "probe_a", emptyMap<String, Any>())
        VpnLifecycleLog.recordEvent("remote", "probe_r", emptyMap<String, Any>())
        val snap = call("getDiagnosticSnapshot").result as Map<*, *>
        assertEquals(KEYS.split(" ").toSet(), snap.keys)
        assertEquals(true, snap["available"])
        val appLog = snap["vpnLifecycleApp"] as String
        // One probe goes to each log, and each must show up only in its own snapshot field, so the
        // two logs stay apart.
        assertTrue("probe_a" in appLog && "probe_r" !in appLog && "probe_r" in snap["vpnLifecycleRemote"] as String)
        val real = app
        AppRuntime.application = android.app.Application() // no base context: getSystemService throws
        val failed = try { call("getDiagnosticSnapshot").result as Map<*, *> } finally { AppRuntime.application = real }
        // A snapshot whose collection throws still answers, with available false and the
        // exception's simple class name.
        assertEquals(listOf(false, "NullPointerException"), listOf(failed["available"], failed["collectionError"]))

        call("tip", mapOf("message" to "hi"))
        // The toast is awaited by pumping, because it may appear after the reply.
        AndroidHost.pumpUntil { ShadowToast.getTextOfLatestToast() == "hi" }
        call("moveTaskToBack")
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
        val add = { shortcuts.addDynamicShortcuts(listOf(ShortcutInfo.Builder(app, "s").setShortLabel("s").setIntent(Intent(Intent.ACTION_MAIN)).build())) }
        add()
        // Without an argument initShortcuts answers an error and leaves the existing shortcut in
        // place.
        assertNotNull(call("initShortcuts").errorCode)
        assertEquals(1, shortcuts.dynamicShortcuts.size)
        call("initShortcuts", "[]")
        // With an empty JSON list it leaves no dynamic shortcuts.
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())
        add(); call("clearShortcuts")
        assertTrue(shortcuts.dynamicShortcuts.isEmpty())

        // Only app details resolves: the exemption request fails, the next screen opens.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply { activityInfo = ActivityInfo() })
        assertEquals(true, call("openBatterySettings").result)
        assertEquals(details.action, shadowOf(activity).nextStartedActivity.action)
        activity.finish()
        // Once the activity is finishing, the same call answers false.
        assertEquals(false, call("openBatterySettings").result)
        // A method that no handler knows answers notImplemented.
        assertTrue(call("noSuchMethod").notImplemented)
    }

    @Test
    fun quickStartGoesThroughDartAndStopsOnTheServiceChannel() {
        val dart = activity.flutterEngine.dartExecutor
        var answer: DartMessenger.Reply? = null
        // Stands in for Dart: on the native "start" request it sends "start" back on the same
        // channel with the server id it was given.
        dart.setDartHandler(SERVICE) { call, result ->
            answer = dart.send(SERVICE, "start", mapOf("enable" to false, "serverId" to call.arguments))
            result.success(null)
        }
        // Runs the quick start action with switch id 1, then pumps until the round trip's reply is
        // done.
        AndroidHost.await { ServiceActionJob(null, 1)(this) }
        AndroidHost.pumpUntil { answer?.isDone == true }
        // Exactly one "start" reached Dart, and it carried the current server id.
        assertEquals(listOf("start" to VpnState.currentServerId), dart.invoked(SERVICE).map { it.method to it.arguments })
        // The round trip answers true, saves CommonService mode and reaches START.
        assertEquals(listOf(true, VpnOptions(false), VpnState.START), listOf(answer!!.result, loadSettings(app).vpnOptions, VpnState.state.value))
        assertNotNull(CommonService.instance)
        AndroidHost.pumpUntil { latestTileState?.isActive == true }

        // "stop" on the service channel answers true and leaves no service running.
        assertEquals(true, call("stop", channel = SERVICE).result)
        assertEquals(VpnState.STOP, VpnState.state.value)
        assertNull(CommonService.instance)
    }

    @Test
    fun vpnStartWaitsForThePermissionDialog() {
        // A non-null result from VpnService.prepare means consent is still needed, so the start
        // must show that intent and wait.
        ShadowVpnService.setPrepareResult(Intent("vpn.dialog"))
        val answer = activity.flutterEngine.dartExecutor.send(SERVICE, "start", mapOf("enable" to true))
        AndroidHost.pumpUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val dialog = shadowOf(activity).nextStartedActivityForResult
        // The dialog is started for a result with request code 1001, and the start has not
        // answered yet.
        assertEquals(listOf(1001, "vpn.dialog", false), listOf(dialog.requestCode, dialog.intent.action, answer.isDone))

        ShadowVpnService.setPrepareResult(null) // the user allows the VPN
        // Granting consent and delivering RESULT_OK lets the held start go on to START.
        shadowOf(activity).receiveResult(dialog.intent, android.app.Activity.RESULT_OK, null)
        AndroidHost.pumpUntil { answer.isDone }
        assertEquals(listOf(true, VpnState.START), listOf(answer.result, VpnState.state.value))
        assertNotNull(VpnService.instance)
        AndroidHost.await { VpnState.stopVpn() }
    }

    @Test
    fun destroyStopsServiceMessagesAndClearsTheEngine() {
        // fetchMapWithTimeout installs the core message listener, which the next line checks.
        AndroidHost.await { VpnServiceBridge.fetchMapWithTimeout(MapRequest {}) }
        assertNotNull(Core.messageListener)
        val first = activity.flutterEngine
        controller.recreate() // a configuration change: Dart is not told to exit
        assertTrue(first.dartExecutor.invoked(APP).isEmpty())
        // Destroying the first activity clears the message listener.
        AndroidHost.pumpUntil { Core.messageListener == null }
        val second = activity.flutterEngine
        // VpnState holds the recreated activity's engine.
        assertSame(second, VpnState.engine)
        controller.destroy()
        assertNull(VpnState.engine)
        // A real destroy clears VpnState.engine and sends exactly one "exit" to Dart on the app
        // channel.
        assertEquals(listOf("exit"), second.dartExecutor.invoked(APP).map { it.method })
    }
}

/**
 * A count of zero lets every query pass straight through unless a test sets a new latch.
 */
private var meeting = CountDownLatch(0)

/** Lets two package queries meet inside the package manager, as two calls at once may. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class MeetingPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getInstalledPackages(flags: Int): List<PackageInfo> {
        meeting.countDown()
        // Each caller counts down and then waits up to 500 ms, so two overlapping queries are both
        // inside the call before either returns; a lone call waits out the timeout.
        meeting.await(500, TimeUnit.MILLISECONDS)
        return super.getInstalledPackages(flags)
    }
}

/**
 * The exact key set that getDiagnosticSnapshot must answer, split on single spaces.
 */
private const val KEYS = "available manufacturer model sdkInt vpnPermissionGranted serviceState serviceRunTime " +
    "ownedVpnServiceAlive visibleVpnNetwork vpnLifecycleRemote vpnLifecycleApp notificationPermissionGranted " +
    "notificationsEnabled powerSaveMode ignoringBatteryOptimizations backgroundRestricted activeNetworkAvailable " +
    "activeTransports activeHasInternet activeValidated activeMetered physicalNetworkAvailable physicalHasInternet " +
    "physicalValidated collectionError"
