/*
 * Stand-in for the Flutter embedding's ActivityAware: the engine tells a plugin when an activity
 * attaches, detaches for a configuration change, reattaches and detaches.
 */
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
