/*
 * Room access to profile_settings: upsert, lookup by name and delete by profile and name.
 */
package `in`.miriren.tvusage.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ProfileSettingDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(profileSetting: ProfileSetting): Long

    @Update
    fun update(profileSetting: ProfileSetting)

    fun upsert(profileSetting: ProfileSetting) {
        // Example: if "PIN" already exists for "default", insert returns -1 and update replaces
        // value, the only column outside the key.
        if (insert(profileSetting) == -1L) {
            update(profileSetting)
        }
    }

    /**
     * Returns null when the profile has no setting of that name.
     */
    @Query("SELECT * FROM profile_settings WHERE user_profile = :userProfile AND name = :name LIMIT 1")
    fun find(userProfile: String = "default", name: String): ProfileSetting?

    @Query("DELETE FROM profile_settings WHERE user_profile = :userProfile AND name = :name")
    fun delete(userProfile: String, name: String)
}
