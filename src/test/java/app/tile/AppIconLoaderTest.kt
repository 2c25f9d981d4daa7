/*
 * Tests AppIconLoader's icon cache under cacheDir/icons. Files are named by package and last
 * update time, reused for under a day and rewritten when older. When the update time changes, the
 * old file is replaced, and only that package's old file goes. A missing package gets the default
 * icon file.
 */
package app.tile

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import app.vpn.AppRuntime
import example.AndroidHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppIconLoaderTest {

    @Before
    fun setUp() = AndroidHost.reset()

    private val pm get() = AppRuntime.application!!.packageManager
    private val icons get() = File(AppRuntime.application!!.cacheDir, "icons")

    /**
     * Runs the loader directly and turns the path string it answers into a File.
     */
    private fun icon(pkg: String) = File(runBlocking { AppIconLoader(pm, pkg, null, 0).invoke(this) } as String)

    private fun install(updated: Long) = shadowOf(pm).run {
        installPackage(PackageInfo().apply {
            packageName = "com.example.a"; lastUpdateTime = updated
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.a" }
        })
        setApplicationIcon("com.example.a", ColorDrawable(Color.RED))
    }

    @Test
    fun cachesIconPerUpdateForADay() {
        install(1000)
        val first = icon("com.example.a")
        assertEquals(File(icons, "com.example.a_1000.webp"), first)
        val hourAgo = System.currentTimeMillis() - 3_600_000
        first.setLastModified(hourAgo)
        // A file an hour old is reused untouched, with the same path and the same modified time.
        assertEquals(first, icon("com.example.a"))
        assertEquals(hourAgo, first.lastModified())
        first.setLastModified(hourAgo - 86_400_000)
        icon("com.example.a")
        // Backdated past a day, the file is written again, so its modified time moves forward.
        assertTrue(first.lastModified() > hourAgo)

        // Other packages' icons and the default icon stay through a refresh.
        val others = listOf("com.example.ab_1000.webp", "com.example_a_1.webp", "default_icon.webp").map { File(icons, it).apply { writeText("x") } }
        install(2000)
        val second = icon("com.example.a")
        assertEquals(File(icons, "com.example.a_2000.webp"), second)
        assertTrue(second.length() > 0)
        // Update time 2000 gives a new name, and the 1000 file is deleted, while near-miss names,
        // other packages and the default icon remain.
        assertFalse(first.exists())
        assertTrue(others.all { it.exists() })
    }

    @Test
    fun missingPackageGetsDefaultIcon() {
        val file = icon("com.example.absent")
        // An absent package answers default_icon.webp, and the file is written with content.
        assertEquals(File(icons, "default_icon.webp"), file)
        assertTrue(file.length() > 0)
    }
}
