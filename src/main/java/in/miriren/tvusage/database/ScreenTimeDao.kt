/*
 * Room access to screen_times: upsert, lookup and delete, each addressed by profile and package.
 */
package `in`.miriren.tvusage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ScreenTimeDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(screenTime: ScreenTime): Long

    @Update
    fun update(screenTime: ScreenTime)

    fun upsert(screenTime: ScreenTime) {
        // An existing pair makes insert return -1, so update overwrites timeInMillis instead of
        // adding a second row.
        if (insert(screenTime) == -1L) {
            update(screenTime)
        }
    }

    @Query("SELECT * FROM screen_times WHERE user_profile = :userProfile AND package_name = :packageName LIMIT 1")
    fun find(userProfile: String = "default", packageName: String): ScreenTime?

    @Query("DELETE FROM screen_times WHERE user_profile = :userProfile AND package_name = :packageName")
    fun delete(userProfile: String, packageName: String)
}
