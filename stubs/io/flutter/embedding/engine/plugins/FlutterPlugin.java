// Stand-in for the Flutter engine's FlutterPlugin (the engine is not served by any registry here).
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {

        private final Context applicationContext;
        private final FlutterEngine engine;
        private final BinaryMessenger messenger;

        public FlutterPluginBinding(Context applicationContext, FlutterEngine engine, BinaryMessenger messenger) {
            this.applicationContext = applicationContext;
            this.engine = engine;
            this.messenger = messenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public FlutterEngine getFlutterEngine() {
            return engine;
        }

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }
    }
}
