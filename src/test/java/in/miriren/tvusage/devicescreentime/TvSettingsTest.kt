/*
 * Robolectric tests for AndroidTvSettingsActivity, which handles the TV itself under the package
 * name android_tv, and for OverrideHoursWidget on its own. Each test seeds SettingsRepository or
 * SettingsViewModel, then starts the screen or initialises the widget. It polls with waitUntil
 * until the views show the loaded state. The lock switch test runs PinActivity with the intent the
 * screen sent and then returns a result to the screen, so both sides of the PIN exchange are
 * exercised.
 */
package `in`.miriren.tvusage.devicescreentime

import android.app.Activity
import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarDataSet
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.home.HomeActivity
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.settings.SettingsActivity
import `in`.miriren.tvusage.settings.SettingsViewModel
import `in`.miriren.tvusage.usagehours.SetUsageHoursActivity
import `in`.miriren.tvusage.weeklyusage.WeeklyUsageActivity
import `in`.miriren.tvusage.widget.OverrideHoursWidget
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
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
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class TvSettingsTest : AppTest() {
    /**
     * Both are getters, so Koin is asked again on each access.
     */
    private val settings get() = get<SettingsRepository>()
    private val viewModel get() = get<SettingsViewModel>()

    @Test
    fun tvSettingsScreenShowsTheTvAndOpensItsScreens() {
        runBlocking {
            settings.setProfileSetting("PIN", "1234")
            // One usage window for the TV from 08:00 to 22:00 today, shown later as 08:00 - 22:00.
            settings.addUsageHours("android_tv", DateTime().withTimeAtStartOfDay().plusHours(8).millis, DateTime().withTimeAtStartOfDay().plusHours(22).millis)
            // This override window began a minute ago and ends in 30 minutes, so it is active now,
            // which is why the cancel button is expected to show.
            viewModel.setLimitWindow("android_tv", DateTime().minusMinutes(1).millis, DateTime().plusMinutes(30).millis)
        }
        reportPurchase()
        // A 7,200,000 ms limit is 7,200,000 / 3,600,000 = 2 hours; with day 0 it is listed as
        // Every day | 2h 0m.
        runBlocking { viewModel.saveScreenTime("default", "android_tv", 0, 7_200_000L) }

        val activity = Robolectric.buildActivity(AndroidTvSettingsActivity::class.java).setup().visible().get()
        // The model line is Build.BRAND and Build.MODEL joined by a dash; the IP line must hold a
        // dotted four-part address.
        assertEquals("${Build.BRAND} - ${Build.MODEL}", activity.findViewById<TextView>(R.id.android_tv_model).text)
        assertTrue(activity.findViewById<TextView>(R.id.android_tv_ip).text.matches(Regex("IP address: \\d+\\.\\d+\\.\\d+\\.\\d+")))

        val lockSwitch = activity.findViewById<SwitchMaterial>(R.id.lock_app_switch)
        // With a PIN stored, the lock switch ends up checked once its state has loaded.
        waitUntil { lockSwitch.isChecked }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lock_app_switch_container).visibility)
        val usageHours = activity.findViewById<MaterialButton>(R.id.usage_hours_1_button)
        waitUntil { usageHours.visibility == View.VISIBLE }
        assertEquals("08:00 - 22:00", usageHours.text)
        val screenTimes = activity.findViewById<LinearLayout>(R.id.screentime_container)
        waitUntil { screenTimes.childCount == 1 }
        assertEquals("Every day | 2h 0m", (screenTimes.getChildAt(0) as TextView).text.toString())
        waitUntil { activity.findViewById<View>(R.id.cancel_override_time).isShown }

        // Each button starts its screen through the application context. nextStartedActivity
        // removes the intent it reads, so every check sees only its own click.
        listOf(R.id.apps to HomeActivity::class.java.name, R.id.settings to SettingsActivity::class.java.name,
            R.id.total_weekly_app_usage_time to WeeklyUsageActivity::class.java.name).forEach { (button, screen) ->
            activity.findViewById<View>(button).performClick()
            assertEquals(screen, shadowOf(app).nextStartedActivity.component?.className)
        }
        activity.findViewById<View>(R.id.restricted_profile).performClick()
        // The restricted profile button opens the system security settings.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun lockSwitchOffRemovesThePinOnThePinScreenAndOnAsksForANewOne() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        val activity = Robolectric.buildActivity(AndroidTvSettingsActivity::class.java).setup().get()
        val lockSwitch = activity.findViewById<SwitchMaterial>(R.id.lock_app_switch)
        waitUntil { lockSwitch.isChecked }

        // Turning the switch off while a PIN is stored asks for the PIN under
        // PIN_UNLOCK_REQUEST_LOCK_APP.
        lockSwitch.isChecked = false
        val disable = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP, disable.requestCode)
        // The real PinActivity is run with that intent; entering the stored PIN and confirming
        // removes the PIN from the repository.
        val pinScreen = Robolectric.buildActivity(PinActivity::class.java, disable.intent).setup()
        pinScreen.get().type("1234")
        pinScreen.get().findViewById<View>(R.id.pin_action).performClick()
        waitUntil { pinScreen.get().isFinishing }
        // The PIN screen is taken through pause, stop and destroy before the stored PIN is
        // checked.
        pinScreen.pause().stop().destroy()
        assertNull(runBlocking { settings.getProfileSetting("PIN") })
        // A cancelled result, arriving after the PIN is gone, leaves the switch off.
        shadowOf(activity).receiveResult(disable.intent, Activity.RESULT_CANCELED, null)
        assertFalse(lockSwitch.isChecked)

        // Turning the switch on with no PIN stored asks for a new one in PIN_MODE_VALUE_ENABLE
        // mode.
        lockSwitch.isChecked = true
        val enable = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PinActivity.PIN_MODE_VALUE_ENABLE, enable.getStringExtra(PinActivity.PIN_MODE_KEY))

        // Result 1002 puts the switch back without opening another PIN screen.
        shadowOf(activity).receiveResult(enable, PinActivity.PIN_UNLOCK_SUCCESS, null)
        assertFalse(lockSwitch.isChecked)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun tvUsageHoursAreAddedThroughTheWidgetAfterThePinWhenOneIsSet() {
        val controller = Robolectric.buildActivity(AndroidTvSettingsActivity::class.java).setup()
        val activity = controller.get()
        // Waits for the next request the screen starts for a result, then removes it from the
        // queue.
        fun nextStarted(): ShadowActivity.IntentForResult {
            waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            return shadowOf(activity).nextStartedActivityForResult
        }
        // Without a PIN, the add button opens SetUsageHoursActivity directly, with android_tv as
        // the package.
        activity.findViewById<View>(R.id.add_usage_hours_button).performClick()
        val add = nextStarted().intent
        assertEquals("android_tv", add.getStringExtra("SET_USAGE_HOURS_PACKAGE_NAME"))
        val screen = Robolectric.buildActivity(SetUsageHoursActivity::class.java, add).setup().get()
        screen.findViewById<TimePicker>(R.id.start_time_picker).apply { hour = 9; minute = 0 }
        screen.findViewById<TimePicker>(R.id.end_time_picker).apply { hour = 11; minute = 30 }
        screen.findViewById<View>(R.id.save_usage_hours_button).performClick()
        waitUntil { screen.isFinishing }
        // The window buttons refresh on resume.
        controller.pause().resume()
        val window = activity.findViewById<MaterialButton>(R.id.usage_hours_1_button)
        waitUntil { window.visibility == View.VISIBLE }
        assertEquals("09:00 - 11:30", window.text)

        // Once a PIN exists, the same button first asks for it with
        // PIN_UNLOCK_REQUEST_ADD_USAGE_HOURS, and the hours screen opens only after a success
        // result.
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        activity.findViewById<View>(R.id.add_usage_hours_button).performClick()
        val request = nextStarted()
        assertEquals(PinActivity.PIN_UNLOCK_REQUEST_ADD_USAGE_HOURS, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, PinActivity.PIN_UNLOCK_SUCCESS, null)
        assertEquals(add.component, nextStarted().intent.component)
    }

    @Test
    fun lastDaysChartShowsTheUsageOfAllAppsForTheTv() {
        val today = DateTime().withTimeAtStartOfDay().millis
        // com.a runs from midnight for 10 minutes and com.b from 00:20 for 20 minutes, since each
        // start is offset by i × 1,200,000 ms. Today's TV bar is their sum, 30.
        listOf("com.a" to 10L, "com.b" to 20L).forEachIndexed { i, (packageName, minutes) ->
            usageEvent(packageName, today + i * 1_200_000, MOVE_TO_FOREGROUND)
            usageEvent(packageName, today + i * 1_200_000 + minutes * 60_000, MOVE_TO_BACKGROUND)
        }
        val chart = Robolectric.buildActivity(AndroidTvSettingsActivity::class.java).setup().get()
            .findViewById<BarChart>(R.id.bar_chart)
        waitUntil { chart.data.dataSets.size == 3 }
        assertEquals(30f, (chart.data.dataSets[0] as BarDataSet).entries.single().y)
    }

    @Test
    fun overrideCardShowsTheAllowedWindowUntilCancelled() {
        // The widget is built directly inside a bare activity; its first child is the card it
        // shows or hides.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val widget = OverrideHoursWidget(activity, null)
        val card = widget.getChildAt(0)
        val end = DateTime().plusMinutes(30)
        // A window from one second ago to 30 minutes from now is active, so the card appears with
        // the end time printed as HH:mm.
        runBlocking { viewModel.setLimitWindow("com.a", DateTime().minusSeconds(1).millis, end.millis) }

        widget.initialise("com.a")
        waitUntil { card.visibility == View.VISIBLE }
        assertEquals("Extra time allowed until ${DateTimeFormat.forPattern("HH:mm").print(end)}",
            widget.findViewById<TextView>(R.id.overide_card_message).text)

        // Cancelling hides the card and leaves no override hours stored for the package.
        widget.findViewById<View>(R.id.cancel_override_time).performClick()
        waitUntil { card.visibility == View.GONE }
        assertTrue(runBlocking { viewModel.getOverrideHours("com.a") }.isEmpty())
    }

    @Test
    fun noWindowABlockedAppOrALockedAppShowNoCard() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Both packages get an active window; com.blocked also gets a 0 ms daily limit, and
        // com.locked is locked.
        runBlocking {
            listOf("com.blocked", "com.locked").forEach { viewModel.setLimitWindow(it, 0L, DateTime().plusHours(1).millis) }
            viewModel.saveScreenTime("default", "com.blocked", 0, 0L)
            settings.addToLockedApps("com.locked")
        }
        listOf("com.none", "com.blocked", "com.locked").forEach {
            val widget = OverrideHoursWidget(activity, null)
            // The card is forced visible first, so the wait shows that initialise hides it for a
            // package with no window, a blocked one and a locked one.
            widget.getChildAt(0).visibility = View.VISIBLE
            widget.initialise(it)
            waitUntil { widget.getChildAt(0).visibility == View.GONE }
        }
    }
}
