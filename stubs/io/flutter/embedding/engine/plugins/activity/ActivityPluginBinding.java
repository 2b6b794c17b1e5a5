/*
 * Stand-in for the Flutter embedding's ActivityPluginBinding: hands a plugin the activity that the
 * engine is attached to.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
  Activity getActivity();
}
