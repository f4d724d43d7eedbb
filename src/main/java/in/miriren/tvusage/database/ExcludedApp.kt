/*
 * A row in excluded_apps; both columns form the key, so each pair is stored once.
 */
package `in`.miriren.tvusage.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["user_profile", "package_name"], tableName = "excluded_apps")
data class ExcludedApp(@ColumnInfo(name = "user_profile") val userProfile: String,
                       @ColumnInfo(name = "package_name") val packageName: String)
