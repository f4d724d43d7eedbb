package lock

import `in`.miriren.tvusage.screentime.ScreenTimeManager
import `in`.miriren.tvusage.screentime.ScreenTimeManager.Companion.DEVICE_KEY
import `in`.miriren.tvusage.usagehours.UsageHoursManager

/**
 * Whether the alerts for the TV as a whole still hold: over its screen-time limit (lockDevice) or
 * outside its usage hours (unlockDevice).
 */
class LockRepository(private val screenTimeManager: ScreenTimeManager, private val usageHoursManager: UsageHoursManager) {
    suspend fun lockDevice() = screenTimeManager.isOverLimit(DEVICE_KEY)

    suspend fun unlockDevice() = usageHoursManager.isOutsideUsageHours(DEVICE_KEY)
}
