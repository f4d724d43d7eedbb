/*
 * One string value per setting name per profile, keyed on profile and name.
 */
package `in`.miriren.tvusage.database

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(primaryKeys = ["user_profile", "name"], tableName = "profile_settings")
data class ProfileSetting(@ColumnInfo(name = "user_profile") val userProfile: String, val name: String, val value: String)
