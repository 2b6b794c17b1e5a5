/*
 * Connects the Flutter method channel "flutter_dalvevex_push_fcm" to the native push code. Attaching
 * to an activity, or reattaching after a configuration change, registers with the push SDK.
 * Channel calls either queue a notification for a payload sent from Dart or store settings through
 * PushNotifier. Every call uses the application context saved on engine attach, so calls can only
 * be served after onAttachedToEngine.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class FcmPushPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  private MethodChannel channel;
  private Context context;

  /**
   * Registration is tied to an activity and the "google" channel, and it repeats on each attach or
   * reattach.
   */
  private void registerPush(Activity activity) {
    pushsdk.PushManager.INSTANCE.register(activity, "google", new pushcallback.PushRegisterCallback());
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    registerPush(binding.getActivity());
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The application context, unlike the activity, outlives configuration changes, so it is kept
    // for channel calls and background work.
    context = flutterPluginBinding.getApplicationContext();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_dalvevex_push_fcm");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("displayPushNotification")) {
      // The argument is the raw payload string; it goes through the same tracking and OS-level
      // worker choice as an arrival broadcast in FCMPushMessageReceiver.
      final String payload = call.arguments();
      final PushMessage data = PushMessageHelper.parseMessage(context, payload);
      FCMPushMessageReceiver.reportPushDisplay(context, data);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ComponentName serviceName = new ComponentName(context, NotificationUtilsJob.class);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = new JobInfo.Builder(1, serviceName)
                .setMinimumLatency(1)
                .setOverrideDeadline(1).build();
        // As in the receiver, the job below carries the extras, reuses id 1 and replaces this one
        // if it is still pending.
        jobScheduler.schedule(jobInfo);

        Bundle bundle = new Bundle();
        bundle.putParcelable("message", data);
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
        builder.setMinimumLatency(1);
        builder.setOverrideDeadline(1);
        builder.setTransientExtras(bundle);

        jobScheduler.schedule(builder.build());
      } else {
        Intent serviceIntent = new Intent(context, NotificationUtilsIntent.class);
        serviceIntent.putExtra("message", data);
        JobIntentService.enqueueWork(context, NotificationUtilsIntent.class, 1, serviceIntent);
      }
      // The reply is sent once the work is queued, not after the notification is shown.
      result.success(null);
    } else if (call.method.equals("initialize")) {
      // Either value is null when the Dart side omits its key.
      String imageDomain = call.argument("image_domain");
      String pushAbTest = call.argument("push_ab_test");
      PushNotifier.saveConfig(context, imageDomain, pushAbTest);
      result.success(null);
      return;
    } else if (call.method.equals("updatePushAbTest")) {
      String abTest = call.arguments();
      PushNotifier.saveAbTestStrategy(context, abTest);
      result.success(null);
      return;
    } else if (call.method.equals("updateUid")) {
      // The argument must be a Dart int that fits an Integer; a null argument throws
      // NullPointerException on unboxing, and another type throws ClassCastException.
      int userId = (Integer) call.arguments();
      PushNotifier.saveUid(context, userId);
      result.success(null);
      return;
    } else {
      // Any unknown method name reports not-implemented back to Dart.
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    registerPush(binding.getActivity());
  }

  @Override
  public void onDetachedFromActivity() {

  }
}
