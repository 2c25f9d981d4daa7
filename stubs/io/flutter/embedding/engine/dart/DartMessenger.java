// Stand-in for the Flutter engine's Dart messenger (the engine is not served by any registry here).
package io.flutter.embedding.engine.dart;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

// Holds the app's handlers per channel and lets tests play the Dart side.
public class DartMessenger implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> appHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> invoked = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    // Records the call; a Dart handler set for the channel answers it.
    @Override
    public void invokeOnDart(String channel, String method, Object arguments) {
        MethodCall call = new MethodCall(method, arguments);
        invokedList(channel).add(call);
        MethodChannel.MethodCallHandler dartHandler = dartHandlers.get(channel);
        if (dartHandler != null) {
            dartHandler.onMethodCall(call, new Reply());
        }
    }

    // Dart side: calls the app's handler for the channel; an exception from the handler becomes an "error" reply.
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = appHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), e);
        }
        return reply;
    }

    // Dart side: answers the app's invokeMethod calls on this channel.
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    // Live, read-only view of the calls the app made toward Dart on this channel, in order.
    public List<MethodCall> invoked(String channel) {
        return Collections.unmodifiableList(invokedList(channel));
    }

    private List<MethodCall> invokedList(String channel) {
        return invoked.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>());
    }

    // One reply to a call; it may arrive later, but only once and, as the engine requires, on the main thread.
    public static class Reply implements MethodChannel.Result {

        private final CountDownLatch done = new CountDownLatch(1);
        public volatile Object result;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            synchronized (this) {
                checkReplyAllowed();
                this.result = result;
                done.countDown();
            }
        }

        @Override
        public void error(String code, String message, Object details) {
            synchronized (this) {
                checkReplyAllowed();
                this.errorCode = code;
                done.countDown();
            }
        }

        @Override
        public void notImplemented() {
            synchronized (this) {
                checkReplyAllowed();
                this.notImplemented = true;
                done.countDown();
            }
        }

        public boolean isDone() {
            return done.getCount() == 0;
        }

        private void checkReplyAllowed() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Reply sent off the main thread");
            }
            if (isDone()) {
                throw new IllegalStateException("Reply already submitted");
            }
        }
    }
}
