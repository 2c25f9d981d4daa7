package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import l4.q_2;
import l4.r_2;

/**
 * Reports every binding outcome to the callback. A connection that fails or drops passes a value
 * with a null binder and a message, so the callback always gets an answer.
 */
public final class BinderConnection implements ServiceConnection {

    public final r_2 callback;

    public BinderConnection(r_2 binder) {
        this.callback = binder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Object value;

        if (binder != null) {
            try {
                // Never runs; keeps the RemoteException handler valid for the compiler.
                if (false) {
                    throw (RemoteException) null;
                }
                value = new R3.c(binder, "");
            } catch (RemoteException e) {
                value = new R3.c(null, "Failed to link to death: " + e.getMessage());
            }
        } else {
            // A null binder still reports, so anyone waiting on the callback is not left hanging.
            value = new R3.c(null, "Binder empty");
        }

        ((q_2) callback).s(value);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ((q_2) callback).s(new R3.c(null, "Service disconnected"));
    }
}
