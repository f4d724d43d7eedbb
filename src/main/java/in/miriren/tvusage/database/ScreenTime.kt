/*
 * One stored time per profile and package in screen_times; the time column is named timeInMillis,
 * not snake_case like the others.
 */
package `in`.miriren.tvusage.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["user_profile", "package_name"], tableName = "screen_times")
data class ScreenTime(@ColumnInfo(name = "user_profile") val userProfile: String,
                      @ColumnInfo(name = "package_name") val packageName: String,
                      @ColumnInfo(name = "timeInMillis") val timeInMillis: Long)
