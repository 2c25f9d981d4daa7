package app.vpn

import android.app.Application
import app.tile.TileStateListener

/** The manifest's application: fills AppRuntime before any component runs. */
class VpnApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppRuntime.application = this
        AppRuntime.i18n = I18n(this)
        AppRuntime.stateListener = TileStateListener()
    }
}
