package app.vpn

import android.app.Application
import android.content.Context
import android.util.Log
import app.tile.SharedState
import app.tile.TileStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * What the whole process shares: the application, its strings and tile state, and a scope whose
 * jobs outlive any one screen or service.
 */
object AppRuntime : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {

    @JvmField
    @Volatile
    var application: Application? = null

    @Volatile
    var i18n: I18n? = null

    @Volatile
    var stateListener: TileStateListener? = null

    @JvmStatic
    fun log(message: String) {
        Log.i("VpnApp", message)
    }
}

/** The app's strings, in the language the app runs in. */
class I18n(private val context: Context) {

    val localization = SharedState(MutableStateFlow(context.resources.configuration.locales[0].toLanguageTag()))

    fun getAppString(id: Int): String = context.getString(id)
}
