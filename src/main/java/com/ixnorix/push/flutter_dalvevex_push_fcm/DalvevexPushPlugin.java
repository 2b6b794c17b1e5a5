/*
 * Flutter plugin that links the Dart channel "flutter_dalvevex_push_fcm" to the native push
 * pipeline. Attaching to the engine stores the application context and installs the channel
 * handler. Attaching or reattaching to an activity registers push with the push SDK under
 * "google". A displayPushNotification call parses the Dart string into a PushMessage and emits the
 * same push_display event as FCMPushMessageReceiver. It then schedules the notification work
 * exactly as that receiver does for an arrival broadcast, so the engine must be attached before
 * that call.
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

import androidx.core.app.JobIntentService;


import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DalvevexPushPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /// The MethodChannel to the Dart side; its handler is cleared when the engine detaches.
    private MethodChannel channel;

    /**
     * Application context saved when the engine attaches; displayPushNotification uses it for the
     * tracking broadcast, system services and job scheduling.
     */
    private Context context;

    private void registerPush(Activity activity) {
        pushsdk.PushManager.INSTANCE.register(activity, "google", new pushcallback.PushRegisterCallback());
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        registerPush(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Registration runs again with the recreated activity after a configuration change.
        registerPush(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_dalvevex_push_fcm");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("initialize")) {
            // Registration happens when an activity attaches.
            result.success(null);
        } else if (call.method.equals("displayPushNotification")) {
            // The argument must be a String; any other type throws ClassCastException here.
            final String push = call.arguments();
            PushMessage pushMessage = PushMessageHelper.parseMessage(context, push);
            // A null parse result or empty push data makes this report send nothing.
            FCMPushMessageReceiver.reportPushDisplay(context, pushMessage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ComponentName componentName = new ComponentName(context, NotificationUtilsJob.class);
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                        .setMinimumLatency(1)
                        .setOverrideDeadline(1)
                        .build();
                jobScheduler.schedule(jobInfo);

                Bundle bundle = new Bundle();
                bundle.putParcelable("message", pushMessage);
                // Same id 1 as the job above, so this one, carrying the message, replaces it.
                JobInfo.Builder builder = new JobInfo.Builder(1, componentName);
                builder.setMinimumLatency(1);
                builder.setOverrideDeadline(1);
                builder.setTransientExtras(bundle);
                jobScheduler.schedule(builder.build());
            } else {
                Intent intentWork = new Intent(context, NotificationUtilsIntent.class);
                intentWork.putExtra("message", pushMessage);
                JobIntentService.enqueueWork(context, NotificationUtilsIntent.class, 1, intentWork);
            }
            // The reply goes back as soon as the work is queued, before the notification is shown.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; the stored context stays set.
        channel.setMethodCallHandler(null);
    }
}
