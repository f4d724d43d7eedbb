/*
 * Declares suspend queries for app usage over a period, one package's total, or one date.
 */
package `in`.miriren.tvusage.repo

import java.util.Date

interface AppUsageRepository {

    enum class UsageStatsDuration {
        DAILY, WEEK, MONTH
    }

    suspend fun getUsageData(duration: UsageStatsDuration): List<UsageData>

    suspend fun getUsageTime(duration: UsageStatsDuration, packageName: String): Long

    suspend fun getDailyUsageData(date: Date): List<UsageData>

}
