package `in`.miriren.tvusage.appdetail

import android.content.Intent
import `in`.miriren.tvusage.repo.SettingsRepository

/**
 * A screen whose usage-hours widget opens SetUsageHoursActivity for [appPackageName]: the app
 * detail screen for its app, the TV settings screen for "android_tv".
 */
interface UsageHoursScreen {
    val appPackageName: String
    val settingsRepository: SettingsRepository
    var usageHoursIntent: Intent?
}
