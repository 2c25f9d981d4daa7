package Z1;

import app.vpn.VpnLifecycleLog;

import java.util.Collections;
import java.util.Locale;

import vpn.ServiceEvent;

public final class c6 {

    private c6() {
    }

    /** Records the service event in the "remote" lifecycle log. */
    public static void g(ServiceEvent event) {
        VpnLifecycleLog.recordEvent("remote", event.name().toLowerCase(Locale.ROOT), Collections.emptyMap());
    }
}
