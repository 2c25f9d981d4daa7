// Stand-in for the Flutter engine's MethodChannel (the engine is not served by any registry here).
package io.flutter.plugin.common;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /**
     * Hands the call over unencoded; Flutter first encodes it with the channel's codec,
     * StandardMethodCodec by default.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.invokeOnDart(name, method, arguments);
    }
}
