/*
 * Room access to the usage_hours table, where every query filters by user profile and package name
 * and some also filter by a start and end time window. Writes go through upsert, which runs an
 * ignoring insert and then, only if that insert reports a conflict, an update in the same
 * transaction.
 */
package `in`.miriren.tvusage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface UsageHoursDao {

    /**
     * The window is half-open: a row is deleted only if it starts at or after startTimeInMillis
     * and ends strictly before endTimeInMillis, so a row ending exactly at endTimeInMillis is
     * kept.
     */
    @Query("DELETE FROM usage_hours where user_profile=:userProfile AND package_name=:packageName AND start_time>=:startTimeInMillis AND end_time<:endTimeInMillis")
    fun delete(userProfile: String, packageName: String, startTimeInMillis: Long, endTimeInMillis: Long)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(usageHours: UsageHours): Long

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(usageHours: UsageHours)

    // A conflicting insert is ignored and returns -1, in which case the existing row is updated
    @Transaction
    fun upsert(usageHours: UsageHours) {
        val id = insert(usageHours)
        if (id == -1L) {
            update(usageHours)
        }
    }

    @Query("SELECT * FROM usage_hours where user_profile=:userProfile AND package_name=:packageName")
    fun findAll(userProfile: String, packageName: String): List<UsageHours>

    /**
     * This matches the exact start and end pair, not overlapping windows, and returns null when no
     * row has that pair.
     */
    @Query("SELECT * FROM usage_hours where user_profile=:userProfile AND package_name=:packageName AND start_time=:startTimeInMillis AND end_time=:endTimeInMillis")
    fun find(userProfile: String = "default", packageName: String, startTimeInMillis: Long, endTimeInMillis: Long): UsageHours?
}
