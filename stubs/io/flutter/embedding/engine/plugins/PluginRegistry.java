// Stand-in for the Flutter engine's plugin registry (the engine is not served by any registry here).
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {

    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    /**
     * A second plugin of the same class replaces the first and is attached again, whereas Flutter
     * ignores the duplicate. An activity already attached is not passed to a newly added
     * ActivityAware plugin, as Flutter would pass it.
     */
    public void add(FlutterPlugin plugin) {
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
        return plugins.get(type);
    }

    // Null while no activity is attached.
    public ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    public ActivityPluginBinding attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (ActivityAware aware : activityAwarePlugins()) {
            aware.onAttachedToActivity(activityBinding);
        }
        return activityBinding;
    }

    public void detachFromActivityForConfigChanges() {
        if (activityBinding == null) {
            return;
        }
        activityBinding = null;
        for (ActivityAware aware : activityAwarePlugins()) {
            aware.onDetachedFromActivityForConfigChanges();
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        activityBinding = null;
        for (ActivityAware aware : activityAwarePlugins()) {
            aware.onDetachedFromActivity();
        }
    }

    // Detaches from any activity first, then every plugin from the engine.
    public void removeAll() {
        detachFromActivity();
        List<FlutterPlugin> removed = new ArrayList<>(plugins.values());
        plugins.clear();
        for (FlutterPlugin plugin : removed) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
    }

    private List<ActivityAware> activityAwarePlugins() {
        List<ActivityAware> result = new ArrayList<>();
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                result.add((ActivityAware) plugin);
            }
        }
        return result;
    }
}
