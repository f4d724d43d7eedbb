/*
 * Keeps per-profile settings in database DAOs: excluded and locked packages, screen times, named
 * profile settings and usage windows. It also keeps global boolean and string flags in
 * SharedPreferences. Each database method except addScreenTime first reads the active profile name
 * from preferences under APP_SETTING_PROFILE_NAME. It then runs the DAO call on Dispatchers.IO, so
 * rows are scoped to whichever profile is active when the call starts. Storing a new name under
 * that key through setStringAppSetting therefore switches which rows every later call reads and
 * writes.
 */
package `in`.miriren.tvusage.repo

import android.content.SharedPreferences
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.database.ExcludedApp
import `in`.miriren.tvusage.database.LockedApp
import `in`.miriren.tvusage.database.ProfileSetting
import `in`.miriren.tvusage.database.ScreenTime
import `in`.miriren.tvusage.database.UsageHours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingsRepositoryImpl(
    private val preferences: SharedPreferences,
    private val appDatabase: AppDatabase,
) : SettingsRepository {

    /**
     * The profile name is read on the caller's thread before switching to IO. The package counts
     * as excluded only if the DAO finds a row for this profile and package.
     */
    override suspend fun isAppExcluded(packageName: String): Boolean {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.excludedAppDao().find(userProfile, packageName)
        } != null
    }

    /**
     * Exclusions are keyed by profile and package, so the same package can be excluded in one
     * profile and not in another.
     */
    override suspend fun addToExcludedApps(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.excludedAppDao().upsert(ExcludedApp(userProfile, packageName))
        }
    }

    override suspend fun deleteFromExcludedApps(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.excludedAppDao().delete(ExcludedApp(userProfile, packageName))
        }
    }

    override suspend fun getAllExcludedPackageNames(): List<String> {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.excludedAppDao().findAll(userProfile).map {
                it.packageName
            }
        }
    }

    /**
     * Same lookup as isAppExcluded, but against the locked-app table.
     */
    override suspend fun isAppLocked(packageName: String): Boolean {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.lockedAppDao().find(userProfile, packageName)
        } != null
    }

    override suspend fun addToLockedApps(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.lockedAppDao().upsert(LockedApp(userProfile, packageName))
        }
    }

    override suspend fun deleteFromLockedApps(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.lockedAppDao().delete(LockedApp(userProfile, packageName))
        }
    }

    /**
     * Loads every locked row for the current profile and deletes each one in the same IO block.
     * The map is run only for its side effect, and its result list is dropped. With no locked
     * rows, nothing is deleted.
     */
    override suspend fun deleteAllLockedApps() {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.lockedAppDao().findAll(userProfile).map {
                appDatabase.lockedAppDao().delete(it)
            }
        }
    }

    /**
     * Unlike the other methods, the caller passes the profile, so a screen time can be written for
     * a profile other than the active one.
     */
    override suspend fun addScreenTime(userProfile: String, packageName: String, timeInMillis: Long) {
        withContext(Dispatchers.IO) {
            appDatabase.screenTimeDao().upsert(ScreenTime(userProfile, packageName, timeInMillis))
        }
    }

    /**
     * Returns null when no row exists for this profile and package, rather than falling back to
     * zero.
     */
    override suspend fun getScreenTimeInMillis(packageName: String): Long? {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.screenTimeDao().find(userProfile, packageName)?.timeInMillis
        }
    }

    override suspend fun deleteScreenTime(packageName: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.screenTimeDao().delete(userProfile, packageName)
        }
    }

    override suspend fun setProfileSetting(name: String, value: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.profileSettingDao().upsert(ProfileSetting(userProfile, name, value))
        }
    }

    override suspend fun getProfileSetting(name: String): String? {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.profileSettingDao().find(userProfile, name)?.value
        }
    }

    override suspend fun deleteProfileSetting(name: String) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.profileSettingDao().delete(userProfile, name)
        }
    }

    /**
     * A key that was never stored reads as false.
     */
    override fun isBooleanAppSettingEnabled(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    override fun setBooleanAppSetting(key: String, enabled: Boolean) {
        // commit writes synchronously on the calling thread, so a read right after this call sees
        // the new value. Its success result is ignored.
        preferences.edit().putBoolean(key, enabled).commit()
    }

    override fun setStringAppSetting(name: String, value: String) {
        preferences.edit().putString(name, value).commit()
    }

    /**
     * A missing key yields "default". So until a profile name is stored, all profile-scoped rows
     * are read and written under the profile called "default".
     */
    override fun getStringAppSetting(name: String): String {
        return preferences.getString(name, "default")!!
    }

    override suspend fun addUsageHours(packageName: String, startTime: Long, endTime: Long) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.usageHoursDao().upsert(UsageHours(userProfile, packageName, startTime, endTime))
        }
    }

    /**
     * The window is matched by its exact start and end values, so these must equal a stored window
     * for anything to be removed.
     */
    override suspend fun deleteUsageHours(packageName: String, startTime: Long, endTime: Long) {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        withContext(Dispatchers.IO) {
            appDatabase.usageHoursDao().delete(userProfile, packageName, startTime, endTime)
        }
    }

    /**
     * Each stored window becomes a (start, end) pair in milliseconds. For example, a row with
     * start 3600000 and end 7200000 becomes Pair(3600000, 7200000). A package with no windows
     * gives an empty list.
     */
    override suspend fun getUsageHours(packageName: String): List<Pair<Long, Long>> {
        val userProfile = getStringAppSetting("APP_SETTING_PROFILE_NAME")
        return withContext(Dispatchers.IO) {
            appDatabase.usageHoursDao().findAll(userProfile, packageName).map {
                Pair(it.startTimeInMillis, it.endTimeInMillis)
            }
        }
    }

}
