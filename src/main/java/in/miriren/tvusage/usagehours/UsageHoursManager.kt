package `in`.miriren.tvusage.usagehours

import android.content.Context
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.appcheck.ForegroundAppListener
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.screenalert.ScreenAlert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.LocalTime

/**
 * A change cancels the check still running for the one before, and checks run one at a time, so
 * the alert follows the app now in front.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class UsageHoursManager(private val appContext: Context,
                        private val settingsRepository: SettingsRepository,
                        private val screenAlert: ScreenAlert,
                        private val appInfoRepository: AppInfoRepository): ForegroundAppListener, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)) {
    override fun onForegroundAppChanged(packageName: String) {
        // This app's own package is ignored, so its screens never raise or clear the usage-hours
        // alert.
        if(packageName == appContext.packageName) {
            return
        }

        coroutineContext.cancelChildren()
        launch {
            if(isOutsideUsageHours(packageName)) {
                val appName = appInfoRepository.getAppName(packageName)
                val alertText = appContext.getString(R.string.outside_usage_hours, appName)
                val alertContent = appContext.getString(R.string.outside_usage_hours_help, appName)
                // The alert is shown again on every foreground change outside all slots, not
                // only the first.
                screenAlert.showAlert(ScreenAlert.TARGET.USAGE_HOURS, alertText, alertContent)
            } else {
                screenAlert.removeAlert(ScreenAlert.TARGET.USAGE_HOURS)
            }
        }
    }

    /**
     * True while the app (or "android_tv", the TV as a whole) is outside all of its usage hours.
     */
    suspend fun isOutsideUsageHours(packageName: String): Boolean {
        val usageHours = settingsRepository.getUsageHours(packageName)

        // No stored slots means the app is unrestricted, so any earlier alert is removed.
        if(usageHours.isEmpty()) {
            return false
        }
        val currentTime = LocalTime()

        // A slot is a daily time of day, whatever the date it was stored on; one whose end is
        // before its start runs past midnight. Bounds are exclusive: at exactly a slot's start or
        // end the app counts as outside it. Being inside any one slot is enough to suppress the
        // alert.
        return usageHours.none {
            val start = timeOfDay(it.first)
            val end = timeOfDay(it.second)
            if (end.isBefore(start)) currentTime.isAfter(start) || currentTime.isBefore(end)
            else currentTime.isAfter(start) && currentTime.isBefore(end)
        }
    }

    /** The local hour and minute of a stored instant, as the widget shows them. */
    private fun timeOfDay(millis: Long) = DateTime(millis).let { LocalTime(it.hourOfDay, it.minuteOfHour) }

    override fun clear() {
        coroutineContext.cancelChildren()
    }
}
