package vpn;

import app.vpn.VpnLifecycleLog;

import java.util.Collections;
import java.util.Locale;

public final class ServiceEventLog {

    private ServiceEventLog() {
    }

    /** Records the service event in the "remote" lifecycle log. */
    public static void record(ServiceEvent event) {
        VpnLifecycleLog.recordEvent("remote", event.name().toLowerCase(Locale.ROOT), Collections.emptyMap());
    }
}
