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
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Shows or removes the single screen-time alert whenever the foreground app changes, comparing
 * today's usage of that app with its configured limit.
 */
class ScreenTimeManager(
    private val appContext: Context,
    private val settingsRepository: SettingsRepository,
    private val appUsageRepository: AppUsageRepository,
    private val appInfoRepository: AppInfoRepository,
    private val screenAlert: ScreenAlert,
) : ForegroundAppListener, CoroutineScope by GlobalScope {

    override fun onForegroundAppChanged(packageName: String) {
        // Our own app in the foreground never triggers a screen time alert
        if (packageName == appContext.packageName) {
            return
        }
        launch {
            val screenTime = settingsRepository.getScreenTimeInMillis(packageName)
            renderScreenTimeAlert(packageName, screenTime)
        }
    }

    private suspend fun renderScreenTimeAlert(packageName: String, screenTime: Long?) {
        // A null limit clears any alert left by a previously focused app.
        if (screenTime == null) {
            screenAlert.removeAlert(ScreenAlert.TARGET.SCREEN_TIME)
            return
        }
        val usageTime =
            appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.DAILY, packageName).toLong()

        val text = appContext.getString(R.string.screen_time_limit_alert,
            screenTime.getFormattedUsageTime(),
            appInfoRepository.getAppName(packageName),
            usageTime.getFormattedUsageTime()
        )
        // Strictly greater, so usage exactly equal to the limit shows no alert.
        if (usageTime > screenTime) {
            screenAlert.showAlert(ScreenAlert.TARGET.SCREEN_TIME,
                text, appContext.getString(R.string.open_tvusage_app_to_modify_your_screen_time_settings))
        } else {
            // Removing here also clears an alert raised for the app that was focused before.
            screenAlert.removeAlert(ScreenAlert.TARGET.SCREEN_TIME)
        }
    }

    override fun clear() {
        coroutineContext.cancelChildren()
    }
}
