/*
 * Runs a foreground service that checks the foreground app once a second and passes each change to
 * three listeners: app lock, screen time and usage hours. onCreate posts the required notification
 * first, then registers a single callback with the checker. onDestroy stops the checker before
 * clearing the listeners, so no new change reaches them after their pending work is cancelled. The
 * companion's fields are mutable and shared across the whole process.
 */
package `in`.miriren.tvusage.appcheck

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.rvalerio.fgchecker.AppChecker
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.applock.AppLockManager
import `in`.miriren.tvusage.screentime.ScreenTimeManager
import `in`.miriren.tvusage.usagehours.UsageHoursManager
import org.koin.android.ext.android.inject

/**
 * Foreground service that watches which app is in the foreground and hands every change to the
 * app lock, screen-time and usage-hours managers.
 */
class AppCheckerService : Service() {
    private val appChecker: AppChecker by inject()
    private val appLockManager: AppLockManager by inject()
    private val screenTimeManager: ScreenTimeManager by inject()
    private val usageHoursManager: UsageHoursManager by inject()

    /**
     * A getter that builds the list on each call. The order here (lock, screen time, usage hours)
     * is the order in which the listeners hear each change.
     */
    private val listeners: List<ForegroundAppListener>
        get() = listOf(appLockManager, screenTimeManager, usageHoursManager)

    override fun onCreate() {
        super.onCreate()
        // startForeground comes first, soon after the service is started as a foreground service,
        // and before the checker is set up.
        startForeground(NOTIFICATION_ID, createNotification())
        appChecker.whenAny { packageName ->
            listeners.forEach { it.onForegroundAppChanged(packageName) }
        }.timeout(CHECK_INTERVAL_MILLIS).start(this)
    }

    // Started again on every refresh of the home screen; one checker keeps running.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        appChecker.stop()
        listeners.forEach { it.clear() }
        super.onDestroy()
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_android_white)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.app_checker_running))
        .build()
        .also {
            // Notification channels exist only from Android O on. Earlier versions ignore the
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.app_checker_channel), NotificationManager.IMPORTANCE_LOW)
                )
            }
        }

    companion object {
        private const val CHANNEL_ID = "app_checker"
        private const val NOTIFICATION_ID = 1
        /**
         * One second passes between foreground checks.
         */
        private const val CHECK_INTERVAL_MILLIS = 1000

        var APP_RECENTLY_UNLOCKED: String? = null
        var APP_UNLOCK_CURRENTLY_IN_PROGRESS: String? = null
        var whiteListedPackage: String? = null
        var timeOut: Long? = null
    }
}
