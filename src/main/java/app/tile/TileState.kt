package app.tile

import android.annotation.SuppressLint
import app.vpn.AppRuntime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn

data class TileStateInfo(
    val isActive: Boolean,
    val isLoading: Boolean,
    val subtitle: String,
    val timestamp: Long,
)

enum class ServiceState { CONNECTED, DISCONNECTED, CONNECTING, STOPPING, ERROR }

/** A value that others follow. */
class SharedState<T>(val sharedState: StateFlow<T>)

/** The service's state as the tile shows it, derived from VpnState. */
class TileStateListener {

    val state = SharedState(
        VpnState.state
            .scan(ServiceState.DISCONNECTED) { previous, state -> serviceState(previous, state) }
            .stateIn(AppRuntime, SharingStarted.Eagerly, ServiceState.DISCONNECTED)
    )

    /** The run time, once a second. */
    val runTime: Flow<Long> = flow { runStatusLoop() }.map { VpnState.runTime }

    /** Whether the running service owns a tun device, that is, runs in VPN mode. */
    val tunDevice: Flow<Boolean> = VpnState.state.map {
        it == VpnState.START && VpnState.settings.vpnOptions?.enable == true
    }

    /** Whether DNS goes through the running service. */
    val dnsSecured: Flow<Boolean> = VpnState.state.map { it == VpnState.START }

    private fun serviceState(previous: ServiceState, state: VpnState) = when (state) {
        VpnState.START -> ServiceState.CONNECTED
        VpnState.STOP -> ServiceState.DISCONNECTED
        VpnState.UNKNOWN -> ServiceState.ERROR
        // PENDING after a run, or after another stop step, is a stop.
        VpnState.PENDING -> if (previous == ServiceState.CONNECTED || previous == ServiceState.STOPPING) {
            ServiceState.STOPPING
        } else {
            ServiceState.CONNECTING
        }
    }
}

/** Formats a duration as HH:MM:SS. */
@SuppressLint("DefaultLocale")
fun formatRunTime(millis: Long): String {
    val seconds = millis / 1000
    return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}
