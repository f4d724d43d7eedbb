/*
 * A time window for one package in usage_hours; start and end are both in the key, so a package
 * may hold several different windows but never the same one twice.
 */
package `in`.miriren.tvusage.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["user_profile", "package_name", "start_time", "end_time"], tableName = "usage_hours")
data class UsageHours(@ColumnInfo(name = "user_profile") val userProfile: String,
                      @ColumnInfo(name = "package_name") val packageName: String,
                      @ColumnInfo(name = "start_time") val startTimeInMillis: Long,
                      @ColumnInfo(name = "end_time") val endTimeInMillis: Long)
