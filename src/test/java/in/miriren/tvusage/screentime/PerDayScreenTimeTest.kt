/*
 * Covers per-day screen-time limits for one app. SetScreenTimeActivity shows one row per day, day
 * 0 meaning every day and 1 to 7 single days; it saves what is typed and can clear it.
 * ScreenTimeWidget lists the saved limits once a purchase is reported. Limits are read and written
 * through SettingsViewModel as (day, millis) pairs for the "default" profile, with
 * SettingsRepository's per-app screen time checked alongside. Saving waits for PinActivity's
 * success when a PIN is set, and each check after a change polls with waitUntil.
 */
package `in`.miriren.tvusage.screentime

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.settings.SettingsViewModel
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class PerDayScreenTimeTest : AppTest() {
    private val viewModel get() = get<SettingsViewModel>()

    private fun startScreen(): ActivityController<SetScreenTimeActivity> {
        // The app must be installed so the title can show its label, "Alpha".
        installApp("com.a", "Alpha")
        val controller = Robolectric.buildActivity(SetScreenTimeActivity::class.java,
            Intent(app, SetScreenTimeActivity::class.java).putExtra(AppPackage, "com.a")).setup()
        // Rows are built after the saved limits load; waiting for at least one avoids reading an
        // empty container.
        waitUntil { rows(controller.get()).isNotEmpty() }
        return controller
    }

    /**
     * Collects every child of the input container in screen order; the cast expects the container
     * to hold only ScreenTimeInputWidget rows.
     */
    private fun rows(activity: SetScreenTimeActivity) = activity.findViewById<LinearLayout>(R.id.screen_time_input_container)
        .let { container -> (0 until container.childCount).map { container.getChildAt(it) as ScreenTimeInputWidget } }

    private fun ScreenTimeInputWidget.enter(hours: Int, minutes: Int) {
        findViewById<EditText>(R.id.hours_input).setText(hours.toString())
        findViewById<EditText>(R.id.minutes_input).setText(minutes.toString())
    }

    /**
     * The app's saved limits as (day, millis) pairs, in the order the view model returns them.
     */
    private fun screenTimes() = runBlocking { viewModel.getScreenTimes("com.a") }

    @Test
    fun everyDayLimitIsSavedAsTheAppsLimitAndCleared() {
        val activity = startScreen().get()
        assertEquals("Screen time of Alpha", activity.findViewById<TextView>(R.id.title_text_view).text)
        val row = rows(activity).single()
        // With nothing saved, the screen offers a single every-day row, day 0.
        assertEquals(0, row.dayOfWeek)

        row.enter(1, 30)
        activity.findViewById<View>(R.id.set_screen_time_button).performClick()
        // 1 h 30 min = 90 × 60 000 = 5 400 000 ms saved under day 0, which also becomes the app's
        // plain screen-time limit.
        waitUntil { screenTimes() == listOf(0 to 5_400_000L) }
        assertEquals(5_400_000L, runBlocking { get<SettingsRepository>().getScreenTimeInMillis("com.a") })

        // Saving showed the screen again; clear on a screen that shows the saved limit.
        val shown = startScreen().get()
        // The reopened screen splits the stored millis back into 1 hour and 30 minutes.
        assertEquals(listOf(1, 30), rows(shown).single().let { listOf(it.hours, it.minutes) })
        shown.findViewById<View>(R.id.clear_screen_time_button).performClick()
        waitUntil { screenTimes().isEmpty() }
    }

    @Test
    fun sevenSavedDaysShowAsEachDayAndSaveAgain() {
        // Day d gets d × 10 minutes, so day 1 holds 600 000 ms and shows as 0 h 10 min.
        runBlocking { (1..7).forEach { viewModel.saveScreenTime("default", "com.a", it, it * 600_000L) } }
        val activity = startScreen().get()
        val rows = rows(activity)
        assertEquals((1..7).toList(), rows.map { it.dayOfWeek })
        assertEquals(listOf(0, 10), rows.first().let { listOf(it.hours, it.minutes) })

        // Day 7 becomes 2 h, 7 200 000 ms; saving keeps all seven entries.
        rows.last().enter(2, 0)
        activity.findViewById<View>(R.id.set_screen_time_button).performClick()
        waitUntil { screenTimes().lastOrNull() == 7 to 7_200_000L }
        assertEquals(7, screenTimes().size)

        activity.findViewById<View>(R.id.every_day_screen_time_button).performClick()
        activity.findViewById<View>(R.id.every_day_screen_time_button).performClick()
        // After two presses, only the every-day row is shown.
        assertEquals(listOf(0), rows(activity).map { it.dayOfWeek })
    }

    @Test
    fun withAPinSavingWaitsForThePinScreen() {
        runBlocking { get<SettingsRepository>().setProfileSetting("PIN", "1234") }
        val activity = startScreen().get()
        // 45 minutes is 2 700 000 ms, held back until the PIN screen succeeds.
        rows(activity).single().enter(0, 45)
        activity.findViewById<View>(R.id.set_screen_time_button).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // This request code marks the PIN result as belonging to a pending save.
        assertEquals(PinActivity.PIN_UNLOCK_REQUEST_SET_TIME, request.requestCode)
        assertTrue(screenTimes().isEmpty())

        shadowOf(activity).receiveResult(request.intent, PinActivity.PIN_UNLOCK_SUCCESS, null)
        waitUntil { screenTimes() == listOf(0 to 2_700_000L) }
    }

    @Test
    fun widgetShowsTheSavedDaysOfAPaidAppInDayOrder() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Built in code with a null attribute set inside a plain activity, not inflated from a
        // layout.
        val widget = ScreenTimeWidget(activity, null)
        fun texts() = widget.findViewById<LinearLayout>(R.id.screentime_container)
            .let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } }
        runBlocking {
            viewModel.saveScreenTime("default", "com.a", 3, 2_700_000L)
            viewModel.saveScreenTime("default", "com.a", 0, 5_400_000L)
        }

        widget.initialise("com.a")
        waitUntil { texts().isNotEmpty() }
        // Before a purchase is reported, only the not-set text shows, even though two days are
        // saved.
        assertEquals(listOf(app.getString(R.string.screentime_not_set)), texts())

        reportPurchase()
        widget.initialise("com.a")
        waitUntil { texts().size == 2 }
        // Every day (day 0) is listed before Wednesday (day 3): 5 400 000 ms prints as 1h 30m and
        // 2 700 000 ms as 0h 45m.
        assertEquals(listOf("Every day | 1h 30m", "Wednesday | 0h 45m"), texts())

        // The configure button opens SetScreenTimeActivity with the package in EXTRA_PACKAGE_NAME.
        widget.findViewById<View>(R.id.configure_screen_time).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SetScreenTimeActivity::class.java.name, started.component?.className)
        assertEquals("com.a", started.getStringExtra("EXTRA_PACKAGE_NAME"))

        // Once the limits are cleared, reinitialising must fall back to the not-set text.
        runBlocking { viewModel.clearScreenTimes("com.a") }
        widget.initialise("com.a")
        waitUntil { texts() == listOf(app.getString(R.string.screentime_not_set)) }
    }

    @Test
    fun widgetSaysABlockedAppHasNoScreenTimeToSet() {
        reportPurchase()
        // A zero every-day limit counts as a blocked app: the widget shows the not-applicable
        // text, keeps the configure button from being visible and starts nothing.
        runBlocking { viewModel.saveScreenTime("default", "com.a", 0, 0L) }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val widget = ScreenTimeWidget(activity, null)

        widget.initialise("com.a")
        val container = widget.findViewById<LinearLayout>(R.id.screentime_container)
        waitUntil { container.childCount == 1 }
        assertEquals(app.getString(R.string.screentime_not_applicable_blocked_app), (container.getChildAt(0) as TextView).text)
        assertFalse(widget.findViewById<View>(R.id.configure_screen_time).visibility == View.VISIBLE)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
