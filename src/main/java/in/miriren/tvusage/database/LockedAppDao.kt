/*
 * Room access to locked_apps, with the same upsert, list, lookup and delete set used for excluded
 * apps.
 */
package `in`.miriren.tvusage.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface LockedAppDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(lockedApp: LockedApp): Long

    @Update
    fun update(lockedApp: LockedApp)

    fun upsert(lockedApp: LockedApp) {
        // A -1 row id means the insert was ignored because the pair already existed, so the update
        // path runs.
        if (insert(lockedApp) == -1L) {
            update(lockedApp)
        }
    }

    @Query("SELECT * FROM locked_apps WHERE user_profile = :userProfile")
    fun findAll(userProfile: String): List<LockedApp>

    /**
     * Passing only packageName searches the "default" profile; the result is null when nothing
     * matches.
     */
    @Query("SELECT * FROM locked_apps WHERE user_profile = :userProfile AND package_name = :packageName LIMIT 1")
    fun find(userProfile: String = "default", packageName: String): LockedApp?

    @Delete
    fun delete(lockedApp: LockedApp)
}
