// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry here).
package io.flutter.plugin.common;

public interface BinaryMessenger {

    // Registers the app-side handler for calls coming from Dart on this channel; null unregisters.
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    // Sends a call from the app toward Dart.
    void invokeOnDart(String channel, String method, Object arguments);
}
