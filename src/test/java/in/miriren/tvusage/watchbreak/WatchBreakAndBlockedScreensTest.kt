/*
 * Robolectric tests for three screens: the per-app watch break settings, the break alert and the
 * blocked-app screen. They run on a landscape 960x540 mdpi configuration. The settings tests store
 * a break through SettingsViewModel and edit the form fields. Where a PIN is set, they answer the
 * PIN request by feeding a success result back, then read the stored break again. The alert and
 * blocked screens are Compose, so the helpers find the Compose root in the view tree and walk its
 * semantics nodes to read texts and press the clickable node. startBreak backdates a foreground
 * event so that the alert opens with a known amount of the break left.
 */
package `in`.miriren.tvusage.watchbreak

import android.app.Activity
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.blocked.BlockedAppActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class WatchBreakAndBlockedScreensTest : AppTest() {
    /**
     * Resolved from Koin on every access rather than kept in a field.
     */
    private val viewModel get() = get<SettingsViewModel>()

    /**
     * Blocks until the stored break for com.a is read, and gives null once the break is cleared.
     */
    private fun pendingBreak() = runBlocking { viewModel.getPendingBreak("com.a") }

    private fun startSettings(): Activity {
        // The app is installed before the activity is built, so it can look up the app's label,
        // "Alpha".
        installApp("com.a", "Alpha")
        return Robolectric.buildActivity(SetWatchBreakActivity::class.java,
            Intent(app, SetWatchBreakActivity::class.java).putExtra("WATCH_BREAK_PACKAGE_NAME", "com.a")).setup().get()
    }

    /**
     * The EditText inside the TextInputLayout; !! fails the test if the layout has none.
     */
    private fun Activity.field(id: Int) = findViewById<TextInputLayout>(id).editText!!

    /** Presses a button and answers the PIN screen it asks for with success. */
    private fun Activity.pressWithPin(button: Int, requestCode: Int) {
        findViewById<View>(button).performClick()
        // The PIN screen is started asynchronously after the click, so the test waits for the
        // request to appear.
        waitUntil { shadowOf(this).peekNextStartedActivityForResult() != null }
        // Consuming the request here keeps it from being seen by the next pressWithPin or by a
        // later null check.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(requestCode, request.requestCode)
        assertEquals(PinActivity.PIN_MODE_VALUE_UNLOCK, request.intent.getStringExtra(PinActivity.PIN_MODE_KEY))
        // Delivers PIN_UNLOCK_SUCCESS back to the activity as the result of that request.
        shadowOf(this).receiveResult(request.intent, PinActivity.PIN_UNLOCK_SUCCESS, null)
    }

    @Test
    fun watchBreakSettingsShowSaveAndClearTheBreakAfterThePin() {
        runBlocking {
            // With a PIN set, saving and clearing both go through the PIN screen.
            get<SettingsRepository>().setProfileSetting("PIN", "1234")
            // 1_800_000 ms is 30 minutes and 600_000 ms is 10 minutes, which is why the fields are
            // expected to show "30" and "10".
            viewModel.setWatchBreak("com.a", 1_800_000L, 600_000L, skipBreak = true)
        }
        val activity = startSettings()
        assertEquals("Watch breaks of Alpha", activity.findViewById<TextView>(R.id.title_text_view).text)
        // The fields are filled asynchronously, so the test waits for the stored value to show.
        waitUntil { activity.field(R.id.watch_time).text.toString() == "30" }
        assertEquals("10", activity.field(R.id.break_time).text.toString())
        assertTrue(activity.findViewById<SwitchMaterial>(R.id.skip_switch).isChecked)

        // An empty watch time, and then a non-numeric one, are each refused even after a
        // successful PIN.
        activity.field(R.id.watch_time).setText("")
        activity.pressWithPin(R.id.set_break_time, SetWatchBreakActivity.SAVE_WATCH_BREAK_SETTINGS)
        activity.field(R.id.watch_time).setText("x")
        activity.pressWithPin(R.id.set_break_time, SetWatchBreakActivity.SAVE_WATCH_BREAK_SETTINGS)
        idle()
        assertFalse(activity.isFinishing)
        // Neither refused save touched the stored 30-minute break.
        assertEquals(1_800_000L, pendingBreak()!!.continuousWatchTime)

        activity.field(R.id.watch_time).setText("45")
        activity.field(R.id.break_time).setText("5")
        activity.findViewById<SwitchMaterial>(R.id.skip_switch).isChecked = false
        activity.pressWithPin(R.id.set_break_time, SetWatchBreakActivity.SAVE_WATCH_BREAK_SETTINGS)
        waitUntil { activity.isFinishing }
        // 45 minutes is 2_700_000 ms, 5 minutes is 300_000 ms, and skipBreak false shows as 0.
        pendingBreak()!!.let { assertEquals(listOf(2_700_000L, 300_000L, 0L), listOf(it.continuousWatchTime, it.breakTime, if (it.skipBreak) 1L else 0L)) }

        val again = startSettings()
        // Clearing asks for the PIN too, with its own request code.
        again.pressWithPin(R.id.clear_break_time, SetWatchBreakActivity.CLEAR_WATCH_BREAK)
        waitUntil { again.isFinishing }
        assertNull(pendingBreak())
    }

    @Test
    fun withoutAPinWatchBreakSettingsSaveAndClearAtOnce() {
        val activity = startSettings()
        activity.field(R.id.watch_time).setText("30")
        activity.field(R.id.break_time).setText("10")
        activity.findViewById<View>(R.id.set_break_time).performClick()
        waitUntil { activity.isFinishing }
        // Without a PIN the first click saves: 30 minutes becomes 1_800_000 ms and 10 minutes
        // becomes 600_000 ms.
        pendingBreak()!!.let { assertEquals(listOf(1_800_000L, 600_000L), listOf(it.continuousWatchTime, it.breakTime)) }

        val again = startSettings()
        again.findViewById<View>(R.id.clear_break_time).performClick()
        waitUntil { again.isFinishing }
        assertNull(pendingBreak())
        // No PIN screen was requested for either action.
        assertNull(shadowOf(again).nextStartedActivityForResult)
    }

    /** The texts the composition shows, and its clickable nodes by their text. */
    private fun Activity.composeNodes(): List<SemanticsNode> {
        // A depth-first search of the view tree for the first view that is a Compose RootForTest.
        // It gives null when there is none.
        fun root(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        // Flattens the semantics tree in pre-order, with each node before its children.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // The unmerged tree keeps each text in its own node. The !! throws while no Compose root
        // is attached yet.
        return walk(root(window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
    }

    /**
     * A node with several text values gives them joined by ", ", and a node with none gives null.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    private fun Activity.texts() = composeNodes().mapNotNull { it.text() }

    /** An app watched for a minute and 58 seconds, with a break after a minute of watching. */
    private fun startBreak(skipBreak: Boolean): Activity {
        installApp("com.a", "Alpha")
        // The break comes after 60 000 ms of watching and itself lasts 60 000 ms.
        runBlocking { viewModel.setWatchBreak("com.a", 60_000L, 60_000L, skipBreak = skipBreak) }
        // Foreground since 118 s ago, the break began at 60 s and ends at 120 s, so about 2 s
        // remain when the alert opens.
        usageEvent("com.a", System.currentTimeMillis() - 118_000, MOVE_TO_FOREGROUND)
        val activity = Robolectric.buildActivity(WatchBreakAlertActivity::class.java,
            Intent(app, WatchBreakAlertActivity::class.java).putExtra("EXTRA_PACKAGE_NAME", "com.a")).setup().get()
        // runCatching absorbs the throw from composeNodes until the composition is attached.
        waitUntil { runCatching { activity.texts().isNotEmpty() }.getOrDefault(false) }
        return activity
    }

    @Test
    fun breakAlertCountsDownToTheEndAndCloses() {
        val activity = startBreak(skipBreak = false)
        // With about 2 s left, the countdown reads 00:00 to 00:02.
        waitUntil { activity.texts().any { it.matches(Regex("00:0[0-2]")) } }
        assertTrue(activity.texts().containsAll(listOf("Alpha", "Time for a break")))
        // With skipBreak false, there is no button for ending the break early.
        assertFalse(activity.texts().contains("End the break"))
        // Back is ignored while the break runs.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // This wait gets a larger limit than the default, because the alert closes only once the
        // countdown has run out.
        waitUntil(8_000) { activity.isFinishing }
    }

    /**
     * Expects exactly one clickable node and calls its OnClick action directly, without touch
     * input.
     */
    private fun Activity.pressEndBreak() = composeNodes().single { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()

    @Test
    fun breakThatMayEndEarlyEndsThroughThePinScreen() {
        runBlocking { get<SettingsRepository>().setProfileSetting("PIN", "1234") }
        val activity = startBreak(skipBreak = true)
        activity.pressEndBreak()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // The end-break PIN request uses request code 1017.
        assertEquals(1017, request.requestCode)

        shadowOf(activity).receiveResult(request.intent, PinActivity.PIN_UNLOCK_SUCCESS, null)
        waitUntil { activity.isFinishing }
        // Ending the break through the PIN removes the app's watch break entry.
        assertNull(runBlocking { viewModel.getWatchBreakEntry("com.a") })
    }

    @Test
    fun withoutAPinTheEndBreakButtonEndsTheBreakAtOnce() {
        val activity = startBreak(skipBreak = true)
        activity.pressEndBreak()
        waitUntil { activity.isFinishing }
        // Without a PIN, no PIN screen is requested and the entry is removed at once.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(runBlocking { viewModel.getWatchBreakEntry("com.a") })
    }

    @Test
    fun withoutABreakTheAlertClosesAfterASecondAndAHalf() {
        installApp("com.a", "Alpha")
        val activity = Robolectric.buildActivity(WatchBreakAlertActivity::class.java,
            Intent(app, WatchBreakAlertActivity::class.java).putExtra("EXTRA_PACKAGE_NAME", "com.a")).setup().get()
        // The real sleep and the idle together stay under a second and a half, so with no break
        // stored the alert must still be open.
        Thread.sleep(300)
        idle(1_000)
        assertFalse(activity.isFinishing)
        waitUntil { activity.isFinishing }
    }

    @Test
    fun blockedAppScreenShowsTheAppAndClosesOnANewIntent() {
        installApp("com.a", "Alpha")
        val controller = Robolectric.buildActivity(BlockedAppActivity::class.java,
            Intent(app, BlockedAppActivity::class.java).putExtra("EXTRA_PACKAGE_NAME", "com.a")).setup()
        // Lets the composition render before its texts are read.
        idle(100)
        assertTrue(controller.get().texts().containsAll(listOf("Alpha", "This app is blocked")))
        controller.get().onBackPressed()
        // Back doesn't close the blocked screen.
        assertFalse(controller.get().isFinishing)

        // A new intent shows the locking toast and finishes the screen.
        controller.newIntent(Intent(app, BlockedAppActivity::class.java))
        assertEquals(app.getString(R.string.locking_screen), ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
    }
}
