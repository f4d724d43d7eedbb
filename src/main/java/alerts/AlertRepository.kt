package alerts

import `in`.miriren.tvusage.usagehours.UsageHoursManager

/**
 * Whether an app's usage-hours alert still holds, by UsageHoursManager's rule.
 */
class AlertRepository(private val usageHoursManager: UsageHoursManager) {
    suspend fun confirmAlert(packageName: String) = usageHoursManager.isOutsideUsageHours(packageName)
}
