/*
 * Robolectric tests that drive AppDetailActivity for one package and check what each control does
 * to SettingsRepository, to the activities it starts, to its toasts and to its usage chart.
 * startDetail installs the package and opens the screen with the package in the extra_package_name
 * extra. It then waits until the screen has wired its last switch. Tests click views and poll with
 * waitUntil, because the screen writes and reloads in the background. When a PIN is stored, each
 * action goes through answerPin, which takes the pending PIN request, checks its code and replies
 * with success so the screen carries out the held action.
 */
package `in`.miriren.tvusage.appdetail

import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.picker.Picker
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarDataSet
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.usagehours.SetUsageHoursActivity
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppDetailTest : AppTest() {
    /**
     * A getter rather than a stored field, so the repository is fetched from Koin again on every
     * access.
     */
    private val settings get() = get<SettingsRepository>()

    /**
     * Pass install = false when the test has already installed the package with extra setup, such
     * as a launcher activity, so it is not installed a second time here.
     */
    private fun startDetail(packageName: String = "com.a", install: Boolean = true): ActivityController<AppDetailActivity> {
        if (install) installApp(packageName, "Alpha")
        val controller = Robolectric.buildActivity(AppDetailActivity::class.java,
            Intent(app, AppDetailActivity::class.java).putExtra("extra_package_name", packageName)).setup().visible()
        // The exclude switch is set up last, after the lock switch.
        waitUntil { controller.get().findViewById<View>(R.id.exclude_app_switch_container).hasOnClickListeners() }
        return controller
    }

    /** Answers the PIN screen that [activity] asked for with the given request code. */
    private fun answerPin(activity: AppDetailActivity, requestCode: Int) {
        // The PIN request is launched asynchronously; reading nextStartedActivityForResult then
        // removes it from the queue, so a later answerPin call sees only a newer request.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The request code tells the screen which held action to run on success, so each test
        // checks that it matches the control it clicked.
        assertEquals(requestCode, request.requestCode)
        assertEquals("pin_mode_value_unlock", request.intent.getStringExtra("pin_mode_key"))
        // Replying to the same intent with PIN_UNLOCK_SUCCESS is what lets the screen go on with
        // the held action.
        shadowOf(activity).receiveResult(request.intent, PinActivity.PIN_UNLOCK_SUCCESS, null)
    }

    /**
     * Stored limit for com.a in milliseconds, or null when none is set; runBlocking is needed
     * because the repository call suspends.
     */
    private fun limit() = runBlocking { settings.getScreenTimeInMillis("com.a") }

    @Test
    fun screenTimeLimitIsSetAndResetWithoutAPin() {
        val activity = startDetail().get()
        val picker = activity.findViewById<Picker>(R.id.screen_time_picker)
        // Column 0 holds hours and column 1 minutes, so 1 h 30 min is 3,600,000 + 30 × 60,000 =
        // 5,400,000 ms, the value awaited below.
        picker.setColumnValue(0, 1, false)
        picker.setColumnValue(1, 30, false)

        activity.findViewById<View>(R.id.screen_time_set_button).performClick()
        waitUntil { limit() == 5_400_000L }
        assertEquals(app.getString(R.string.screen_time_set), ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.screen_time_reset_button).performClick()
        waitUntil { limit() == null }
        // Reset clears the stored limit and also puts the hour column back to 0.
        assertEquals(0, picker.getColumnAt(0).currentValue)
    }

    @Test
    fun withAPinTheLimitIsStoredOnlyAfterThePinScreenSucceeds() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        val activity = startDetail().get()
        // Only the minute column is set, so the limit is 45 × 60,000 = 2,700,000 ms, with the hour
        // column left at 0.
        activity.findViewById<Picker>(R.id.screen_time_picker).setColumnValue(1, 45, false)

        activity.findViewById<View>(R.id.screen_time_set_button).performClick()
        // With a PIN stored, the set and reset buttons each ask for the PIN under their own
        // request code, and the limit changes only after that request is answered.
        answerPin(activity, PinActivity.PIN_UNLOCK_REQUEST_SET_TIME)
        waitUntil { limit() == 2_700_000L }

        activity.findViewById<View>(R.id.screen_time_reset_button).performClick()
        answerPin(activity, PinActivity.PIN_UNLOCK_REQUEST_RESET_TIME)
        waitUntil { limit() == null }
    }

    @Test
    fun usageHoursAreAddedAndReplacedThroughTheirScreen() {
        val controller = startDetail()
        val activity = controller.get()
        // The add button starts SetUsageHoursActivity through the application context, so its
        // intent is read from the app shadow and not as an activity result.
        activity.findViewById<View>(R.id.add_usage_hours_button).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val add = shadowOf(app).nextStartedActivity
        assertEquals(SetUsageHoursActivity::class.java.name, add.component?.className)

        // Saving 09:00 to 11:30 stores one pair of epoch milliseconds, built from today's midnight
        // plus the picked hours and minutes.
        saveWindow(add, 9, 0, 11, 30)
        val today = DateTime().withTimeAtStartOfDay()
        val first = today.plusHours(9).millis to today.plusHours(11).plusMinutes(30).millis
        assertEquals(listOf(first), runBlocking { settings.getUsageHours("com.a") })

        // The window buttons are refreshed on resume, so the screen is paused and resumed before
        // they are read.
        controller.pause().resume()
        val windowButton = activity.findViewById<MaterialButton>(R.id.usage_hours_1_button)
        waitUntil { windowButton.visibility == View.VISIBLE }
        assertEquals("09:00 - 11:30", windowButton.text)

        windowButton.performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val update = shadowOf(app).nextStartedActivity
        // Clicking an existing window opens the same screen in update mode, with that window's
        // start in SET_USAGE_HOURS_MODE_UPDATE_START; the default 0 would show the extra is
        // missing.
        assertEquals(first.first, update.getLongExtra("SET_USAGE_HOURS_MODE_UPDATE_START", 0))
        saveWindow(update, 18, 0, 20, 0)
        // Saving through the update intent replaces the 09:00 window instead of adding a second
        // one, so the list still has a single entry.
        assertEquals(listOf(today.plusHours(18).millis to today.plusHours(20).millis), runBlocking { settings.getUsageHours("com.a") })

        // Two more windows written straight to the repository make three stored, and after the
        // next resume the add button is hidden.
        runBlocking {
            settings.addUsageHours("com.a", 1L, 2L)
            settings.addUsageHours("com.a", 3L, 4L)
        }
        controller.pause().resume()
        waitUntil { activity.findViewById<View>(R.id.add_usage_hours_button).visibility == View.GONE }
    }

    /**
     * Runs the hours screen from the intent it was started with. Callers read the repository as
     * soon as this returns, counting on the screen finishing only after its save.
     */
    private fun saveWindow(intent: Intent, fromHour: Int, fromMinute: Int, toHour: Int, toMinute: Int) {
        val screen = Robolectric.buildActivity(SetUsageHoursActivity::class.java, intent).setup().get()
        screen.findViewById<TimePicker>(R.id.start_time_picker).apply { hour = fromHour; minute = fromMinute }
        screen.findViewById<TimePicker>(R.id.end_time_picker).apply { hour = toHour; minute = toMinute }
        screen.findViewById<View>(R.id.save_usage_hours_button).performClick()
        waitUntil { screen.isFinishing }
    }

    @Test
    fun withAPinAddingUsageHoursAsksThePinScreenFirst() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        val activity = startDetail().get()
        activity.findViewById<View>(R.id.add_usage_hours_button).performClick()
        answerPin(activity, PinActivity.PIN_UNLOCK_REQUEST_ADD_USAGE_HOURS)
        assertEquals(SetUsageHoursActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun appLockAsksToSetAPinFirstWhenThereIsNone() {
        val activity = startDetail().get()
        // With no PIN stored, the lock switch does not lock at once. It shows a dialog whose
        // positive button opens PinActivity in set mode, and the app stays unlocked.
        activity.findViewById<View>(R.id.lock_app_switch_container).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle() runs the work posted by the dialog click before the started activity is read.
        idle()

        val pin = shadowOf(app).nextStartedActivity
        assertEquals(PinActivity::class.java.name, pin.component?.className)
        assertEquals("pin_mode_value_set", pin.getStringExtra("pin_mode_key"))
        assertFalse(runBlocking { settings.isAppLocked("com.a") })
    }

    @Test
    fun appLockWithAPinLocksAndUnlocksAfterThePinCheck() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        val activity = startDetail().get()
        // Locking and unlocking use the same PIN_UNLOCK_REQUEST_LOCK_APP code; each click flips
        // the stored state once the PIN check succeeds.
        activity.findViewById<View>(R.id.lock_app_switch_container).performClick()
        answerPin(activity, PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP)
        waitUntil { runBlocking { settings.isAppLocked("com.a") } }

        activity.findViewById<View>(R.id.lock_app_switch_container).performClick()
        answerPin(activity, PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP)
        waitUntil { !runBlocking { settings.isAppLocked("com.a") } }
    }

    @Test
    fun excludeSwitchAddsAndRemovesTheApp() {
        val activity = startDetail().get()
        val container = activity.findViewById<View>(R.id.exclude_app_switch_container)
        // Each click flips the excluded state; adding the app also shows the
        // excluded_app_moved_to_bottom toast.
        container.performClick()
        waitUntil { runBlocking { settings.isAppExcluded("com.a") } }
        assertEquals(app.getString(R.string.excluded_app_moved_to_bottom), ShadowToast.getTextOfLatestToast())
        container.performClick()
        waitUntil { !runBlocking { settings.isAppExcluded("com.a") } }
    }

    @Test
    fun chartShowsTheLastThreeDaysRedAboveTheLimit() {
        val today = DateTime().withTimeAtStartOfDay()
        // Sessions of 10, 40 and 20 minutes for today, yesterday and two days ago. Today's starts
        // at midnight and the older ones start one hour after their midnight.
        listOf(0 to 10L, 1 to 40L, 2 to 20L).forEach { (daysAgo, minutes) ->
            val start = today.minusDays(daysAgo).millis + (if (daysAgo == 0) 0 else 3_600_000)
            usageEvent("com.a", start, MOVE_TO_FOREGROUND)
            usageEvent("com.a", start + minutes * 60_000, MOVE_TO_BACKGROUND)
        }
        // A 30-minute limit: only yesterday's 40 minutes exceed it, so only the middle bar gets
        // color_error.
        runBlocking { settings.addScreenTime(packageName = "com.a", timeInMillis = 1_800_000L) }

        val chart = startDetail().get().findViewById<BarChart>(R.id.bar_chart)
        // The chart holds one data set per day, each with a single entry whose y is the minutes
        // used.
        waitUntil { chart.data.dataSets.size == 3 }
        val sets = chart.data.dataSets.map { it as BarDataSet }
        assertEquals(listOf(10f, 40f, 20f), sets.map { it.entries.single().y })
        assertEquals(listOf(R.color.color_primary, R.color.color_error, R.color.color_primary).map(app::getColor), sets.map { it.color })
        // The x-axis formatter turns day offsets 0, 1 and 2 into these labels, and the bar
        // formatter prints minutes, so 40 becomes 40m.
        assertEquals(listOf("Today", "Yesterday", "2 days ago"), listOf(0f, 1f, 2f).map { chart.xAxis.valueFormatter!!.getAxisLabel(it, chart.xAxis) })
        assertEquals("40m", chart.data.valueFormatter!!.getBarLabel(sets[1].entries.single()))
    }

    @Test
    fun openAppAndAppInfoButtonsStartTheirIntents() {
        // com.nolaunch is installed without any launcher activity, so the open button is hidden.
        assertEquals(View.GONE, startDetail("com.nolaunch").get().findViewById<View>(R.id.open_app_button).visibility)
        installApp("com.a", "Alpha")
        val main = ComponentName("com.a", "com.a.Main")
        // The launcher activity is registered after com.a is installed, and startDetail is told
        // not to install the package again.
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = startDetail(install = false).get()

        activity.findViewById<View>(R.id.open_app_button).performClick()
        // The open button starts the package's MAIN/LAUNCHER activity; the app info button opens
        // the system details page with a package: URI.
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
        activity.findViewById<View>(R.id.app_info_button).performClick()
        val info = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        assertEquals("package:com.a", info.dataString)
        // Each click starts exactly one activity, so the queue is empty afterwards.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
