/*
 * Drives PinActivity through each mode chosen by the "pin_mode_key" extra and checks what each
 * leaves behind: a stored PIN, an activity result, the static unlock fields on AppCheckerService,
 * or a launch of the home screen. Digits go in through AppTest's type helper and are submitted
 * with the pin_action view. Stored values are checked through SettingsRepository's "PIN" profile
 * setting. A phone-style unlock is also tried by POSTing a form to the server that the unlock
 * screen advertises on port 8888.
 */
package `in`.miriren.tvusage.pin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.adminPin
import `in`.miriren.tvusage.appcheck.AppCheckerService
import `in`.miriren.tvusage.repo.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PinActivityTest : AppTest() {
    /**
     * A getter, so each use asks Koin again for the repository of the current test's app.
     */
    private val settings get() = get<SettingsRepository>()

    /** Starts PinActivity in [mode] as its callers do, runs [block] and destroys it (stopping its server). */
    private fun withPinScreen(mode: String, block: (ActivityController<PinActivity>) -> Unit) {
        val controller = Robolectric.buildActivity(PinActivity::class.java,
            Intent(app, PinActivity::class.java).putExtra("pin_mode_key", mode)).setup()
        try {
            block(controller)
        } finally {
            controller.pause().stop().destroy()
        }
    }

    /**
     * Reads the digits PinView currently holds, used to check the keypad's four-digit cap.
     */
    private val Activity.typedPin get() = findViewById<PinView>(R.id.pin_view).pin

    private fun Activity.submit() = findViewById<View>(R.id.pin_action).performClick()

    @Test
    fun setModeSavesTheTypedPin() = withPinScreen("pin_mode_value_set") {
        val activity = it.get()
        activity.type("4321")
        activity.submit()
        // The screen finishes after saving, so waiting for isFinishing orders the read after the
        // write.
        waitUntil { activity.isFinishing }
        assertEquals("4321", runBlocking { settings.getProfileSetting("PIN") })
    }

    @Test
    fun unlockModeAnswersSuccessOnlyForTheRightPin() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        withPinScreen("pin_mode_value_unlock") {
            val activity = it.get()
            // The advertised address ends with the port that post() connects to, and a QR image is
            // shown for the phone route.
            assertTrue(activity.findViewById<TextView>(R.id.unlock_from_mobile_text_view).text.endsWith(":8888"))
            assertNotNull(activity.findViewById<ImageView>(R.id.qr_code_image_view).drawable)
            // Close is hidden in plain unlock mode, unlike unlock_app mode, where it leads home.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.close_action).visibility)

            // One digit off the stored 1234; the screen must toast the incorrect message and stay
            // open.
            activity.type("1235")
            activity.submit()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.pin_incorrect) }
            assertFalse(activity.isFinishing)

            // Removing one digit turns 1235 into 123, and typing 4 then gives the right 1234.
            activity.findViewById<View>(R.id.delete_left_button).performClick()
            activity.type("4")
            activity.submit()
            waitUntil { activity.isFinishing }
            assertEquals(PinActivity.PIN_UNLOCK_SUCCESS, shadowOf(activity).resultCode)
        }
    }

    @Test
    fun unlockAppModeMarksTheAppAsRecentlyUnlocked() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        // These statics outlive a single test, so they are reset first; unlock_app mode must copy
        // the package from APP_UNLOCK_CURRENTLY_IN_PROGRESS into APP_RECENTLY_UNLOCKED on success.
        AppCheckerService.APP_RECENTLY_UNLOCKED = null
        AppCheckerService.APP_UNLOCK_CURRENTLY_IN_PROGRESS = "com.locked"
        withPinScreen("pin_mode_value_unlock_app") {
            val activity = it.get()
            activity.type("1234")
            activity.submit()
            waitUntil { activity.isFinishing }
            assertEquals("com.locked", AppCheckerService.APP_RECENTLY_UNLOCKED)
        }
    }

    @Test
    fun closeAndBackInUnlockAppModeGoToTheLauncher() {
        // In unlock_app mode, both Close and Back must start an intent with the HOME category,
        // leaving the locked app; Back in plain unlock mode starts nothing.
        withPinScreen("pin_mode_value_unlock_app") {
            it.get().findViewById<View>(R.id.close_action).performClick()
            assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
            assertTrue(it.get().isFinishing)
        }
        withPinScreen("pin_mode_value_unlock_app") {
            it.get().onBackPressed()
            assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        }
        withPinScreen("pin_mode_value_unlock") {
            it.get().onBackPressed()
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun disableModeTakesTheAdminPinAndRemovesPinAndLocks() {
        runBlocking {
            settings.setProfileSetting("PIN", "1234")
            settings.addToLockedApps("com.locked")
        }
        withPinScreen("pin_mode_value_disable") {
            val activity = it.get()
            // Any wrong four digits: "0000" unless that happens to be the admin PIN, in which case
            // "9999".
            activity.type("0000".takeIf { it != adminPin } ?: "9999")
            activity.submit()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.pin_incorrect) }
            // Four presses empty the four-digit field before the admin PIN is typed.
            repeat(4) { activity.findViewById<View>(R.id.delete_right_button).performClick() }
            activity.type(adminPin)
            activity.submit()
            waitUntil { activity.isFinishing }
        }
        runBlocking {
            // Disable mode must delete the profile's PIN and its locked apps.
            assertNull(settings.getProfileSetting("PIN"))
            assertFalse(settings.isAppLocked("com.locked"))
        }
    }

    @Test
    fun keypadKeepsFourDigitsAndDeletesTheLast() = withPinScreen("pin_mode_value_set") {
        val activity = it.get()
        activity.findViewById<View>(R.id.delete_left_button).performClick()
        assertEquals("", activity.typedPin)
        // Digits past the fourth are ignored.
        activity.type("123456")
        assertEquals("1234", activity.typedPin)
        activity.findViewById<View>(R.id.delete_right_button).performClick()
        assertEquals("123", activity.typedPin)
    }

    @Test
    fun postFromAPhoneUnlocksOnlyWithTheRightPin() {
        runBlocking { settings.setProfileSetting("PIN", "1234") }
        withPinScreen("pin_mode_value_unlock") {
            val activity = it.get()
            assertTrue(post("0000").contains("Incorrect pin!"))
            // Advancing the main looper by a second gives a wrong-PIN request time to act before
            // the check that the screen stayed open.
            idle(1000)
            assertFalse(activity.isFinishing)

            assertTrue(post("1234").contains("Success!"))
            waitUntil { activity.isFinishing }
            assertEquals(PinActivity.PIN_UNLOCK_SUCCESS, shadowOf(activity).resultCode)
        }
    }

    /**
     * Sends pin=<digits> as a form POST to /unlock and returns the response body, which the tests
     * match against the "Incorrect pin!" and "Success!" replies.
     */
    private fun post(pin: String): String {
        val connection = URL("http://localhost:8888/unlock").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write("pin=$pin".toByteArray()) }
        // Reading inputStream waits for the server's reply to the body written above.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
