// Stand-in for the Flutter engine's FlutterActivity (the engine is not served by any registry here).
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    // Null before onCreate.
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Empty in this stub, while Flutter's default registers the generated plugins, so only an
     * override adds any.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityPluginBinding binding = activityBinding();
        if (binding != null) {
            binding.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityPluginBinding binding = activityBinding();
        if (binding != null) {
            binding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        if (flutterEngine != null) {
            if (isChangingConfigurations()) {
                flutterEngine.getPlugins().detachFromActivityForConfigChanges();
            } else {
                flutterEngine.getPlugins().detachFromActivity();
            }
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    private ActivityPluginBinding activityBinding() {
        return flutterEngine == null ? null : flutterEngine.getPlugins().getActivityPluginBinding();
    }
}
