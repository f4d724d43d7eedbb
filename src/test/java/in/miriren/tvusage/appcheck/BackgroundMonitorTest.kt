/*
 * Tests the app's background parts end to end under Robolectric: start-up migration, the checker
 * service, the lock, screen-time and usage-hours managers, boot-time work, the local PIN server
 * and the purchase listener. Each test takes its objects from the Koin graph and feeds inputs
 * through the AppTest helpers. It then polls with waitUntil, because the managers answer on
 * background coroutines. Started activities, services and toasts are read from the shadow
 * application, whose next* calls consume what they return, so a later wait sees only newer
 * entries.
 */
package `in`.miriren.tvusage.appcheck

import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.content.Intent
import android.content.SharedPreferences
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.TVUsageApp
import `in`.miriren.tvusage.applock.AppLockManager
import `in`.miriren.tvusage.broadcast.AppCheckerServiceBroadcastReceiver
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.pin.PinInputServer
import `in`.miriren.tvusage.purchase.PurchaseManager
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.screenalert.ScreenTimeOverlayService
import `in`.miriren.tvusage.screenalert.UsageHoursOverlayService
import `in`.miriren.tvusage.screentime.ScreenTimeManager
import `in`.miriren.tvusage.usagehours.UsageHoursManager
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BackgroundMonitorTest : AppTest() {
    /**
     * This is a getter, so each use reads the current Koin graph, which matters once a test
     * restarts Koin.
     */
    private val settings get() = get<SettingsRepository>()

    /**
     * Toasts whose view is not a TextView give no text and are dropped.
     */
    private fun toastTexts() = shadowOf(app).shownToasts.mapNotNull { (it.view as? TextView)?.text?.toString() }

    /**
     * This consumes the oldest started activity and gives null when none are left.
     */
    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun appStartRunsTheMigrationWithBothModulesAndNoPurchase() {
        // The application is already running with Koin, and onCreate starts Koin again, so Koin
        // must stop first.
        stopKoin()
        // Stores the locked list under the old preferences key before start-up, so the migration
        // has data to move; commit writes it at once.
        app.getSharedPreferences("settings", 0).edit().putStringSet("locked_package_names_list", setOf("com.locked")).commit()

        (app as TVUsageApp).onCreate()

        assertFalse(get<PurchaseManager>().isPremiumAppPurchased())
        // The migration runs in the background, so the test polls until the app reads as locked,
        // then checks that the old key is gone.
        waitUntil { runBlocking { settings.isAppLocked("com.locked") } }
        assertFalse(get<SharedPreferences>().contains("locked_package_names_list"))
    }

    @Test
    fun serviceHandsAForegroundChangeToAllThreeListeners() = runBlocking {
        // Clears any recent unlock, then gives each listener its trigger: a locked app with a 1 ms
        // limit and a window at the epoch's first millisecond, which came to the foreground a
        // minute ago.
        get<AppLockManager>().lockRecentlyUnlockedApp()
        settings.addToLockedApps("com.watched")
        settings.addScreenTime(packageName = "com.watched", timeInMillis = 1L)
        settings.addUsageHours("com.watched", 0L, 1L)
        usageEvent("com.watched", System.currentTimeMillis() - 60_000, MOVE_TO_FOREGROUND)

        // Creating the service is the only trigger; each assertion below waits for one listener's
        // effect.
        val service = Robolectric.buildService(AppCheckerService::class.java).create().get()

        waitUntil { AppCheckerService.APP_UNLOCK_CURRENTLY_IN_PROGRESS == "com.watched" }
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PinActivity::class.java.name, startedActivity()?.component?.className)
        // Without overlay permission and block mode, both alerts come as toasts, in no fixed
        // order.
        waitUntil { toastTexts().size == 2 }
        assertTrue(toastTexts().any { it.startsWith("Screen time limit") } && toastTexts().any { it.contains("outside its usage hours") })
        assertEquals(app.getString(R.string.app_checker_running),
            shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun lockedAppOpensThePinScreenInUnlockAppMode() = runBlocking {
        val manager = get<AppLockManager>()
        // Clears any earlier unlock so the locked app is not let through as recently unlocked.
        manager.lockRecentlyUnlockedApp()
        settings.addToLockedApps("com.locked")

        manager.onForegroundAppChanged("com.locked")
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }

        val intent = startedActivity()!!
        assertEquals(PinActivity::class.java.name, intent.component?.className)
        assertEquals("pin_mode_value_unlock_app", intent.getStringExtra("pin_mode_key"))
    }

    @Test
    fun unlockedRecentlyUnlockedAndOwnAppsOpenNoPinScreen() = runBlocking {
        val manager = get<AppLockManager>()
        settings.addToLockedApps("com.locked")
        manager.appUnlockCurrentlyInProgress = "com.locked"
        // unlockApp marks the app in progress as recently unlocked, as the next assertion checks.
        manager.unlockApp()
        assertEquals("com.locked", AppCheckerService.APP_RECENTLY_UNLOCKED)

        listOf("com.locked", "com.free", app.packageName).forEach {
            manager.onForegroundAppChanged(it)
            // No PIN screen is expected, so there is no event to wait for; a fixed sleep and idle
            // give a wrongly started one time to show.
            Thread.sleep(300)
            idle(600)
            assertNull(startedActivity())
        }

        manager.lockRecentlyUnlockedApp()
        assertNull(AppCheckerService.APP_RECENTLY_UNLOCKED)
        assertNull(manager.appUnlockCurrentlyInProgress)
    }

    @Test
    fun screenTimeAlertShowsOverTheLimitAndIsRemovedAtOrUnder() = runBlocking {
        val manager = get<ScreenTimeManager>()
        // Two minutes of foreground use against a one-minute limit puts the app over, and the
        // toast prints that limit as 1m.
        usageEvent("com.over", System.currentTimeMillis() - 120_000, MOVE_TO_FOREGROUND)
        settings.addScreenTime(packageName = "com.over", timeInMillis = 60_000L)

        manager.onForegroundAppChanged("com.over")
        waitUntil { toastTexts().isNotEmpty() }
        assertTrue(toastTexts().single().startsWith("Screen time limit of 1m for"))

        // With overlay permission and block mode on, the alert is the overlay service instead of a
        // toast.
        ShadowSettings.setCanDrawOverlays(true)
        settings.setProfileSetting("SCREEN_TIME_BLOCK_MODE", "yes")
        manager.onForegroundAppChanged("com.over")
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(ScreenTimeOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // A one-hour limit is above the two minutes used, so the overlay stops; deleting the limit
        // also stops it.
        settings.addScreenTime(packageName = "com.over", timeInMillis = 3_600_000L)
        manager.onForegroundAppChanged("com.over")
        waitUntil { shadowOf(app).nextStoppedService != null }

        settings.deleteScreenTime("com.over")
        manager.onForegroundAppChanged("com.over")
        waitUntil { shadowOf(app).nextStoppedService?.component?.className == ScreenTimeOverlayService::class.java.name }
    }

    @Test
    fun usageHoursAlertShowsOutsideEveryWindowOnDaysAfterItWasSaved() = runBlocking {
        val manager = get<UsageHoursManager>()
        ShadowSettings.setCanDrawOverlays(true)
        settings.setProfileSetting("SCREEN_TIME_BLOCK_MODE", "yes")
        val yesterday = DateTime().minusDays(1)
        // A window yesterday ending two hours before now's time of day, so today's time of day
        // falls outside it.
        settings.addUsageHours("com.app", yesterday.minusHours(3).millis, yesterday.minusHours(2).millis)

        manager.onForegroundAppChanged("com.app")
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val shown = shadowOf(app).nextStartedService
        assertEquals(UsageHoursOverlayService::class.java.name, shown.component?.className)
        assertTrue(shown.getStringExtra("EXTRA_MESSAGE")!!.endsWith("is used outside its usage hours."))

        // A second window from an hour before to an hour after now's time of day is added beside
        // the first and brings the app inside.
        settings.addUsageHours("com.app", yesterday.minusHours(1).millis, yesterday.plusHours(1).millis)
        manager.onForegroundAppChanged("com.app")
        waitUntil { shadowOf(app).nextStoppedService != null }

        // Another app in the foreground stops the overlay without starting a new one.
        manager.onForegroundAppChanged("com.other")
        waitUntil { shadowOf(app).nextStoppedService != null }
        assertNull(shadowOf(app).nextStartedService)

        // 22:00 - 02:00, stored as SetUsageHoursActivity stores it, two days before.
        val night = yesterday.minusDays(1).withTimeAtStartOfDay()
        // The end is 26 hours after that midnight, so it is stored as 02:00 on the following day.
        settings.addUsageHours("com.night", night.plusHours(22).millis, night.plusHours(26).millis)
        try {
            // Each time is set three days later: 23.5 gives 23:30 and 1.0 gives 01:00, both
            // inside. 12:00 is outside, and 02:00 also reads as outside, so the end is exclusive.
            mapOf(23.5 to false, 1.0 to false, 12.0 to true, 2.0 to true).forEach { (hour, outside) ->
                DateTimeUtils.setCurrentMillisFixed(night.plusDays(3).plusMinutes((hour * 60).toInt()).millis)
                assertEquals(outside, manager.isOutsideUsageHours("com.night"))
            }
        } finally {
            // Restores Joda's clock even when an assertion fails, so later tests see real time.
            DateTimeUtils.setCurrentMillisSystem()
        }
    }

    @Test
    fun bootEnqueuesThePeriodicWorkWhichStartsTheService() {
        // The startup provider that the manifest declares initialises WorkManager, as on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "in.miriren.tvusage.androidx-startup")
        // The boot broadcast is expected to enqueue the unique work named
        // BackgroundServicesTrigger.
        AppCheckerServiceBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackgroundServicesTrigger")
        // getWorkInfosForUniqueWork returns a future; the test polls until it resolves, then
        // expects exactly one entry.
        waitUntil { work.isDone }
        assertEquals(1, work.get().size)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(AppCheckerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Periodic work returns to ENQUEUED after a run, or may still be RUNNING.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackgroundServicesTrigger").get()
            .single().state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
    }

    @Test
    fun remoteUnlockServerChecksThePostedPin() = runBlocking {
        settings.setProfileSetting("PIN", "1234")
        val server = get<PinInputServer>()
        server.startServer()
        try {
            // With no callback registered, a GET reports that there is nothing to do.
            assertTrue(request("GET").contains("Nothing to do at the moment"))

            var unlocked = 0
            server.addCallback(object : PinInputServer.PinInputServerCallback {
                override fun success() { unlocked++ }
            })
            // Once a callback is registered, a GET shows the PIN form and each correct POST calls
            // success once.
            assertTrue(request("GET").contains("Enter pin"))
            assertTrue(request("POST", "pin=0000").contains("Incorrect pin!"))
            assertEquals(0, unlocked)
            assertTrue(request("POST", "pin=1234").contains("Success!"))
            assertEquals(1, unlocked)

            // Five wrong pins in a row refuse even the right one for 30 s.
            repeat(5) { request("POST", "pin=000$it") }
            assertTrue(request("POST", "pin=1234").contains("Incorrect pin!"))
            // Advances Robolectric's clock by 30 s, after which the right PIN succeeds again.
            idle(30_000)
            assertTrue(request("POST", "pin=1234").contains("Success!"))
            assertEquals(2, unlocked)
        } finally {
            // Stopping in finally frees port 8888 even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun purchaseReportedThroughTheListenerMakesTheAppPaid() {
        val manager = get<PurchaseManager>()
        assertFalse(manager.isPremiumAppPurchased())

        // Feeds an OK billing result with one acknowledged purchase to the manager's listener.
        reportPurchase()

        assertTrue(manager.isPremiumAppPurchased())
    }

    /**
     * Sends a form-encoded body only when one is given, and returns the whole response; an error
     * status makes inputStream throw, which fails the test.
     */
    private fun request(method: String, body: String? = null): String {
        val connection = URL("http://localhost:8888/unlock").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
