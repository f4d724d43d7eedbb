package lock

import `in`.miriren.tvusage.screentime.ScreenTimeManager
import `in`.miriren.tvusage.screentime.ScreenTimeManager.Companion.DEVICE_KEY
import `in`.miriren.tvusage.usagehours.UsageHoursManager

/**
 * Whether the alerts for the TV as a whole still hold: over its screen-time limit or outside its
 * usage hours.
 */
class LockRepository(private val screenTimeManager: ScreenTimeManager, private val usageHoursManager: UsageHoursManager) {
    suspend fun isDeviceOverLimit() = screenTimeManager.isOverLimit(DEVICE_KEY)

    suspend fun isDeviceOutsideUsageHours() = usageHoursManager.isOutsideUsageHours(DEVICE_KEY)
}
