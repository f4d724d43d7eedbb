package `in`.miriren.tvusage.database

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A screen-time limit for one day of the week (1 is Monday, 7 is Sunday). The limit for every day
 * is the app's ScreenTime.
 */
@Entity(primaryKeys = ["user_profile", "package_name", "day"], tableName = "day_screen_times")
data class DayScreenTime(@ColumnInfo(name = "user_profile") val userProfile: String,
                         @ColumnInfo(name = "package_name") val packageName: String,
                         val day: Int,
                         @ColumnInfo(name = "time_in_millis") val timeInMillis: Long)

/**
 * A window of extra time allowed from an alert, from start to end.
 */
@Entity(primaryKeys = ["user_profile", "package_name", "start_time"], tableName = "override_hours")
data class OverrideHours(@ColumnInfo(name = "user_profile") val userProfile: String,
                         @ColumnInfo(name = "package_name") val packageName: String,
                         @ColumnInfo(name = "start_time") val startTime: Long,
                         @ColumnInfo(name = "end_time") val endTime: Long)

/**
 * The watch-break settings of an app: after continuousWatchTime of watching without a stop, a
 * break of breakTime, which may be ended early when skipBreak is set. endedAt is when a break was
 * last ended early.
 */
@Entity(primaryKeys = ["user_profile", "package_name"], tableName = "watch_breaks")
data class WatchBreak(@ColumnInfo(name = "user_profile") val userProfile: String,
                      @ColumnInfo(name = "package_name") val packageName: String,
                      @ColumnInfo(name = "continuous_watch_time") val continuousWatchTime: Long,
                      @ColumnInfo(name = "break_time") val breakTime: Long,
                      @ColumnInfo(name = "skip_break") val skipBreak: Boolean,
                      @ColumnInfo(name = "ended_at") val endedAt: Long = 0)
