package in.miriren.tvusage.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import in.miriren.tvusage.appcheck.AppCheckerService;

/**
 * The periodic work "BackgroundServicesTrigger": starts AppCheckerService, so the foreground
 * monitor runs again after a boot or after the system stopped it.
 */
public final class BackgroundServicesTriggerWorker extends Worker {
    public BackgroundServicesTriggerWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        ContextCompat.startForegroundService(context, new Intent(context, AppCheckerService.class));
        return Result.success();
    }
}
