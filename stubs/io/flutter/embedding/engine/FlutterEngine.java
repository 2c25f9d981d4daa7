// Stand-in for the Flutter engine's FlutterEngine (the engine is not served by any registry here).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {

    private final DartMessenger dartExecutor = new DartMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartMessenger getDartExecutor() {
        return dartExecutor;
    }

    // Detaches every plugin (from the activity first, then from the engine).
    public void destroy() {
        plugins.removeAll();
    }
}
