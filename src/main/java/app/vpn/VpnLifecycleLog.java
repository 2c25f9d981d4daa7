package app.vpn;

import Z1.A5;
import Z1.a1_2;

import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists the latest lifecycle state and the most recent events to a JSON file per mode. */
public final class VpnLifecycleLog {
    public static final VpnLifecycleLog INSTANCE = new VpnLifecycleLog();
    private static final int MAX_EVENTS = 80;
    public static final S3.g_2 events = new S3.g_2();
    public static final JSONObject state = new JSONObject();

    /**
     * Synchronized because the shared state and event queue are changed and then serialized.
     * Without it, two calls could write a mixed snapshot. The state is static and never cleared,
     * so keys pile up across calls and modes.
     */
    public final synchronized void recordEvent(String mode, String event, Map fields) {
        Object error;

        try {
            long timestamp = System.currentTimeMillis();

            for (Map.Entry<String, ?> field : (Set<Map.Entry<String, ?>>) fields.entrySet()) {
                // Null values are stored as JSONObject.NULL so the key is kept rather than
                // removed.
                state.put(field.getKey(), field.getValue() == null ? JSONObject.NULL : field.getValue());
            }

            state.put("pid", android.os.Process.myPid()).put("updated_at_ms", timestamp).put("last_event", event);

            S3.g_2 gactors = events;

            JSONObject json = new JSONObject(fields).put("event", event);
            gactors.addLast(json.put("at_ms", timestamp));

            while (gactors.S > MAX_EVENTS) gactors.removeFirst();

            String log = new JSONObject().put("state", state).put("events", new JSONArray(S3.j_2.o(events))).toString();

            // Each mode gets its own file, and mode is used in the name unchanged.
            File file = new File(VpnApplication.context.getFilesDir(), "vpn_lifecycle_" + mode + ".json");
            AtomicFile atomic = new AtomicFile(file);

            // AtomicFile replaces the old file only on finishWrite, so a failed write leaves the
            // previous log readable.
            FileOutputStream stream = atomic.startWrite();

            try {
                byte[] bytes = log.getBytes(i4.a_2.a);
                stream.write(bytes);

                atomic.finishWrite(stream);

                error = R3.i_2.a;
            } catch (Exception e) {
                atomic.failWrite(stream);
                error = a1_2.a(e);
            }
        } catch (Throwable th) {
            error = a1_2.a(th);
        }

        Throwable exception = R3.e_2.a(error);

        // Failures are only logged by exception class name. This method never throws.
        if (exception != null) VpnApplication.log("vpn_lifecycle_write_failed " + exception.getClass().getSimpleName());
    }

    public static String readLifecycleLog(String mode) {
        Object stream;

        try {
            File file = new File(VpnApplication.context.getFilesDir(), "vpn_lifecycle_" + mode + ".json");

            AtomicFile atomic = new AtomicFile(file);
            FileInputStream readStream = atomic.openRead();
            d4.h_2.d(readStream, "openRead(...)");

            BufferedReader reader = new BufferedReader(new InputStreamReader(readStream, i4.a_2.a), 8192);

            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }

                String string = writer.toString();
                d4.h_2.d(string, "toString(...)");
                stream = string;
            } catch (Throwable e) {
                A5.a(reader, e);
                throw e;
            }
            reader.close();
        } catch (Throwable th) {
            stream = a1_2.a(th);
        }

        // Any read failure, including a missing file, yields "{}".
        return R3.e_2.a(stream) == null ? (String) stream : "{}";
    }
}
