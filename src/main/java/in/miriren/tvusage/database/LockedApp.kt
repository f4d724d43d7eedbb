/*
 * A row in locked_apps, with profile and package as the key, so no pair repeats.
 */
package `in`.miriren.tvusage.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["user_profile", "package_name"], tableName = "locked_apps")
data class LockedApp(@ColumnInfo(name = "user_profile") val userProfile: String,
                     @ColumnInfo(name = "package_name") val packageName: String)
