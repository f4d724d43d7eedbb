package `in`.miriren.tvusage.settings

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.database.DayScreenTime
import `in`.miriren.tvusage.database.OverrideHours
import `in`.miriren.tvusage.database.WatchBreak
import `in`.miriren.tvusage.isUsageAccessPermissionGranted
import `in`.miriren.tvusage.repo.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

/**
 * The settings of the screens that set per-day screen time, extra time and watch breaks. Day 0
 * is the every-day limit that SettingsRepository keeps per app (the one ScreenTimeManager
 * enforces); days 1 (Monday) to 7 (Sunday), the extra-time windows and the watch breaks are kept
 * beside it, in the active profile.
 */
class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val appDatabase: AppDatabase,
    private val usageStatsManager: UsageStatsManager,
    private val context: Context
) {
    private val limitDao get() = appDatabase.limitDao()
    private val profile get() = settingsRepository.getStringAppSetting(SettingsRepository.APP_SETTING_PROFILE_NAME)

    class PendingBreak(val continuousWatchTime: Long, val breakTime: Long, val skipBreak: Boolean)

    class WatchBreakEntry(val endTime: Long, val canEndEarly: Boolean)

    class TvSettings(val restrictAppAndSettings: Int, val isLockApplicationEnable: Int)

    /** The PIN when one is set: actions then go through the PIN screen. */
    suspend fun checkPinRequired(): String? = settingsRepository.getProfileSetting("PIN")

    /** Pairs of (day, millis), day 0 first. */
    suspend fun getScreenTimes(packageName: String): List<Pair<Int, Long>> {
        val everyDay = settingsRepository.getScreenTimeInMillis(packageName)?.let { listOf(0 to it) }.orEmpty()
        val profile = profile
        return everyDay + withContext(Dispatchers.IO) {
            limitDao.findDayScreenTimes(profile, packageName).map { it.day to it.timeInMillis }
        }
    }

    suspend fun saveScreenTime(profile: String, packageName: String, dayOfWeek: Int, millis: Long) {
        if (dayOfWeek == 0) {
            settingsRepository.addScreenTime(profile, packageName, millis)
        } else {
            withContext(Dispatchers.IO) { limitDao.insertDayScreenTime(DayScreenTime(profile, packageName, dayOfWeek, millis)) }
        }
    }

    suspend fun clearScreenTimes(packageName: String) {
        settingsRepository.deleteScreenTime(packageName)
        val profile = profile
        withContext(Dispatchers.IO) { limitDao.deleteDayScreenTimes(profile, packageName) }
    }

    /** Blocked: no time at all is allowed today, by the every-day limit or today's own. */
    suspend fun isBlocked(packageName: String): Boolean {
        val today = DateTime().dayOfWeek
        return getScreenTimes(packageName).any { (day, millis) -> (day == 0 || day == today) && millis == 0L }
    }

    /** Unlimited: extra time was allowed until the end of today ("rest of the day"). */
    suspend fun isUnlimited(packageName: String): Boolean {
        val now = DateTime()
        val endOfDay = now.withTime(23, 59, 0, 0).millis
        return getOverrideHours(packageName).any { it.startTime <= now.millis && it.endTime >= endOfDay }
    }

    suspend fun isAppLocked(packageName: String) = settingsRepository.isAppLocked(packageName)

    /** Drops the extra-time windows of the app that have ended, before a new one is set. */
    suspend fun prepareTracking(packageName: String) {
        val profile = profile
        withContext(Dispatchers.IO) { limitDao.deleteOverrideHoursEndedBy(profile, packageName, System.currentTimeMillis()) }
    }

    suspend fun setLimitWindow(packageName: String, from: Long, until: Long) {
        val profile = profile
        withContext(Dispatchers.IO) { limitDao.insertOverrideHours(OverrideHours(profile, packageName, from, until)) }
    }

    /** The windows that have not ended yet, earliest first. */
    suspend fun getOverrideHours(packageName: String): List<OverrideHours> {
        val profile = profile
        return withContext(Dispatchers.IO) {
            limitDao.findOverrideHoursEndingAfter(profile, packageName, System.currentTimeMillis())
        }
    }

    suspend fun getPendingBreak(packageName: String): PendingBreak? = findWatchBreak(packageName)?.let {
        PendingBreak(it.continuousWatchTime, it.breakTime, it.skipBreak)
    }

    suspend fun setWatchBreak(packageName: String, continuousWatchTime: Long, breakTime: Long, skipBreak: Boolean) {
        val profile = profile
        withContext(Dispatchers.IO) {
            limitDao.insertWatchBreak(WatchBreak(profile, packageName, continuousWatchTime, breakTime, skipBreak))
        }
    }

    suspend fun clearBreakTime(packageName: String) {
        val profile = profile
        withContext(Dispatchers.IO) { limitDao.deleteWatchBreak(profile, packageName) }
    }

    /**
     * The break in progress: once the app has been watched without a stop for its continuous
     * watch time, it is in a break for the break time after that, unless that break was ended.
     */
    suspend fun getWatchBreakEntry(packageName: String): WatchBreakEntry? {
        val watchBreak = findWatchBreak(packageName) ?: return null
        val now = System.currentTimeMillis()
        val breakStart = findWatchStart(packageName, now - watchBreak.continuousWatchTime - watchBreak.breakTime, now)
            ?.plus(watchBreak.continuousWatchTime) ?: return null
        val breakEnd = breakStart + watchBreak.breakTime
        if (breakStart > now || breakEnd <= now || watchBreak.endedAt >= breakStart) return null
        return WatchBreakEntry(breakEnd, watchBreak.skipBreak)
    }

    /** Ends the break in progress and the extra-time window in force. */
    suspend fun endWatchBreak(packageName: String) {
        val profile = profile
        val now = System.currentTimeMillis()
        withContext(Dispatchers.IO) {
            limitDao.findWatchBreak(profile, packageName)?.let { limitDao.insertWatchBreak(it.copy(endedAt = now)) }
            limitDao.endOverrideHours(profile, packageName, now)
        }
    }

    /** Whether apps can be restricted (usage access) and whether a PIN locks them. */
    fun getSettings(packageName: String): Flow<TvSettings> = flow {
        emit(TvSettings(
            restrictAppAndSettings = if (isUsageAccessPermissionGranted(context)) 1 else 0,
            isLockApplicationEnable = if (checkPinRequired() != null) 1 else 0
        ))
    }

    private suspend fun findWatchBreak(packageName: String): WatchBreak? {
        val profile = profile
        return withContext(Dispatchers.IO) { limitDao.findWatchBreak(profile, packageName) }
    }

    /** When the app's last stretch in the foreground began, if it is still there. */
    private suspend fun findWatchStart(packageName: String, from: Long, until: Long): Long? = withContext(Dispatchers.IO) {
        val events = usageStatsManager.queryEvents(from, until)
        val event = UsageEvents.Event()
        var start: Long? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.packageName != packageName) continue
            when (event.eventType) {
                UsageEvents.Event.MOVE_TO_FOREGROUND -> if (start == null) start = event.timeStamp
                UsageEvents.Event.MOVE_TO_BACKGROUND -> start = null
            }
        }
        start
    }
}
