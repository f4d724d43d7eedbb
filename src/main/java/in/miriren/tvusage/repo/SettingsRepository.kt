package `in`.miriren.tvusage.repo

/**
 * Screen time, usage hours, locked apps, excluded apps and profile settings are suspend functions
 * and need a coroutine. The app-setting accessors are plain functions, so they can be called from
 * non-coroutine code.
 */
interface SettingsRepository {

    /**
     * Add time used in millis to existing value
     * @param userProfile Name of the user profile
     * @param packageName Name of the package
     * @param timeInMillis time used in millis (will be added to existing value)
     */
    suspend fun addScreenTime(userProfile: String = "default", packageName: String, timeInMillis: Long)

    /**
     * reset existing screen time
     * @param packageName Name of the package
     */
    suspend fun deleteScreenTime(packageName: String)

    /**
     * get total screen time used
     * @param packageName Name of the package
     * @return total used time for the app
     */
    suspend fun getScreenTimeInMillis(packageName: String): Long?


    /**
     * add usage hour data for an app
     * @param packageName Name of the package
     * @param startTime startTime in millis of the usage hour session
     * @param endTime endTime in millis of the usage hour session
     */
    suspend fun addUsageHours(packageName: String, startTime: Long, endTime: Long)

    /**
     * delete usage hour data for an app
     * @param packageName Name of the package
     * @param startTime startTime in millis of the usage hour session
     * @param endTime endTime in millis of the usage hour session
     */
    suspend fun deleteUsageHours(packageName: String, startTime: Long, endTime: Long)

    /**
     * Get usage hours of an app
     * @param packageName Name of the package
     * @return start and end times of app usage as list
     */
    suspend fun getUsageHours(packageName: String): List<Pair<Long, Long>>

    /**
     * Check if the app is locked
     * @param packageName Name of the package
     * @return true if the app is locked
     */
    suspend fun isAppLocked(packageName: String): Boolean

    /**
     * lock app
     * @param packageName Name of the package
     */
    suspend fun addToLockedApps(packageName: String)

    /**
     * remove app from locked apps
     * @param packageName Name of the package
     */
    suspend fun deleteFromLockedApps(packageName: String)

    /**
     * remove all packages from locked apps list
     */
    suspend fun deleteAllLockedApps()


    /**
     * Get value of AppSetting
     * @param key Name of the AppSetting
     * @return value of the AppSetting
     */
    fun isBooleanAppSettingEnabled(key: String): Boolean

    /**
     * set value for the AppSetting
     * @param key Name of the AppSetting
     * @param enabled value to be set
     */
    fun setBooleanAppSetting(key: String, enabled: Boolean)

    /**
     * Get string value of AppSetting
     * @param name Name of the AppSetting
     * @return value of the AppSetting
     */
    fun getStringAppSetting(name: String): String

    /**
     * set string value for the AppSetting
     * @param name Name of the AppSetting
     * @param value value to be set
     */
    fun setStringAppSetting(name: String, value: String)

    /**
     * Check if the app is excluded
     * @param packageName Name of the package
     * @return true if the app is excluded
     */
    suspend fun isAppExcluded(packageName: String): Boolean

    /**
     * get package name of all excluded apps
     * @return package names of all excluded apps
     */
    suspend fun getAllExcludedPackageNames(): List<String>

    /**
     * Add app to excluded list
     * @param packageName Name of the package
     */
    suspend fun addToExcludedApps(packageName: String)

    /**
     * remove app from excluded list
     * @param packageName Name of the package
     */
    suspend fun deleteFromExcludedApps(packageName: String)

    /**
     * Get profile setting value by name
     * @param name Name of the ProfileSetting
     */
    suspend fun getProfileSetting(name: String): String?

    /**
     * Set profile setting value
     * @param name Name of the ProfileSetting
     * @param value Value of the ProfileSetting
     */
    suspend fun setProfileSetting(name: String, value: String)

    /**
     * Counterpart to setProfileSetting. getProfileSetting returns a nullable String, so callers
     * must handle a missing value.
     */
    suspend fun deleteProfileSetting(name: String)

    /**
     * Keys for the app-setting methods. Callers pass these constants instead of literals, so reads
     * and writes use the same string.
     */
    companion object {
        const val APP_SETTING_WELCOME_SCREEN_SHOWN = "welcome_screen_shown"
        const val APP_SETTING_PROFILE_NAME = "APP_SETTING_PROFILE_NAME"
    }
}
