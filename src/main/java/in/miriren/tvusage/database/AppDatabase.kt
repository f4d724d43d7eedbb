package `in`.miriren.tvusage.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ScreenTime::class, UsageHours::class, ProfileSetting::class, LockedApp::class, ExcludedApp::class],
    version = 1, exportSchema = false
)
/**
 * Version 1 with no exported schema; changing any entity needs a version bump and a migration.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun screenTimeDao(): ScreenTimeDao
    abstract fun usageHoursDao(): UsageHoursDao
    abstract fun profileSettingDao(): ProfileSettingDao
    abstract fun lockedAppDao(): LockedAppDao
    abstract fun excludedAppDao(): ExcludedAppDao

}
