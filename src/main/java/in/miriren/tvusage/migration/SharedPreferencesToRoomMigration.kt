/*
 * Copies legacy settings from SharedPreferences into Room tables, all under the profile id
 * "default". Each preference key is deleted only after its value has been written. migrate runs
 * five independent steps. Each step reads its keys, writes them through the matching DAO's upsert,
 * then removes what it moved, so a step whose keys are absent or empty writes and removes nothing.
 * A step that throws stops the later steps, while the keys of earlier steps are already gone.
 */
package `in`.miriren.tvusage.migration

import android.content.SharedPreferences
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.database.ExcludedApp
import `in`.miriren.tvusage.database.LockedApp
import `in`.miriren.tvusage.database.ProfileSetting
import `in`.miriren.tvusage.database.ScreenTime

/**
 * This migration class helps migrating data stored in
 * SharedPreferences to Room database.
 */

class SharedPreferencesToRoomMigration(
        private val sharedPreferences: SharedPreferences,
        private val appDatabase: AppDatabase
) {
    /**
     * Performs the migration. All the migrated data will be removed
     * from SharedPreferences.
     */
    fun migrate() {
        migrateLockedApps()
        migrateExcludedApps()
        migrateScreenTime()
        migrateProfilePin()
        migrateScreentimeBlockMode()
    }

    private fun migrateScreentimeBlockMode() {
        // Only a true flag is migrated, stored as the value "yes". A stored false stays in
        // SharedPreferences untouched.
        sharedPreferences.getBoolean(SCREEN_LIMIT_BLOCK_MODE, false).let {
            if(it) {
                appDatabase.profileSettingDao().upsert(ProfileSetting("default", "SCREEN_TIME_BLOCK_MODE", "yes"))
                sharedPreferences.edit().remove(SCREEN_LIMIT_BLOCK_MODE).apply()
            }
        }
    }

    private fun migrateLockedApps() {
        // The empty default lets the non-null assertion hold when the key is absent; the same
        // pattern is used for excluded apps.
        val prevLockedApps = sharedPreferences.getStringSet(LOCKED_PACKAGE_NAMES_LIST, mutableSetOf())!!
        if(prevLockedApps.isNotEmpty()) {
            prevLockedApps.forEach {
                appDatabase.lockedAppDao().upsert(
                        LockedApp("default", it))
            }
            sharedPreferences.edit().remove(LOCKED_PACKAGE_NAMES_LIST).apply()
        }
    }


    private fun migrateExcludedApps() {
        val prevExcludedApps = sharedPreferences.getStringSet(EXCLUDED_PACKAGE_NAMES_LIST, mutableSetOf())!!
        if(prevExcludedApps.isNotEmpty()) {
            prevExcludedApps.forEach {
                appDatabase.excludedAppDao().upsert(
                        ExcludedApp("default", it))
            }
            sharedPreferences.edit().remove(EXCLUDED_PACKAGE_NAMES_LIST).apply()
        }
    }

    private fun migrateScreenTime() {
        //collect the migrated keys to remove them afterwards
        val prevScreentimeKeys = ArrayList<String>()
        // Matches keys that contain the prefix anywhere, though removePrefix strips it only at the
        // start; for example "screen_time_com.foo" becomes package "com.foo".
        sharedPreferences.all.forEach {
            val key = it.key
            if(key.contains(SCREEN_TIME_PREFIX)) {
                val pckgName = key.removePrefix(SCREEN_TIME_PREFIX)
                // A matched value that is not a Long throws ClassCastException, which aborts this
                // step and the later ones before any screen time key is removed.
                val value = it.value as Long
                appDatabase.screenTimeDao().upsert(
                        ScreenTime("default", pckgName, value)
                )
                prevScreentimeKeys.add(key)
            }
        }
        // Removal waits until the loop over the all map has finished, and each key gets its own
        // edit and apply.
        prevScreentimeKeys.forEach {
            sharedPreferences.edit().remove(it).apply()
        }
    }

    private fun migrateProfilePin() {
        val pin = sharedPreferences.getString(SCREEN_LIMIT_PIN, null)
        if(pin != null) {
            // Colons are stripped before storage, so a stored "1:2:3:4" is written as "1234".
            appDatabase.profileSettingDao().upsert(
                    ProfileSetting(
                            "default",
                            "PIN",
                            pin.replace(":", ""))
            )
            sharedPreferences.edit().remove(SCREEN_LIMIT_PIN).apply()
        }
    }

    companion object {
        const val SCREEN_TIME_PREFIX = "screen_time_"
        const val SCREEN_LIMIT_BLOCK_MODE = "screen_limit_block_mode"
        const val SCREEN_LIMIT_PIN = "screen_limit_pin"
        const val EXCLUDED_PACKAGE_NAMES_LIST = "excluded_package_names_list"
        const val LOCKED_PACKAGE_NAMES_LIST = "locked_package_names_list"
    }
}
