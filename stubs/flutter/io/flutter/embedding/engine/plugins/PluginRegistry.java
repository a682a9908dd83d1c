/*
 * Stand-in for the Flutter engine's plugin registry: adding a plugin attaches it to the engine
 * and, when the engine has an activity, to the activity.
 */
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Activity activity;

    public PluginRegistry(Context applicationContext, BinaryMessenger messenger, Activity activity) {
        this.binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger);
        this.activity = activity;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
        }
    }

    @Override
    public String toString() {
        return plugins.toString();
    }
}
