/*
 * Computes foreground time per package from the system usage service. For a single day it walks
 * foreground and background events in order. Each foreground event directly followed by a
 * background event of the same class adds the gap between them. A trailing foreground event is
 * counted up to now, or to the end of the day. For a week or a month it queries aggregated stats
 * starting at local midnight, merges the buckets per package and sorts them descending;
 * getUsageTime then sums one package's entries from that result.
 */
package `in`.miriren.tvusage.repo

import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.text.format.DateUtils
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

class AppUsageRepositoryImpl(private val usageStatsManager: UsageStatsManager) : AppUsageRepository {

    override suspend fun getUsageTime(duration: AppUsageRepository.UsageStatsDuration, packageName: String): Long {
        val usageData = getUsageData(duration)
        // Returns 0 when no entry matches. Both paths produce at most one entry per package, so
        // the sum is usually over a single value.
        return usageData.filter { it.packageName == packageName }.map { it.timeUsed }.sum()
    }

    override suspend fun getDailyUsageData(date: Date): List<UsageData> = withContext(Dispatchers.IO) {
        // Both day bounds are in local time and inclusive: 00:00:00.000 to 23:59:59.999 of the
        // given calendar day.
        val start = date.set(0, 0, 0, 0).time
        val end = date.set(23, 59, 59, 999).time
        val models = HashMap<String, UsageData>()
        val events = usageStatsManager.queryEvents(start, end)
        val filteredEvents = events
                .toList()
                .filter { it.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || it.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND }
        filteredEvents
                .forEachIndexed { i, curEvent ->
                    val nextEvent = filteredEvents.getOrNull(i + 1)
                    if (curEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        if (nextEvent?.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                            // A foreground event at 10:00:00 and a background event at 10:05:00
                            // for the same class add 300000 ms to the package's running total. A
                            // mismatched or interleaved pair adds nothing.
                            if (curEvent.className == nextEvent.className) {
                                val time = nextEvent.timeStamp - curEvent.timeStamp
                                val model = models[curEvent.packageName]
                                val existingTime = model?.timeUsed ?: 0L
                                val finalTime = time + existingTime
                                models[curEvent.packageName] = UsageData(curEvent.packageName, finalTime)
                            }
                        }
                    }
                    // A final foreground event with no successor is treated as still open. It runs
                    // to the current clock if the date is today, otherwise to the day's end bound.
                    if (nextEvent == null) {
                        if (curEvent.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            val time = (if (DateUtils.isToday(date.time)) System.currentTimeMillis() else end) - curEvent.timeStamp
                            val model = models[curEvent.packageName]
                            val existingTime = model?.timeUsed ?: 0L
                            val finalTime = time + existingTime
                            models[curEvent.packageName] = UsageData(curEvent.packageName, finalTime)
                        }
                    }
                }
        models.values.sortedByDescending { it.timeUsed }
    }

    override suspend fun getUsageData(duration: AppUsageRepository.UsageStatsDuration): List<UsageData> = withContext(Dispatchers.IO) {
        val queryStartTime = getStartTime(duration)
        // The DAILY branch ignores these bounds and replays today's events instead.
        val queryEndTime = Date().time
        return@withContext when (duration) {
            AppUsageRepository.UsageStatsDuration.DAILY -> getDailyUsageData(Date())
            AppUsageRepository.UsageStatsDuration.WEEK, AppUsageRepository.UsageStatsDuration.MONTH -> {
                val statsMap = usageStatsManager
                        .queryUsageStats(getInterval(duration), queryStartTime, queryEndTime)
                        .sortedBy { it.packageName }
                        .filter { DateTime(it.firstTimeStamp).isAfter(queryStartTime) }
                        .groupBy({ it.packageName }, { it })
                        .mapValues { entry -> combineUsageStats(entry.value) }
                statsMap.toList()
                        .sortedByDescending { it.second.totalTimeInForeground }
                        .map { UsageData(it.first, it.second.totalTimeInForeground) }
            }
        }
    }

    // Merges all stats of one package into the first entry of the list
    private fun combineUsageStats(usageStatList: List<UsageStats>): UsageStats =
            usageStatList.reduce { usageStats, other -> usageStats.apply { add(other) } }

    /**
     * Only WEEK and MONTH reach this from getUsageData; the DAILY branch keeps the when
     * exhaustive.
     */
    private fun getInterval(duration: AppUsageRepository.UsageStatsDuration) = when (duration) {
        AppUsageRepository.UsageStatsDuration.DAILY -> UsageStatsManager.INTERVAL_DAILY
        AppUsageRepository.UsageStatsDuration.WEEK -> UsageStatsManager.INTERVAL_WEEKLY
        AppUsageRepository.UsageStatsDuration.MONTH -> UsageStatsManager.INTERVAL_MONTHLY
    }

    /**
     * The window starts at today's local midnight, moved back 7 days for WEEK or one calendar
     * month for MONTH. Joda clamps the day, so midnight on March 31 minus one month gives the last
     * day of February.
     */
    private fun getStartTime(duration: AppUsageRepository.UsageStatsDuration) =
            Date()
                    .set(0, 0, 0, 0)
                    .let {
                        when (duration) {
                            AppUsageRepository.UsageStatsDuration.DAILY -> it.time
                            AppUsageRepository.UsageStatsDuration.WEEK -> DateTime(it).minusDays(7).millis
                            AppUsageRepository.UsageStatsDuration.MONTH -> DateTime(it).minusMonths(1).millis
                        }
                    }

    /**
     * Returns a new Date on the same calendar day in the default time zone with the given time of
     * day; the receiver is not changed.
     */
    private fun Date.set(hourOfDay: Int, minute: Int, second: Int, milliSeconds: Int) =
            Calendar.getInstance().let {
                it.time = this
                it.set(Calendar.HOUR_OF_DAY, hourOfDay)
                it.set(Calendar.MINUTE, minute)
                it.set(Calendar.SECOND, second)
                it.set(Calendar.MILLISECOND, milliSeconds)
                it.time
            }

    /**
     * This consumes the cursor. A fresh Event is filled on every step because getNextEvent writes
     * into the object passed in, and reusing one object would leave every list entry holding the
     * last event.
     */
    private fun UsageEvents.toList(): List<UsageEvents.Event> {
        val list = mutableListOf<UsageEvents.Event>()
        while (hasNextEvent()) {
            val event = UsageEvents.Event()
            getNextEvent(event)
            list.add(event)
        }
        return list
    }
}
