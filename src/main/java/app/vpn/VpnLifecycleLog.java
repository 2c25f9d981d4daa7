/*
 * Keeps one JSON state object and one bounded queue of event records, both shared by every mode,
 * and rewrites the mode's file in the app's files directory after each recorded event. Writes go
 * through AtomicFile, failures are logged instead of thrown, and reads fall back to "{}".
 */
package app.vpn;

import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists the latest lifecycle state and the most recent events to a JSON file per mode. */
public final class VpnLifecycleLog {
    private static final int MAX_EVENTS = 80;
    public static final ArrayDeque events = new ArrayDeque();
    /**
     * Merged across all calls and modes, so a key stays until it is overwritten, and the file of
     * one mode also shows keys set for another.
     */
    public static final JSONObject state = new JSONObject();

    /**
     * Synchronizing on the class guards the shared deque and state while they are changed and
     * serialized.
     */
    public static synchronized void recordEvent(String mode, String event, Map fields) {
        Object error;

        try {
            long timestamp = System.currentTimeMillis();

            for (Map.Entry<String, ?> field : (Set<Map.Entry<String, ?>>) fields.entrySet()) {
                // JSONObject.put with a null value removes the key, so nulls are stored as
                // JSONObject.NULL to keep the field present.
                state.put(field.getKey(), field.getValue() == null ? JSONObject.NULL : field.getValue());
            }

            state.put("pid", android.os.Process.myPid()).put("updated_at_ms", timestamp).put("last_event", event);

            // The event name and timestamp are put after the fields, so they override fields named
            // "event" or "at_ms".
            JSONObject json = new JSONObject(fields).put("event", event);
            events.addLast(json.put("at_ms", timestamp));

            while (events.size() > MAX_EVENTS) events.removeFirst();

            String log = new JSONObject().put("state", state).put("events", new JSONArray(CollectionsKt.toList(events))).toString();

            File file = new File(AppRuntime.application.getFilesDir(), "vpn_lifecycle_" + mode + ".json");
            AtomicFile atomic = new AtomicFile(file);

            // startWrite opens a separate new file; finishWrite commits it in place of the old
            // one, and failWrite discards it so the previous contents remain.
            FileOutputStream stream = atomic.startWrite();

            try {
                byte[] bytes = log.getBytes(Charsets.UTF_8);
                stream.write(bytes);

                atomic.finishWrite(stream);

                error = Unit.INSTANCE;
            } catch (Exception e) {
                atomic.failWrite(stream);
                error = ResultKt.createFailure(e);
            }
        } catch (Throwable th) {
            error = ResultKt.createFailure(th);
        }

        // Failures from either try block end up here and are reduced to a log line naming only the
        // exception class.
        Throwable exception = error instanceof Result.Failure ? ((Result.Failure) error).exception : null;

        if (exception != null) AppRuntime.log("vpn_lifecycle_write_failed " + exception.getClass().getSimpleName());
    }

    public static String readLifecycleLog(String mode) {
        Object result;

        try {
            File file = new File(AppRuntime.application.getFilesDir(), "vpn_lifecycle_" + mode + ".json");

            AtomicFile atomic = new AtomicFile(file);
            // openRead throws if the file does not exist, for example before any event was
            // recorded for this mode, and that lands in the outer catch.
            FileInputStream readStream = atomic.openRead();
            Intrinsics.checkNotNullExpressionValue(readStream, "openRead(...)");

            BufferedReader reader = new BufferedReader(new InputStreamReader(readStream, Charsets.UTF_8), 8192);

            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }

                String string = writer.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                result = string;
            } catch (Throwable e) {
                // closeFinally closes the reader, adding any close error to e as suppressed,
                // before e is rethrown.
                CloseableKt.closeFinally(reader, e);
                throw e;
            }
            reader.close();
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }

        // A missing or unreadable file yields an empty JSON object.
        return !(result instanceof Result.Failure) ? (String) result : "{}";
    }

    /** Writes one line to the app log. */
    public static void append(String message) {
        AppRuntime.log(message);
    }
}
