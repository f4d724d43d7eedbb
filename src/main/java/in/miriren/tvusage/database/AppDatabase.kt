/*
 * Declares the Room database over nine entity tables and hands out seven DAOs, one per access
 * area. MIGRATION_1_2 upgrades a version 1 file to the current version 2 by creating the newer
 * tables without touching the existing ones.
 */
package `in`.miriren.tvusage.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ScreenTime::class, UsageHours::class, ProfileSetting::class, LockedApp::class, ExcludedApp::class, LogEntry::class,
        DayScreenTime::class, OverrideHours::class, WatchBreak::class],
    version = 2, exportSchema = false
)
/**
 * No exported schema; changing any entity needs a version bump and a migration. Version 2 added
 * the logs, per-day screen time, extra-time window and watch-break tables.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun screenTimeDao(): ScreenTimeDao
    abstract fun usageHoursDao(): UsageHoursDao
    abstract fun profileSettingDao(): ProfileSettingDao
    abstract fun lockedAppDao(): LockedAppDao
    abstract fun excludedAppDao(): ExcludedAppDao
    abstract fun logDao(): LogDao
    abstract fun limitDao(): LimitDao

    companion object {
        /**
         * Each statement uses IF NOT EXISTS, so running it on a file that already has a table
         * leaves that table alone. Column names, types, NOT NULL and primary keys must match the
         * entities exactly, or Room's schema check fails when the database opens.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `package_name` TEXT NOT NULL, `message` TEXT NOT NULL)")
                // The day column is part of the key, so each app gets one row per profile per day.
                db.execSQL("CREATE TABLE IF NOT EXISTS `day_screen_times` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, `day` INTEGER NOT NULL, `time_in_millis` INTEGER NOT NULL, PRIMARY KEY(`user_profile`, `package_name`, `day`))")
                // start_time is in the key, so one app may hold several windows that start at
                // different times.
                db.execSQL("CREATE TABLE IF NOT EXISTS `override_hours` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, PRIMARY KEY(`user_profile`, `package_name`, `start_time`))")
                // Keyed only on profile and package, so each app has at most one row here per
                // profile.
                db.execSQL("CREATE TABLE IF NOT EXISTS `watch_breaks` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, `continuous_watch_time` INTEGER NOT NULL, `break_time` INTEGER NOT NULL, `skip_break` INTEGER NOT NULL, `ended_at` INTEGER NOT NULL, PRIMARY KEY(`user_profile`, `package_name`))")
            }
        }
    }

}
