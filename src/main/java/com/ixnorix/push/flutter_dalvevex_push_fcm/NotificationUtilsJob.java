/*
 * JobScheduler worker for Android O and later that reads the PushMessage from the job's transient
 * extras under "message" and passes it to PushNotifier.handlePushData, finishing the job
 * synchronously.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

public class NotificationUtilsJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("NotificationUtilsJob", "onStartJob");
            // Setting the class loader lets the Bundle unparcel the app's PushMessage class; a job
            // scheduled without extras yields null here.
            jobParameters.getTransientExtras().setClassLoader(PushMessage.class.getClassLoader());
            PushMessage pushMessage = null;
            try {
                pushMessage = jobParameters.getTransientExtras().getParcelable("message");
            } catch (Throwable e) {
                Log.e("NotificationUtilsJob", "parse message fail:" + e.getMessage());
            }
            PushNotifier.handlePushData(this, pushMessage);
            jobFinished(jobParameters, false);
        }
        // Returning false reports that no work for this job is still running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
