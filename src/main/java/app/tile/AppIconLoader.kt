/*
 * Runs one of three suspend tasks chosen by switchId, with first and second holding that task's
 * inputs. Task 0 caches an installed app's icon as a webp file under the cache directory and
 * returns its path. Task 1 waits for the client's first state result and transforms it off the
 * main thread. Any other id binds a service for a producer scope and holds the binding until the
 * producer closes.
 */
package app.tile

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.vpn.AppRuntime
import app.vpn.BinderConnection
import app.vpn.ConnectionCloser
import app.vpn.ServiceClient
import jobs.BackgroundJob
import jobs.ResultFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import util.saveDrawable
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation

class AppIconLoader(
    private val first: Any?,
    private val second: Any?,
    label: Continuation<*>?,
    private val switchId: Int
) : suspend (CoroutineScope) -> Any? {
    private var client: ServiceClient? = null

    /**
     * Builds the task-1 variant, with transform as first and cache as second; client must be
     * stored because branch 1 dereferences it with !!, so that branch fails under the primary
     * constructor.
     */
    constructor(
        client: ServiceClient,
        label: Continuation<*>?,
        transform: (Any?) -> Any?,
        cache: HashMap<*, *>
    ) : this(transform, cache, label, 1) {
        this.client = client
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (switchId) {
            0 -> {
                val packageManager = first as PackageManager
                val packageName = second as String
                val context: Context = AppRuntime.application!!
                val iconDir = File(context.cacheDir, "icons")
                iconDir.mkdirs()
                try {
                    val lastUpdateTime = packageManager.getPackageInfo(packageName, 0).lastUpdateTime
                    // The name ties the file to the installed version: package a.b updated at
                    // 12345 gives a.b_12345.webp, so an app update changes the name and misses the
                    // cache.
                    val iconFile = File(iconDir, packageName + "_" + lastUpdateTime + ".webp")
                    // A cached icon is reused for one day
                    if (iconFile.exists() && System.currentTimeMillis() - iconFile.lastModified()
                        <= TimeUnit.DAYS.toMillis(1L)
                    ) {
                        return iconFile.absolutePath
                    }
                    // Before a fresh icon is written, files accepted by IconFileFilter for this
                    // package are deleted, so stale copies do not pile up.
                    val oldIcons = iconDir.listFiles(IconFileFilter(packageName))
                    if (oldIcons != null) {
                        for (oldIcon in oldIcons) {
                            oldIcon.delete()
                        }
                    }
                    val applicationIcon = packageManager.getApplicationIcon(packageName)
                    saveDrawable(applicationIcon, iconFile)
                    return iconFile.absolutePath
                } catch (e: Exception) {
                    // Any failure, such as an unknown package, yields one shared fallback icon
                    // that is written once and then reused for every package.
                    val defaultFile = File(iconDir, "default_icon.webp")
                    if (!defaultFile.exists()) {
                        saveDrawable(packageManager.defaultActivityIcon, defaultFile)
                    }
                    return defaultFile.absolutePath
                }
            }
            1 -> {
                // Suspends until the client's state yields its first value, expected as a Pair of
                // data and message; null data turns the message into an exception.
                val result = ResultFlow(client!!.state, 1).first() as Pair<*, *>
                val data = result.first ?: throw Exception(result.second as String?)
                return withContext(
                    Dispatchers.Default,
                    BackgroundJob(data, null, first as (Any?) -> Any?, second as HashMap<*, *>)
                ) ?: throw Exception(result.second as String?)
            }
            else -> {
                val producer = scope as ProducerScope<*>
                val context = first as Context
                val connection = BinderConnection(producer)
                val bound = withContext(
                    Dispatchers.Main,
                    BackgroundJob(context, second as Intent, connection, null)
                ) as Boolean
                // A failed bind throws rather than suspending in awaitClose; otherwise
                // ConnectionCloser releases the binding once the producer closes, and only then is
                // Unit returned.
                if (!bound) {
                    throw IllegalStateException("bindService() failed, will retry")
                }
                producer.awaitClose(ConnectionCloser(context, connection, producer))
                return Unit
            }
        }
    }
}
