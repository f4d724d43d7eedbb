package `in`.miriren.tvusage.screentime

import android.content.Context
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.appcheck.ForegroundAppListener
import `in`.miriren.tvusage.getFormattedUsageTime
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.AppUsageRepository
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.screenalert.ScreenAlert
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Shows or removes the single screen-time alert whenever the foreground app changes, comparing
 * today's usage of that app with its configured limit. A change cancels the check still running
 * for the one before, and checks run one at a time, so the alert follows the app now in front.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ScreenTimeManager(
    private val appContext: Context,
    private val settingsRepository: SettingsRepository,
    private val appUsageRepository: AppUsageRepository,
    private val appInfoRepository: AppInfoRepository,
    private val screenAlert: ScreenAlert,
) : ForegroundAppListener, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)) {

    override fun onForegroundAppChanged(packageName: String) {
        // Our own app in the foreground never triggers a screen time alert
        if (packageName == appContext.packageName) {
            return
        }
        coroutineContext.cancelChildren()
        launch {
            val screenTime = settingsRepository.getScreenTimeInMillis(packageName)
            renderScreenTimeAlert(packageName, screenTime)
        }
    }

    private suspend fun renderScreenTimeAlert(packageName: String, screenTime: Long?) {
        val usageTime = getUsageOverLimit(packageName, screenTime)
        // A null limit clears any alert left by a previously focused app. Removing also clears an
        // alert raised for the app that was focused before.
        if (screenTime == null || usageTime == null) {
            screenAlert.removeAlert(ScreenAlert.TARGET.SCREEN_TIME)
            return
        }

        val text = appContext.getString(R.string.screen_time_limit_alert,
            screenTime.getFormattedUsageTime(),
            appInfoRepository.getAppName(packageName),
            usageTime.getFormattedUsageTime()
        )
        screenAlert.showAlert(ScreenAlert.TARGET.SCREEN_TIME,
            text, appContext.getString(R.string.open_tvusage_app_to_modify_your_screen_time_settings))
    }

    /**
     * True while the app is over today's limit, by the rule the alert follows.
     */
    suspend fun isOverLimit(packageName: String) =
        getUsageOverLimit(packageName, settingsRepository.getScreenTimeInMillis(packageName)) != null

    /**
     * Today's usage when it is over the limit, else null. The key "android_tv" stands for the TV
     * as a whole, whose usage is that of all apps.
     */
    private suspend fun getUsageOverLimit(packageName: String, screenTime: Long?): Long? {
        if (screenTime == null) return null
        val usageTime = if (packageName == DEVICE_KEY) {
            appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.DAILY).sumOf { it.timeUsed }
        } else {
            appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.DAILY, packageName)
        }
        // Strictly greater, so usage exactly equal to the limit shows no alert.
        return usageTime.takeIf { it > screenTime }
    }

    override fun clear() {
        coroutineContext.cancelChildren()
    }

    companion object {
        const val DEVICE_KEY = "android_tv"
    }
}
