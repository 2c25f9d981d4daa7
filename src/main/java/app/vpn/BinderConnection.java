/*
 * Turns service connection callbacks into messages on a coroutine channel, where each message
 * pairs a binder, or null, with a status text that is empty on success.
 */
package app.vpn;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import kotlin.Pair;

import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.ProducerScope;

public final class BinderConnection implements ServiceConnection {

    public final ProducerScope callback;

    public BinderConnection(ProducerScope callback) {
        this.callback = callback;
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
                value = new Pair(binder, "");
            } catch (RemoteException e) {
                value = new Pair(null, "Failed to link to death: " + e.getMessage());
            }
        } else {
            value = new Pair(null, "Binder empty");
        }

        // trySendBlocking blocks the calling thread until the channel accepts the value or is
        // closed, and reports failure through its result instead of throwing.
        ChannelsKt.trySendBlocking(callback, value);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A disconnect is reported with a null binder, the same shape as a failed connection.
        ChannelsKt.trySendBlocking(callback, new Pair(null, "Service disconnected"));
    }
}
