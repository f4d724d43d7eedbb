/*
 * Room queries for per-day limits, extra-time windows and watch breaks. Each query is scoped to
 * one profile and one package, and each insert replaces any row with the same key.
 */
package `in`.miriren.tvusage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The per-day limits, extra-time windows and watch breaks of SettingsViewModel.
 */
@Dao
interface LimitDao {

    /**
     * The key is profile, package and day, so saving a day again overwrites that day's limit.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDayScreenTime(dayScreenTime: DayScreenTime)

    /**
     * Ordered by day, so Monday (1) comes before Sunday (7).
     */
    @Query("SELECT * FROM day_screen_times WHERE user_profile = :userProfile AND package_name = :packageName ORDER BY day")
    fun findDayScreenTimes(userProfile: String, packageName: String): List<DayScreenTime>

    @Query("DELETE FROM day_screen_times WHERE user_profile = :userProfile AND package_name = :packageName")
    fun deleteDayScreenTimes(userProfile: String, packageName: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOverrideHours(overrideHours: OverrideHours)

    /**
     * The comparison is strictly greater than, so a window that ends exactly now counts as ended.
     * This matches the <= in the delete below.
     */
    @Query("SELECT * FROM override_hours WHERE user_profile = :userProfile AND package_name = :packageName AND end_time > :now ORDER BY start_time")
    fun findOverrideHoursEndingAfter(userProfile: String, packageName: String, now: Long): List<OverrideHours>

    @Query("DELETE FROM override_hours WHERE user_profile = :userProfile AND package_name = :packageName AND end_time <= :now")
    fun deleteOverrideHoursEndedBy(userProfile: String, packageName: String, now: Long)

    /**
     * Cuts short only the window now in force, one that started at or before now and has not
     * ended. Its end becomes now, so the lookup above no longer returns it.
     */
    @Query("UPDATE override_hours SET end_time = :now WHERE user_profile = :userProfile AND package_name = :packageName AND start_time <= :now AND end_time > :now")
    fun endOverrideHours(userProfile: String, packageName: String, now: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertWatchBreak(watchBreak: WatchBreak)

    @Query("SELECT * FROM watch_breaks WHERE user_profile = :userProfile AND package_name = :packageName LIMIT 1")
    fun findWatchBreak(userProfile: String, packageName: String): WatchBreak?

    @Query("DELETE FROM watch_breaks WHERE user_profile = :userProfile AND package_name = :packageName")
    fun deleteWatchBreak(userProfile: String, packageName: String)
}
