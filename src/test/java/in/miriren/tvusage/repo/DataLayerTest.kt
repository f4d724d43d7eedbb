/*
 * Checks the storage layer beneath the screens. It covers the one-time move of old
 * SharedPreferences keys into Room and SettingsRepository's per-profile reads and writes. It also
 * covers the DAO rules for upsert and delete, and AppUsageRepository's daily and weekly totals
 * built from Robolectric's shadow UsageStatsManager. The active profile is the
 * APP_SETTING_PROFILE_NAME app setting, and repository calls act on that profile's rows; the tests
 * switch it to "kids" and back to show rows stay apart. The utility test fixes Joda's clock with
 * DateTimeUtils and restores it in a finally block, so later tests see real time.
 */
package `in`.miriren.tvusage.repo

import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.app.usage.UsageStatsManager
import android.content.SharedPreferences
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.database.ScreenTime
import `in`.miriren.tvusage.getAdminPin
import `in`.miriren.tvusage.getFormattedUsageTime
import `in`.miriren.tvusage.migration.SharedPreferencesToRoomMigration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataLayerTest : AppTest() {
    private val settings get() = get<SettingsRepository>()

    @Test
    fun migrationMovesOldPreferencesIntoRoom() = runBlocking(Dispatchers.IO) {
        // Seeds each old key kind: package-name sets, a "screen_time_"-prefixed long per app, a
        // colon-separated PIN and a boolean block mode; commit() writes synchronously, so
        // migrate() sees them.
        val prefs = get<SharedPreferences>()
        prefs.edit()
            .putStringSet("locked_package_names_list", setOf("com.locked"))
            .putStringSet("excluded_package_names_list", setOf("com.excluded"))
            .putLong("screen_time_com.limited", 3_600_000L)
            .putString("screen_limit_pin", "1:2:3:4")
            .putBoolean("screen_limit_block_mode", true)
            .commit()

        get<SharedPreferencesToRoomMigration>().migrate()

        val db = get<AppDatabase>()
        // Migrated rows land in the "default" profile.
        assertEquals("com.locked", db.lockedAppDao().findAll("default").single().packageName)
        assertEquals("com.excluded", db.excludedAppDao().findAll("default").single().packageName)
        assertEquals(3_600_000L, db.screenTimeDao().find("default", "com.limited")?.timeInMillis)
        // The colons are dropped from the old PIN.
        assertEquals("1234", db.profileSettingDao().find("default", "PIN")?.value)
        // The boolean block mode is stored as the text "yes".
        assertEquals("yes", db.profileSettingDao().find("default", "SCREEN_TIME_BLOCK_MODE")?.value)
        // The migration empties the preferences once their values are copied.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun settingsStoreKeepsEachProfileApart() = runBlocking {
        // Every write here goes to the active profile, "default" at the start.
        settings.addScreenTime(packageName = "com.app", timeInMillis = 60_000L)
        settings.addToLockedApps("com.app")
        settings.addToExcludedApps("com.app")
        settings.setProfileSetting("PIN", "1234")
        assertEquals(60_000L, settings.getScreenTimeInMillis("com.app"))
        assertTrue(settings.isAppLocked("com.app"))
        assertEquals(listOf("com.app"), settings.getAllExcludedPackageNames())
        assertEquals("1234", settings.getProfileSetting("PIN"))

        // Switching profile hides each row written above without deleting it, as the reads after
        // switching back show.
        settings.setStringAppSetting(SettingsRepository.APP_SETTING_PROFILE_NAME, "kids")
        assertNull(settings.getScreenTimeInMillis("com.app"))
        assertFalse(settings.isAppLocked("com.app"))
        assertFalse(settings.isAppExcluded("com.app"))
        assertNull(settings.getProfileSetting("PIN"))

        settings.setStringAppSetting(SettingsRepository.APP_SETTING_PROFILE_NAME, "default")
        // Each delete acts on the default profile only, leaving it empty.
        settings.deleteScreenTime("com.app")
        settings.deleteFromLockedApps("com.app")
        settings.deleteFromExcludedApps("com.app")
        settings.deleteProfileSetting("PIN")
        assertNull(settings.getScreenTimeInMillis("com.app"))
        assertFalse(settings.isAppLocked("com.app"))
        assertFalse(settings.isAppExcluded("com.app"))
        assertNull(settings.getProfileSetting("PIN"))
    }

    @Test
    fun upsertReplacesTheValueOnAKeyConflict() = runBlocking(Dispatchers.IO) {
        val dao = get<AppDatabase>().screenTimeDao()
        // The same (profile, package) key twice; the second row must replace the first, so 2 is
        // read back.
        dao.upsert(ScreenTime("default", "com.app", 1L))
        dao.upsert(ScreenTime("default", "com.app", 2L))
        assertEquals(2L, dao.find("default", "com.app")?.timeInMillis)
    }

    @Test
    fun usageHoursDeleteKeepsARowEndingAtTheEndBound() = runBlocking {
        settings.addUsageHours("com.app", 100L, 200L)
        settings.addUsageHours("com.app", 300L, 400L)
        assertEquals(listOf(100L to 200L, 300L to 400L), settings.getUsageHours("com.app"))

        // Bounds 100..400 remove the 100..200 row but keep 300..400, whose end equals the end
        // bound; raising the bound to 401 removes it, so a row goes only when its end is before
        // the end bound.
        settings.deleteUsageHours("com.app", 100L, 400L)
        assertEquals(listOf(300L to 400L), settings.getUsageHours("com.app"))
        settings.deleteUsageHours("com.app", 300L, 401L)
        assertTrue(settings.getUsageHours("com.app").isEmpty())
    }

    @Test
    fun deleteAllLockedAppsClearsOnlyTheActiveProfile() = runBlocking {
        settings.addToLockedApps("com.a")
        settings.addToLockedApps("com.b")
        settings.setStringAppSetting(SettingsRepository.APP_SETTING_PROFILE_NAME, "kids")
        settings.addToLockedApps("com.a")
        settings.setStringAppSetting(SettingsRepository.APP_SETTING_PROFILE_NAME, "default")

        // The call is scoped to the default profile; the kids row is read straight from the DAO to
        // show it stays.
        settings.deleteAllLockedApps()

        assertFalse(settings.isAppLocked("com.a") || settings.isAppLocked("com.b"))
        assertEquals(1, get<AppDatabase>().lockedAppDao().findAllOnIo("kids").size)
    }

    @Test
    fun dailyUsageAddsForegroundSessionsFromEvents() = runBlocking {
        // One o'clock yesterday, so every event falls within one past day.
        val start = DateTime().minusDays(1).withTimeAtStartOfDay().plusHours(1).millis
        // Sessions: com.a from 0 to 60 s and from 400 to 460 s, com.b from 120 to 300 s, giving
        // com.a 60 000 + 60 000 = 120 000 ms and com.b 180 000 ms; the larger total is expected
        // first.
        usageEvent("com.a", start, MOVE_TO_FOREGROUND)
        usageEvent("com.a", start + 60_000, MOVE_TO_BACKGROUND)
        usageEvent("com.b", start + 120_000, MOVE_TO_FOREGROUND)
        usageEvent("com.b", start + 300_000, MOVE_TO_BACKGROUND)
        usageEvent("com.a", start + 400_000, MOVE_TO_FOREGROUND)
        usageEvent("com.a", start + 460_000, MOVE_TO_BACKGROUND)

        val usage = get<AppUsageRepository>().getDailyUsageData(Date(start))

        assertEquals(listOf(UsageData("com.b", 180_000), UsageData("com.a", 120_000)), usage)
    }

    @Test
    fun foregroundStillOpenAtTheEndOfAPastDayCountsUntilMidnight() = runBlocking {
        // One minute before the midnight that ends the day two days back; no background event
        // follows.
        val lastMinute = DateTime().minusDays(2).withTimeAtStartOfDay().plusDays(1).minusMinutes(1)
        usageEvent("com.a", lastMinute.millis, MOVE_TO_FOREGROUND)

        val usage = get<AppUsageRepository>().getDailyUsageData(lastMinute.toDate())

        // A session still open is cut at the end of the day: 60 000 ms minus 1 gives 59 999, so
        // the day is taken to end one millisecond before midnight.
        assertEquals(listOf(UsageData("com.a", 59_999)), usage)
    }

    @Test
    fun weekUsageMergesTheBucketsOfEachApp() = runBlocking {
        val manager = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val yesterday = DateTime().minusDays(1).millis
        // com.a has two weekly buckets, 60 000 + 30 000 = 90 000 ms; com.old's bucket starts
        // twenty days back and must be left out of the week; adding i gives yesterday's buckets
        // distinct start times.
        listOf("com.a" to 60_000L, "com.a" to 30_000L, "com.b" to 120_000L, "com.old" to 999_000L).forEachIndexed { i, (pkg, time) ->
            val first = if (pkg == "com.old") DateTime().minusDays(20).millis else yesterday + i
            manager.addUsageStats(UsageStatsManager.INTERVAL_WEEKLY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(first).setLastTimeStamp(first + time).setTotalTimeInForeground(time).build())
        }
        assertEquals(listOf(UsageData("com.b", 120_000), UsageData("com.a", 90_000)),
            get<AppUsageRepository>().getUsageData(AppUsageRepository.UsageStatsDuration.WEEK))
    }

    @Test
    fun utilFormatsUsageAndDerivesTheAdminPin() {
        // Null reads as "0 m"; 3 599 999 ms is one millisecond short of an hour, so the minutes
        // are floored to 59 and no hour part shows; 5 400 000 ms is 90 minutes, printed as 1h 30m.
        assertEquals("0 m", getFormattedUsageTime(null))
        assertEquals("59m", getFormattedUsageTime(3_599_999))
        assertEquals("1h 30m", 5_400_000L.getFormattedUsageTime())

        // 2026-12-16 is a Wednesday: 2026 -> 10 -> 1, 12 -> 3, 16 -> 7, day 3.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 12, 16, 10, 0).millis)
        try {
            assertEquals("1373", getAdminPin())
        } finally {
            DateTimeUtils.setCurrentMillisSystem()
        }
    }

    /**
     * Reads a profile's locked apps straight from the DAO on the IO dispatcher, bypassing
     * SettingsRepository's active-profile scoping.
     */
    private fun `in`.miriren.tvusage.database.LockedAppDao.findAllOnIo(profile: String) =
        runBlocking(Dispatchers.IO) { findAll(profile) }
}
