/*
 * Stand-in for androidx.core's JobIntentService (not served here). enqueueWork creates the
 * service on the application context and runs onHandleWork for each queued intent, one at a time,
 * on a background thread.
 */
package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    protected abstract void onHandleWork(Intent intent);

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        final JobIntentService service;
        try {
            service = (JobIntentService) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + cls.getName(), e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        WORKER.execute(() -> {
            try {
                service.onHandleWork(work);
            } finally {
                service.onDestroy();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
