/*
 * Room access to excluded_apps: an upsert built from insert and update, a per-profile list, a
 * single lookup and a delete.
 */
package `in`.miriren.tvusage.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ExcludedAppDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(excludedApp: ExcludedApp): Long

    @Update
    fun update(excludedApp: ExcludedApp)

    fun upsert(excludedApp: ExcludedApp) {
        // With IGNORE, insert returns -1 when the pair is already present, and only then does the
        // update run.
        if (insert(excludedApp) == -1L) {
            update(excludedApp)
        }
    }

    @Query("SELECT * FROM excluded_apps WHERE user_profile = :userProfile")
    fun findAll(userProfile: String): List<ExcludedApp>

    /**
     * The profile falls back to "default"; the result is null when no row matches.
     */
    @Query("SELECT * FROM excluded_apps WHERE user_profile = :userProfile AND package_name = :packageName LIMIT 1")
    fun find(userProfile: String = "default", packageName: String): ExcludedApp?

    @Delete
    fun delete(excludedApp: ExcludedApp)
}
