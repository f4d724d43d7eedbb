/*
 * Exercises ScreenAlertActivity, which offers ways to extend an app's allowance. Each test starts
 * it with the package, message, help text and AlertMode extras, then presses an allow button or
 * submits the custom-minutes field. It then reads back, through SettingsViewModel, the override
 * window stored for the app. Without a PIN the window is stored at once and the screen finishes;
 * with one it is stored only after PinActivity returns success. Other tests check the layout on a
 * TV-sized screen, the periodic recheck that closes the alert, and the open-app and new-intent
 * paths.
 */
package `in`.miriren.tvusage.screenalert

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.home.HomeActivity
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.settings.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ScreenAlertActivityTest : AppTest() {

    /**
     * Installs com.a as "Alpha" first so the screen can load its icon; AppScreentime is the
     * default mode.
     */
    private fun startAlert(mode: ScreenAlertActivity.AlertMode = ScreenAlertActivity.AlertMode.AppScreentime): ScreenAlertActivity {
        installApp("com.a", "Alpha")
        val intent = Intent(app, ScreenAlertActivity::class.java)
            .putExtra("EXTRA_PACKAGE_NAME", "com.a")
            .putExtra("EXTRA_MESSAGE", "Screen time is over")
            .putExtra("EXTRA_HELP_MESSAGE", "Ask a parent")
            .putExtra("EXTRA_MODE", mode)
        return Robolectric.buildActivity(ScreenAlertActivity::class.java, intent).setup().get()
    }

    private fun ScreenAlertActivity.view(id: Int) = findViewById<View>(id)

    /** The window stored for the app, in minutes from its start. */
    private fun allowedMinutes(packageName: String = "com.a") = runBlocking {
        // Converts the single stored window to minutes, so a 900 000 ms window gives 15.0; returns
        // null when there is no window, and singleOrNull also gives null if more than one is
        // stored.
        get<SettingsViewModel>().getOverrideHours(packageName).singleOrNull()?.let { (it.endTime - it.startTime) / 60_000.0 }
    }

    @Test
    fun showsTheMessageAndAllowsFifteenMinutesWithoutAPin() {
        val activity = startAlert()
        assertEquals("Screen time is over", (activity.view(R.id.time_used) as TextView).text)
        assertEquals("Ask a parent", (activity.view(R.id.help_message) as TextView).text)
        assertNotNull((activity.view(R.id.app_icon) as ImageView).drawable)
        assertEquals("Allow 15 more minutes", (activity.view(R.id.add_15_mins_button) as TextView).text)

        // Without a PIN, the click stores the window right away and closes the screen.
        activity.view(R.id.add_15_mins_button).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(15.0, allowedMinutes()!!, 0.01)
    }

    @Test
    fun eachAllowButtonStoresItsWindow() {
        // One run per button: 30 and 60 minutes, then unlimited, which is checked with isUnlimited
        // instead of a window length.
        listOf(R.id.add_30_mins_button to 30.0, R.id.add_1_hour_button to 60.0, R.id.add_unlimited to null).forEachIndexed { i, (button, minutes) ->
            val activity = startAlert(ScreenAlertActivity.AlertMode.DeviceScreentime.takeIf { i == 1 } ?: ScreenAlertActivity.AlertMode.AppUsageHours)
            activity.view(button).performClick()
            waitUntil { activity.isFinishing }
            val key = if (i == 1) "android_tv" else "com.a"
            if (minutes != null) assertEquals(minutes, allowedMinutes(key)!!, 0.01)
            else assertTrue(runBlocking { get<SettingsViewModel>().isUnlimited(key) })
        }
    }

    @Test
    fun customMinutesNeedANumber() {
        val activity = startAlert()
        // Pressing the end icon with an empty field must only toast a prompt and keep the screen
        // open.
        activity.view(R.id.add_custom).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertEquals(app.getString(R.string.enter_minutes_to_add), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        (activity.view(R.id.add_custom_edit_text) as EditText).apply {
            setText("20")
            // The keyboard's Done action submits the field just as the end icon does.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        waitUntil { activity.isFinishing }
        // The stored window is capped at the minutes left in the day, so 20 is expected only when
        // at least 20 minutes remain.
        assertTrue(abs(allowedMinutes()!! - minOf(20, activity.minutesUntilEndOfDay())) < 0.01)
    }

    /**
     * A TV-sized landscape screen with native graphics, so views get real sizes and positions for
     * the bounds check.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyControlShowsOnATvScreenAndTheCustomFieldsEndIconStoresItsMinutes() {
        val activity = startAlert()
        idle()
        val screen = activity.window.decorView
        listOf(R.id.add_15_mins_button, R.id.add_30_mins_button, R.id.add_1_hour_button, R.id.add_unlimited,
            R.id.add_custom, R.id.open_tvusage_app).map { activity.view(it) }.forEach {
            // Each control must be shown and lie wholly inside the decor view, its top-left corner
            // at non-negative window coordinates.
            val at = IntArray(2).also(it::getLocationInWindow)
            assertTrue(it.isShown && at[0] >= 0 && at[1] >= 0 && at[0] + it.width <= screen.width && at[1] + it.height <= screen.height)
        }

        (activity.view(R.id.add_custom_edit_text) as EditText).setText("20")
        activity.view(R.id.add_custom).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(abs(allowedMinutes()!! - minOf(20, activity.minutesUntilEndOfDay())) < 0.01)
    }

    @Test
    fun withAPinTheWindowIsStoredAfterThePinScreenSucceeds() {
        runBlocking { get<SettingsRepository>().setProfileSetting("PIN", "1234") }
        val activity = startAlert()
        // With a PIN set, the click only launches PinActivity for a result, and no window exists
        // until success is delivered back.
        activity.view(R.id.add_30_mins_button).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1008, request.requestCode)
        assertEquals(PinActivity::class.java.name, request.intent.component?.className)
        assertEquals(null, allowedMinutes())

        // Delivering PIN_UNLOCK_SUCCESS for that request stores the 30-minute window and closes
        // the screen.
        shadowOf(activity).receiveResult(request.intent, PinActivity.PIN_UNLOCK_SUCCESS, null)
        waitUntil { activity.isFinishing }
        assertEquals(30.0, allowedMinutes()!!, 0.01)
    }

    @Test
    fun closesWithinAPollOnceTheReasonNoLongerHolds() {
        val now = DateTime()
        // A window that ended two hours ago leaves the alert's reason in place.
        runBlocking { get<SettingsRepository>().addUsageHours("com.a", now.minusHours(3).millis, now.minusHours(2).millis) }
        val activity = startAlert(ScreenAlertActivity.AlertMode.AppUsageHours)
        // Advances the main looper past one five-second poll; the sleep lets any background check
        // finish before the looper is drained again, and the alert must still be open.
        idle(5_100)
        Thread.sleep(300)
        idle()
        assertFalse(activity.isFinishing)

        // A window covering now removes the reason, so the next poll must close the alert.
        runBlocking { get<SettingsRepository>().addUsageHours("com.a", now.minusHours(1).millis, now.plusHours(1).millis) }
        idle(5_000)
        waitUntil { activity.isFinishing }
    }

    @Test
    fun openButtonOpensTheAppAndANewAlertClosesThisOne() {
        // Started with only the package extra: no message, help text or mode.
        val controller = Robolectric.buildActivity(ScreenAlertActivity::class.java, Intent(app, ScreenAlertActivity::class.java)
            .putExtra("EXTRA_PACKAGE_NAME", "com.a")).setup()
        controller.get().view(R.id.open_tvusage_app).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A new intent reaching a running alert must toast locking_screen and finish this
        // instance.
        controller.newIntent(Intent(app, ScreenAlertActivity::class.java))
        assertEquals(app.getString(R.string.locking_screen), ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
    }
}
