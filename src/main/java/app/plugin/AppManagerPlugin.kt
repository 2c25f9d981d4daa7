/*
 * Bridges a Flutter method channel to Android services. It answers Dart calls for the
 * installed-app list, a fixed list of package prefixes, per-app icons as bytes and a diagnostic
 * map, and it handles toasts, recents, shortcuts and battery settings. It also drives quick-tile
 * state from VPN state flows. Calls arrive on onMethodCall; slow ones are launched on an IO
 * coroutine scope created in onAttachedToEngine and reply on the main dispatcher. Calls that need
 * an activity read a weak reference that the activity lifecycle callbacks set and clear. An
 * activity result with request code 1001 starts tile state collection, which first runs any
 * pending toggle.
 */
package app.plugin

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutManagerCompat
import app.tile.ServiceState
import app.tile.TileStateInfo
import app.tile.TileStateListener
import app.tile.VpnState
import app.tile.formatRunTime
import app.util.ToastHelper
import app.vpn.AppRuntime
import app.vpn.VpnLifecycleLog
import com.evrarix.clash.R
import com.evrarix.clash.models.Package
import com.evrarix.clash.service.VpnService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用管理插件 - 已安装应用包列表/图标、快捷方式、电池设置、磁贴同步、诊断。
 */
class AppManagerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Assigned in onAttachedToEngine, and lateinit, so any use before the engine attaches throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * IO-dispatched scope created on engine attach and cancelled on detach; cancelling it stops
     * any package or icon load still running.
     */
    private lateinit var scope: CoroutineScope
    /**
     * Weak so the plugin does not hold a finished activity. It is null between detach and
     * reattach, and each user checks get() for null before acting.
     */
    var activityRef: WeakReference<Activity>? = null
    /** The start that waits for the VPN permission or for state collection; run once. */
    var pendingToggle: (suspend () -> Unit)? = null
    /**
     * Filled by collectInstalledPackages the first time it finds the list empty. Once it is
     * non-empty, this same list is returned as is, so later installs or removals are not seen by
     * this plugin instance.
     */
    private val packageCache = mutableListOf<Package>()

    companion object {
        private val excludedPackagePrefixes = listOf(
            "com.google",
            "com.android.chrome",
            "com.android.vending",
            "com.microsoft",
            "com.apple",
            "com.zhiliaoapp.musically",
        )

        // Returned unchanged to the Dart side for getChinaPackageNames; entries are package-name
        // prefixes, some shorter than a full name.
        private val chinaPackagePrefixes = listOf(
            "com.tencent", "com.alibaba", "com.umeng", "com.qihoo",
            "com.ali", "com.alipay", "com.amap", "com.sina", "com.weibo",
            "com.vivo", "com.xiaomi", "com.huawei", "com.taobao",
            "com.secneo", "s.h.e.l.l", "com.stub", "com.kiwisec",
            "com.secshell", "com.wrapper", "cn.securitystack", "com.mogosec",
            "com.secoen", "com.netease", "com.mx", "com.qq.e", "com.baidu",
            "com.bytedance", "com.bugly", "com.miui", "com.oppo",
            "com.coloros", "com.iqoo", "com.meizu", "com.gionee",
            "cn.nubia", "com.oplus", "andes.oplus", "com.unionpay",
            "cn.wps",
        )
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The scope is made before the handler is registered, so a call arriving right after
        // registration can already launch into it.
        scope = CoroutineScope(Dispatchers.IO)

        channel = MethodChannel(
            binding.binaryMessenger,
            "com.evrarix.clash/app"
        ).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unregistering first means no new call can launch into the scope that is cancelled on the
        // next line.
        channel.setMethodCallHandler(null)
        scope.cancel()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
        // Any activity result with request code 1001 starts tile state collection, whatever its
        // result code or data. Returning false leaves the result unconsumed, so other listeners
        // still receive it.
        binding.addActivityResultListener { requestCode, resultCode, data ->
            if (requestCode == 1001) startStateCollection()
            false
        }
        // Permission results are never consumed here.
        binding.addRequestPermissionsResultListener { requestCode, permissions, grantResults ->
            false
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A config change only drops the reference until onReattachedToActivityForConfigChanges
        // sets the new activity.
        activityRef = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    override fun onDetachedFromActivity() {
        // The Dart side gets "exit" only when the activity really goes, sent before the activity
        // reference is dropped.
        channel.invokeMethod("exit", null)
        activityRef = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Package, prefix and icon calls run on the IO scope and reply later; every other branch
        // replies synchronously on the calling thread. Unknown method names get notImplemented.
        when (call.method) {
            "getPackages" -> {
                scope.launch {
                    getPackagesReply(result)
                }
            }

            "getChinaPackageNames" -> {
                scope.launch {
                    getChinaPackageNamesReply(result)
                }
            }

            "getPackageIcon" -> {
                scope.launch {
                    getPackageIconReply(call, result)
                }
            }

            "getDiagnosticSnapshot" -> {
                // Built on the calling thread; failures inside the snapshot's try come back as a
                // reduced map rather than a channel error.
                result.success(buildDiagnosticSnapshot())
            }

            "tip" -> {
                val message = call.argument<String>("message")
                // Throws if the application is not yet set; a null message is passed on to the
                // toast helper unchanged.
                ToastHelper.showToast(AppRuntime.application!!, message)
                result.success(true)
            }

            "moveTaskToBack" -> {
                // Does nothing without a live activity, but still replies true.
                activityRef?.get()?.moveTaskToBack(true)
                result.success(true)
            }

            "updateExcludeFromRecents" -> {
                val value = call.argument<Boolean>("value")
                updateExcludeFromRecents(value)
                result.success(true)
            }

            "initShortcuts" -> {
                // The argument must be a non-null string
                call.arguments as String
                // Both shortcut calls end the same way: every dynamic shortcut of the app is
                // removed.
                resetShortcuts()
                result.success(true)
            }

            "clearShortcuts" -> {
                resetShortcuts()
                result.success(true)
            }

            "openBatterySettings" -> {
                // Replies with whether any of the candidate settings screens could be started.
                result.success(openBatterySettings())
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private fun resetShortcuts() {
        val context = AppRuntime.application!!
        ShortcutManagerCompat.removeAllDynamicShortcuts(context)
    }

    /**
     * Best-effort field diagnostics of device, VPN service, notification, power and network state.
     * No subscription URL, account, proxy name, selected node, packet, or payload is reported.
     */
    private fun buildDiagnosticSnapshot(): Map<String, Any?> {
        // Read before the try, so a missing application throws out of this method instead of
        // producing the error map.
        val context = AppRuntime.application!!
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
            val rawActiveNetwork = connectivityManager?.activeNetwork
            val activeCapabilities = rawActiveNetwork?.let {
                connectivityManager?.getNetworkCapabilities(it)
            }
            // Picks the first network in allNetworks order that is not a VPN and has the internet
            // capability, or null when none qualifies. With Wi-Fi up under this app's VPN, the
            // Wi-Fi network is reported here.
            val physicalCapabilities = connectivityManager?.allNetworks
                ?.firstNotNullOfOrNull { network ->
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    capabilities?.takeUnless { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
                        ?.takeIf { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
                }
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // Before Android 13 there is no runtime notification permission, so the check counts
            // as granted.
            val notificationPermissionGranted =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
            // Whether this app's own VpnService is listed among running services
            val ownedVpnServiceAlive = runCatching {
                // Inside runCatching, so a failing service query yields null rather than the error
                // map; null also when the manager is missing.
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                activityManager?.let { manager ->
                    @Suppress("DEPRECATION")
                    manager.getRunningServices(100).any {
                        // Both package and class name must match, so another app's VPN service, or
                        // another service of this app, does not count.
                        it.service.packageName == context.packageName &&
                            it.service.className == VpnService::class.java.name
                    }
                }
            }.getOrNull()
            // Whether any network visible to this app is a VPN
            val visibleVpnNetwork = connectivityManager?.let { manager ->
                runCatching {
                    // Null rather than false when the query throws, so the Dart side can tell an
                    // unknown result from no VPN.
                    manager.allNetworks?.any {
                        manager.getNetworkCapabilities(it)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                    }
                }.getOrNull()
            }
            // Background restriction exists only from Android 9; older devices report false.
            val backgroundRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val activityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                activityManager?.isBackgroundRestricted ?: false
            } else {
                false
            }
            // These keys are what the Dart side reads. collectionError is empty on success and, on
            // failure, holds the exception's simple class name only, never its message.
            mapOf<String, Any?>(
                "available" to true,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "sdkInt" to Build.VERSION.SDK_INT,
                "vpnPermissionGranted" to
                    (android.net.VpnService.prepare(context) == null),
                "serviceState" to VpnState.state.value.name,
                "serviceRunTime" to VpnState.runTime,
                "ownedVpnServiceAlive" to ownedVpnServiceAlive,
                "visibleVpnNetwork" to visibleVpnNetwork,
                "vpnLifecycleRemote" to
                    VpnLifecycleLog.readLifecycleLog("remote"),
                "vpnLifecycleApp" to
                    VpnLifecycleLog.readLifecycleLog("app"),
                "notificationPermissionGranted" to notificationPermissionGranted,
                "notificationsEnabled" to
                    NotificationManagerCompat.from(context).areNotificationsEnabled(),
                "powerSaveMode" to (powerManager?.isPowerSaveMode ?: false),
                "ignoringBatteryOptimizations" to
                    (powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false),
                "backgroundRestricted" to backgroundRestricted,
                "activeNetworkAvailable" to (rawActiveNetwork != null &&
                    activeCapabilities != null),
                "activeTransports" to transportNames(activeCapabilities),
                "activeHasInternet" to
                    (activeCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true),
                "activeValidated" to
                    (activeCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
                "activeMetered" to (connectivityManager?.isActiveNetworkMetered ?: false),
                "physicalNetworkAvailable" to (physicalCapabilities != null),
                "physicalHasInternet" to
                    (physicalCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true),
                "physicalValidated" to
                    (physicalCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
                "collectionError" to "",
            )
        } catch (e: Exception) {
            // On failure only the device fields and the error name remain, so every other key is
            // absent whenever available is false.
            mapOf<String, Any?>(
                "available" to false,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "sdkInt" to Build.VERSION.SDK_INT,
                "collectionError" to e.javaClass.simpleName,
            )
        }
    }

    /**
     * Lists transports in a fixed order: wifi, cellular, ethernet, vpn, bluetooth. Capabilities
     * with both Wi-Fi and VPN transports give [wifi, vpn]. Other transport types are left out, and
     * null capabilities give an empty list.
     */
    private fun transportNames(capabilities: NetworkCapabilities?): List<String> {
        if (capabilities == null) return emptyList()
        val names = buildList {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("wifi")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                add("cellular")
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                add("ethernet")
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                add("bluetooth")
            }
        }
        return names
    }

    /**
     * Loads off the main thread, then switches to Main because a Flutter channel result must be
     * answered on the main thread.
     */
    private suspend fun getPackagesReply(result: Result) {
        val packages = loadPackages()
        withContext(Dispatchers.Main) { result.success(packages) }
    }

    private suspend fun getChinaPackageNamesReply(result: Result) {
        val names = loadChinaPackageNames()
        withContext(Dispatchers.Main) { result.success(names) }
    }

    private suspend fun getPackageIconReply(call: MethodCall, result: Result) {
        val packageName = call.argument<String>("packageName")
        // A missing or blank name replies null instead of an error.
        if (packageName.isNullOrBlank()) {
            withContext(Dispatchers.Main) { result.success(null) }
            return
        }
        
        // 跳过无效的包名
        if (packageName == "unknown" || packageName.contains("unknown")) {
            withContext(Dispatchers.Main) { result.success(null) }
            return
        }
        // 在 IO 线程加载图标图片
        val imageBytes = loadPackageIcon(packageName)
        withContext(Dispatchers.Main) {
            // result 在主线程回复
            result.success(imageBytes)
        }
    }

    /**
     * Runs on IO whatever dispatcher the caller is on.
     */
    private suspend fun loadPackages(): List<Package> = withContext(Dispatchers.IO) {
        collectInstalledPackages()
    }

    private suspend fun loadChinaPackageNames(): List<String> = withContext(Dispatchers.IO) {
        chinaPackageNamesList()
    }

    /**
     * Finds the app task whose id equals the current activity's task id and sets its
     * exclude-from-recents flag, with null handled as false. Without a live activity or a matching
     * task, nothing changes.
     */
    private fun updateExcludeFromRecents(value: Boolean?) {
        val context = AppRuntime.application!!
        val manager = context.getSystemService(ActivityManager::class.java)
        val appTask = manager?.appTasks?.firstOrNull { task ->
            val activity = activityRef?.get() ?: return@firstOrNull false
            val taskInfo = task.taskInfo
            // From Android 10 the id is read from taskId; older versions use the deprecated id
            // field.
            val baseActivity = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                taskInfo.taskId == activity.taskId
            } else {
                @Suppress("DEPRECATION")
                taskInfo.id == activity.taskId
            }
            baseActivity
        }
        when (value) {
            true -> appTask?.setExcludeFromRecents(true)
            false -> appTask?.setExcludeFromRecents(false)
            null -> appTask?.setExcludeFromRecents(false)
        }
    }

    /**
     * Returns null rather than throwing for any failure: blank or unknown name, missing package or
     * application info, icon loading, bitmap creation or compression.
     */
    private suspend fun loadPackageIcon(packageName: String): ByteArray? {
        // 在 IO 线程加载图标图片，包含完整的错误处理（含 Bitmap OOM 防护）
        return withContext(Dispatchers.IO) {
            try {
                if (packageName.isBlank()) {
                    return@withContext null
                }
                // 跳过无效的包名
                if (packageName == "unknown" || packageName.contains("unknown")) {
                    return@withContext null
                }
                // Yields null when the application is not set, unlike the non-null assertions used
                // elsewhere.
                val appContext = AppRuntime.application ?: return@withContext null
                val pm = appContext.packageManager
                val packageInfo = runCatching {
                    pm.getPackageInfo(packageName, 0)
                }.getOrNull() ?: return@withContext null
                val applicationInfo = packageInfo.applicationInfo ?: return@withContext null

                // 尝试获取 Drawable（最可能抛异常的地方）
                val drawable = runCatching {
                    applicationInfo.loadIcon(pm)
                }.getOrNull() ?: return@withContext null

                // 尝试创建 Bitmap（OOM 风险点，使用系统图标尺寸限制）
                val bitmap = runCatching {
                    // Uses the system icon size for both sides when that call gives a value;
                    // otherwise it falls back to the drawable's own size through toBitmap.
                    AppRuntime.application?.getSystemIconSize(AppRuntime.application!!)?.let {
                        drawable.getBitmap(it, it)
                    } ?: runCatching { drawable.toBitmap() }.getOrNull()
                }.getOrNull() ?: return@withContext null

                // 最后压缩为字节数组
                bitmap.getBytes()
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap directly. Any other drawable is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size, with each side at least 1 pixel. Drawables without
     * an intrinsic size report -1, which createBitmap rejects.
     */
    private fun android.graphics.drawable.Drawable.toBitmap(): android.graphics.Bitmap {
        if (this is android.graphics.drawable.BitmapDrawable) {
            return this.bitmap
        }
        val bitmap = android.graphics.Bitmap.createBitmap(
            intrinsicWidth.coerceAtLeast(1),
            intrinsicHeight.coerceAtLeast(1),
            android.graphics.Bitmap.Config.ARGB_8888
        )
        val canvas = android.graphics.Canvas(bitmap)
        // Bounds must cover the canvas, or the drawable draws at whatever bounds it had before,
        // which may be empty.
        setBounds(0, 0, canvas.width, canvas.height)
        draw(canvas)
        return bitmap
    }


    /**
     * Returns false without a live activity that is not finishing. Otherwise it tries screens in
     * order: the direct ignore-optimizations request, but only when the app is not background
     * restricted and not yet ignoring optimizations; then this app's details page; then the
     * general battery-optimization list.
     */
    private fun openBatterySettings(): Boolean {
        val activity = activityRef?.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return false
        }
        val appContext = AppRuntime.application!!
        val packageUri = Uri.parse("package:${appContext.packageName}")
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.isBackgroundRestricted == true
        val candidates = buildList {
            if (!backgroundRestricted &&
                powerManager?.isIgnoringBatteryOptimizations(appContext.packageName) == false
            ) {
                add(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        packageUri,
                    )
                )
            }
            add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
            add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        // any stops at the first true, so at most one screen opens. Only missing-activity and
        // security failures move on to the next candidate; other exceptions reach the caller.
        return candidates.any { intent ->
            try {
                activity.startActivity(intent)
                true
            } catch (_: ActivityNotFoundException) {
                false
            } catch (_: SecurityException) {
                false
            }
        }
    }

    /**
     * Synchronized so two concurrent getPackages calls on the IO pool cannot both fill the cache
     * and duplicate its entries.
     */
    @Synchronized
    private fun collectInstalledPackages(): MutableList<Package> {
        val appContext = AppRuntime.application!!
        // With no package manager the cache is returned as it stands, possibly empty.
        val pm = appContext.packageManager ?: return packageCache
        if (packageCache.isNotEmpty()) {
            return packageCache
        }
        val packages = pm.getInstalledPackages(
            PackageManager.GET_META_DATA or PackageManager.GET_PERMISSIONS
        ) ?: return packageCache

        // This app and the system package "android" are left out of the list.
        val filteredPackages = packages.filter {
            it.packageName != appContext.packageName && it.packageName != "android"
        }

        val diffPackages = filteredPackages.map {
            @Suppress("DEPRECATION")
            val isSystem = (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
            val requestedPermissions = it.requestedPermissions.orEmpty()
            @Suppress("DEPRECATION")
            val hasInternetPermission =
                requestedPermissions.contains(android.Manifest.permission.INTERNET)
            // A package without application info gets the label text "null" and is marked as
            // system.
            Package(
                packageName = it.packageName,
                label = it.applicationInfo?.loadLabel(pm).toString(),
                isSystem = it.applicationInfo?.let { _ -> isSystem } ?: true,
                hasInternetPermission = hasInternetPermission,
                lastUpdateTime = it.lastUpdateTime,
            )
        }
        // Appended only on the call that found the cache empty, so each package appears once.
        packageCache.addAll(diffPackages)
        return packageCache
    }

    private fun chinaPackageNamesList(): List<String> {
        return chinaPackagePrefixes
    }

    /**
     * Runs in AppRuntime's scope, not the plugin scope. A stored pending toggle is cleared before
     * it runs, so later calls find nothing to run. Then, if a state listener exists, its four
     * flows are combined into one TileStateInfo per change and sent to the tile.
     */
    fun startStateCollection() {
        AppRuntime.launch {
            pendingToggle?.let { toggle ->
                pendingToggle = null
                toggle()
            }
            // The listener comes from the lazy holder, so AppRuntime.stateListener is read on the
            // first collection only.
            stateListenerHolder.value.listener?.let { listener ->
                combine(
                    listener.state.sharedState,
                    listener.runTime,
                    listener.tunDevice,
                    listener.dnsSecured
                ) { state, runTime, tunDevice, dnsSecured ->
                    TileStateInfo(
                        isActive = state == ServiceState.CONNECTED,
                        isLoading = state != ServiceState.CONNECTED && state != ServiceState.DISCONNECTED,
                        subtitle = when (state) {
                            ServiceState.CONNECTED -> {
                                // A run time above zero shows formatRunTime's text instead of the
                                // connected label. Zero or below falls back to the localized
                                // connected string, then to English.
                                val time = runTime.takeIf { it > 0 }?.let { formatRunTime(it) }
                                time
                                    ?: AppRuntime.i18n?.getAppString(R.string.connected)
                                    ?: "Connected"
                            }

                            ServiceState.DISCONNECTED -> AppRuntime.i18n?.getAppString(R.string.paused)
                                ?: "Paused"

                            ServiceState.CONNECTING -> AppRuntime.i18n?.getAppString(R.string.starting)
                                ?: "Starting..."

                            ServiceState.STOPPING -> AppRuntime.i18n?.getAppString(R.string.stopping)
                                ?: "Stopping..."

                            ServiceState.ERROR -> AppRuntime.i18n?.getAppString(R.string.failed) ?: "Failed"
                        },
                        timestamp = System.currentTimeMillis()
                    )
                }.stateIn(
                    scope = this,
                    started = SharingStarted.WhileSubscribed(5000),
                    initialValue = TileStateInfo(
                        isActive = false,
                        isLoading = false,
                        subtitle = AppRuntime.i18n?.getAppString(R.string.paused) ?: "Paused",
                        timestamp = System.currentTimeMillis()
                    )
                ).onEach {
                    // Each emission, starting with the paused initial value from stateIn, is first
                    // logged by its state and then sent to the tile.
                    val logMsg = when {
                        it.isLoading -> {
                            "tile UI - Loading, subtitle: ${it.subtitle}"
                        }

                        !it.isActive -> {
                            "tile UI - Stopped, subtitle: ${it.subtitle}"
                        }

                        else -> {
                            "tile UI - Activated, subtitle: ${it.subtitle}"
                        }
                    }
                    VpnLifecycleLog.append(logMsg)
                    // The language is null when i18n is not ready; it is passed on unchanged.
                    val lang = AppRuntime.i18n?.localization?.sharedState?.value
                    AppRuntime.application?.setTileState(it, lang)
                }.launchIn(this)
            }
        }
    }

    /**
     * Lazy, so the listener captured here stays the same for the life of this plugin instance.
     */
    private val stateListenerHolder = lazy {
        object {
            val listener: TileStateListener? = AppRuntime.stateListener
        }
    }
}
