package screenlimit

import `in`.miriren.tvusage.screentime.ScreenTimeManager

/**
 * Whether an app's screen-time alert still holds, by ScreenTimeManager's rule.
 */
class ScreenLimitRepository(private val screenTimeManager: ScreenTimeManager) {
    suspend fun confirmLimit(packageName: String) = screenTimeManager.isOverLimit(packageName)
}
