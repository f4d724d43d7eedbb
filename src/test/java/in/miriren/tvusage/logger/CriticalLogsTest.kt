/*
 * Exercises the critical-log store end to end under Robolectric. Entries written through Logger,
 * or straight through the Room log DAO, are read back by timestamp and shown by
 * ShowCriticalLogsActivity in its leanback grid. A database built by hand with the version-one
 * schema must also open with its data and a usable log table. Each test reaches the database
 * through the Koin-provided AppDatabase and runs DAO calls on Dispatchers.IO inside runBlocking.
 * It polls with AppTest's waitUntil wherever a write or a list update lands asynchronously.
 */
package `in`.miriren.tvusage.logger

import android.database.sqlite.SQLiteDatabase
import androidx.leanback.widget.VerticalGridView
import android.widget.TextView
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.database.AppDatabase
import `in`.miriren.tvusage.database.LogEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import logging.Logger
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CriticalLogsTest : AppTest() {
    /**
     * Blocking helper that asks the log DAO for entries since millis, so tests can poll it inside
     * waitUntil; passing 0 is how the tests count every row.
     */
    private fun logsSince(millis: Long) = runBlocking(Dispatchers.IO) { get<AppDatabase>().logDao().getLogsSince(millis) }

    @Test
    fun loggerWritesEntriesAndOnlyTheLastSevenDaysAreRead() {
        runBlocking(Dispatchers.IO) {
            // An eight-day-old row lies outside the seven-day window read below, so it must count
            // in the full read but not in the recent one.
            get<AppDatabase>().logDao().insert(LogEntry(timestamp = DateTime().minusDays(8).millis, packageName = "com.old", message = "old"))
        }
        // Logger.log is not awaited, hence the poll for two rows before reading; the logged entry
        // is expected to carry the app's own package name.
        Logger.log("Screen alert shown")

        waitUntil { logsSince(0).size == 2 }
        // single() fails if the old row leaked into the window or if the logged row is absent.
        val recent = logsSince(DateTime().minusDays(7).millis).single()
        assertEquals(app.packageName to "Screen alert shown", recent.packageName to recent.message)
    }

    @Test
    fun logsScreenListsTheWeekNewestFirst() {
        // The fixed moment is used only while it lies within the last six days; otherwise the rows
        // fall back to yesterday, so both "first" and the hour-later "second" stay inside the
        // screen's week.
        val first = DateTime(2026, 12, 14, 9, 5, 1).let { if (it.isAfter(DateTime().minusDays(6))) it else DateTime().minusDays(1) }
        runBlocking(Dispatchers.IO) {
            val dao = get<AppDatabase>().logDao()
            dao.insert(LogEntry(timestamp = first.millis, packageName = app.packageName, message = "first"))
            dao.insert(LogEntry(timestamp = first.plusHours(1).millis, packageName = app.packageName, message = "second"))
            // Nine days back, this row must be filtered out by the screen, which leaves the
            // expected item count of two.
            dao.insert(LogEntry(timestamp = DateTime().minusDays(9).millis, packageName = app.packageName, message = "too old"))
        }

        val activity = Robolectric.buildActivity(ShowCriticalLogsActivity::class.java).setup().visible().get()
        val list = activity.findViewById<VerticalGridView>(R.id.logs_recycler)
        // The adapter fills asynchronously; idle() then lets the grid lay out, so view holders
        // exist for positions 0 and 1.
        waitUntil { list.adapter!!.itemCount == 2 }
        idle()

        // Each row is expected to read "=== <time> === TVUsage > <message>", with the time printed
        // in this pattern and TVUsage shown where the app's own package was stored.
        val format = org.joda.time.format.DateTimeFormat.forPattern("dd MMM yyyy  -  hh:mm:ss aa")
        // Newest first: "second", one hour after "first", must sit at position 0.
        assertEquals(listOf(
            "=== ${format.print(first.plusHours(1))} === TVUsage > second",
            "=== ${format.print(first)} === TVUsage > first"
        ), (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.log_text).text.toString() })
    }

    @Test
    fun aVersionOneDatabaseOpensAfterTheUpgradeWithItsData() {
        // Deletes any existing file so the hand-built schema is its only content, and creates the
        // parent directory that openOrCreateDatabase needs.
        val file = app.getDatabasePath("tvusage_db").apply { parentFile!!.mkdirs(); delete() }
        // Builds five tables and one locked-app row in raw SQL, then stamps user_version 1, the
        // field SQLite uses to hold the stored schema version; no log table exists at this point.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `screen_times` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, `timeInMillis` INTEGER NOT NULL, PRIMARY KEY(`user_profile`, `package_name`))",
                "CREATE TABLE `usage_hours` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, PRIMARY KEY(`user_profile`, `package_name`, `start_time`, `end_time`))",
                "CREATE TABLE `profile_settings` (`user_profile` TEXT NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`user_profile`, `name`))",
                "CREATE TABLE `locked_apps` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, PRIMARY KEY(`user_profile`, `package_name`))",
                "CREATE TABLE `excluded_apps` (`user_profile` TEXT NOT NULL, `package_name` TEXT NOT NULL, PRIMARY KEY(`user_profile`, `package_name`))",
                "INSERT INTO locked_apps VALUES ('default', 'com.locked')",
                "PRAGMA user_version = 1"
            ).forEach(db::execSQL)
        }

        // The queries below open the prepared file, so the upgrade must keep the locked-app row
        // and give a log table that accepts and returns a row.
        val db = get<AppDatabase>()
        runBlocking(Dispatchers.IO) {
            assertEquals("com.locked", db.lockedAppDao().findAll("default").single().packageName)
            db.logDao().insert(LogEntry(timestamp = 1L, packageName = "p", message = "m"))
            assertEquals(1, db.logDao().getLogsSince(0).size)
        }
    }
}
