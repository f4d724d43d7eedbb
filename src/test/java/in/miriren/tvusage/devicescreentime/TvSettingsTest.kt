package `in`.miriren.tvusage.devicescreentime

import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.home.HomeActivity
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.settings.SettingsActivity
import `in`.miriren.tvusage.settings.SettingsViewModel
import `in`.miriren.tvusage.weeklyusage.WeeklyUsageActivity
import `in`.miriren.tvusage.widget.OverrideHoursWidget
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvSettingsTest : AppTest() {
    private val settings get() = get<SettingsRepository>()
    private val viewModel get() = get<SettingsViewModel>()

    @Test
    fun tvSettingsScreenShowsTheTvAndOpensItsScreens() {
        runBlocking {
            settings.setProfileSetting("PIN", "1234")
            settings.addUsageHours("android_tv", DateTime().withTimeAtStartOfDay().plusHours(8).millis, DateTime().withTimeAtStartOfDay().plusHours(22).millis)
            viewModel.setLimitWindow("android_tv", DateTime().minusMinutes(1).millis, DateTime().plusMinutes(30).millis)
        }
        reportPurchase()
        runBlocking { viewModel.saveScreenTime("default", "android_tv", 0, 7_200_000L) }

        val activity = Robolectric.buildActivity(AndroidTvSettingsActivity::class.java).setup().visible().get()
        assertEquals("${Build.BRAND} - ${Build.MODEL}", activity.findViewById<TextView>(R.id.android_tv_model).text)
        assertTrue(activity.findViewById<TextView>(R.id.android_tv_ip).text.matches(Regex("IP address: \\d+\\.\\d+\\.\\d+\\.\\d+")))

        val lockSwitch = activity.findViewById<SwitchMaterial>(R.id.lock_app_switch)
        waitUntil { lockSwitch.isChecked }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lock_app_switch_container).visibility)
        val usageHours = activity.findViewById<MaterialButton>(R.id.usage_hours_1_button)
        waitUntil { usageHours.visibility == View.VISIBLE }
        assertEquals("08:00 - 22:00", usageHours.text)
        val screenTimes = activity.findViewById<LinearLayout>(R.id.screentime_container)
        waitUntil { screenTimes.childCount == 1 }
        assertEquals("Every day | 2h 0m", (screenTimes.getChildAt(0) as TextView).text.toString())
        waitUntil { activity.findViewById<View>(R.id.cancel_override_time).isShown }

        listOf(R.id.apps to HomeActivity::class.java.name, R.id.settings to SettingsActivity::class.java.name,
            R.id.total_weekly_app_usage_time to WeeklyUsageActivity::class.java.name).forEach { (button, screen) ->
            activity.findViewById<View>(button).performClick()
            assertEquals(screen, shadowOf(app).nextStartedActivity.component?.className)
        }
        activity.findViewById<View>(R.id.restricted_profile).performClick()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).nextStartedActivity.action)

        lockSwitch.isChecked = false
        val verify = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP, verify.requestCode)
        assertEquals(PinActivity.PIN_MODE_VALUE_UNLOCK, verify.intent.getStringExtra(PinActivity.PIN_MODE_KEY))
        lockSwitch.isChecked = true
        assertEquals(PinActivity.PIN_MODE_VALUE_ENABLE,
            shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra(PinActivity.PIN_MODE_KEY))
    }

    @Test
    fun overrideCardShowsTheAllowedWindowUntilCancelled() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val widget = OverrideHoursWidget(activity, null)
        val card = widget.getChildAt(0)
        val end = DateTime().plusMinutes(30)
        runBlocking { viewModel.setLimitWindow("com.a", DateTime().minusSeconds(1).millis, end.millis) }

        widget.initialise("com.a")
        waitUntil { card.visibility == View.VISIBLE }
        assertEquals("Extra time allowed until ${DateTimeFormat.forPattern("HH:mm").print(end)}",
            widget.findViewById<TextView>(R.id.overide_card_message).text)

        widget.findViewById<View>(R.id.cancel_override_time).performClick()
        waitUntil { card.visibility == View.GONE }
        assertTrue(runBlocking { viewModel.getOverrideHours("com.a") }.isEmpty())
    }

    @Test
    fun noWindowABlockedAppOrALockedAppShowNoCard() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        runBlocking {
            listOf("com.blocked", "com.locked").forEach { viewModel.setLimitWindow(it, 0L, DateTime().plusHours(1).millis) }
            viewModel.saveScreenTime("default", "com.blocked", 0, 0L)
            settings.addToLockedApps("com.locked")
        }
        listOf("com.none", "com.blocked", "com.locked").forEach {
            val widget = OverrideHoursWidget(activity, null)
            widget.getChildAt(0).visibility = View.VISIBLE
            widget.initialise(it)
            waitUntil { widget.getChildAt(0).visibility == View.GONE }
        }
    }
}
