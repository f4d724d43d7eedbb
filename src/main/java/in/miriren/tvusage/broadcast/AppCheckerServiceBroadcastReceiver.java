/*
 * On any broadcast it registers a periodic BackgroundServicesTriggerWorker with WorkManager, to
 * run every 15 minutes.
 */
package in.miriren.tvusage.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class AppCheckerServiceBroadcastReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public final void onReceive(Context context, Intent intent) {
        TimeUnit unit = TimeUnit.MINUTES;
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(BackgroundServicesTriggerWorker.class, 15, unit).build();
        // With KEEP, an already scheduled request keeps its timing, so many broadcasts still leave
        // one job.
        WorkManager workManager = WorkManager.getInstance(context);
        // Enqueue the periodic work under a unique name.
        workManager.enqueueUniquePeriodicWork("BackgroundServicesTrigger", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
