package in.miriren.tvusage.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import n4.s_2;

import o4.f_2;
import o4.j_2;

/**
 * Handles every delivered intent alike, whatever its action. Each delivery submits the same
 * request again under the fixed name BackgroundServicesTrigger.
 */
public final class AppCheckerServiceBroadcastReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public final void onReceive(Context context, Intent intent) {
        TimeUnit unit = TimeUnit.MINUTES;
        s_2 builtRequest = new n4.p.a_2().a();
        n4.p request = (n4.p) builtRequest;
        j_2 workManager = j_2.b(context);
        // Enqueue the periodic work under a unique name.
        new f_2(workManager, "BackgroundServicesTrigger", 1, Collections.singletonList(request), null).a();
    }
}
