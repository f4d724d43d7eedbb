/*
 * Robolectric tests for HomeActivity and the screens it routes to. On start it checks the
 * welcome_screen_shown flag and usage access. On a first run it sets the flag and opens
 * onboarding. Without usage access it opens the permission screen, which closes itself on a later
 * resume once access is granted. With both in place, the tests seed usage events, weekly stats,
 * limits and exclusions, wait for the loading banner to go, and check the top app card, the totals
 * and the grid of tiles.
 */
package `in`.miriren.tvusage.home

import android.app.usage.UsageEvents.Event.MOVE_TO_BACKGROUND
import android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND
import android.app.usage.UsageStatsManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.VerticalGridView
import com.google.android.material.button.MaterialButton
import com.xwray.groupie.GroupAdapter
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.appdetail.AppDetailActivity
import `in`.miriren.tvusage.drawoverappspermission.DrawOverAppsPermissionActivity
import `in`.miriren.tvusage.onboarding.OnboardingActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.usageaccesswarning.UsageAccessWarningActivity
import `in`.miriren.tvusage.usagepermission.UsageAccessPermissionActivity
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class HomeScreenTest : AppTest() {
    private val settings get() = get<SettingsRepository>()

    private fun startHome() = Robolectric.buildActivity(HomeActivity::class.java).setup().visible().get()

    @Test
    fun firstRunOpensOnboardingWhichPagesThroughFourSlides() {
        startHome()
        // The flag is already set by the time startHome returns, and onboarding is the activity it
        // started.
        assertTrue(settings.isBooleanAppSettingEnabled("welcome_screen_shown"))
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // Buttons are found by their text among the touchable views; Skip must not be visible on
        // the first slide.
        val buttons = onboarding.window.decorView.touchables.filterIsInstance<Button>()
        assertFalse(buttons.any { it.text == "Skip" && it.visibility == View.VISIBLE })
        val next = buttons.single { it.text == "Next" }
        val titles = mutableListOf(onboarding.findViewById<TextView>(R.id.title).text.toString())
        // Three Next clicks step through four slides. On the last slide the button reads Done, and
        // one more click finishes the screen.
        repeat(3) {
            next.performClick()
            titles.add(onboarding.findViewById<TextView>(R.id.title).text.toString())
        }
        assertEquals(listOf("TVUsage", "Usage history", "App usage", "Screen time"), titles)
        assertEquals("Done", next.text)
        assertFalse(onboarding.isFinishing)
        next.performClick()
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun withoutUsageAccessThePermissionScreensOpenAndClose() {
        // Setting the flag keeps home from opening onboarding, so the first started activity is
        // the permission screen.
        settings.setBooleanAppSetting("welcome_screen_shown", true)
        setUsageAccess(false)
        startHome()
        assertEquals(UsageAccessPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val permission = Robolectric.buildActivity(UsageAccessPermissionActivity::class.java).setup()
        assertFalse(permission.get().isFinishing)
        // Once access is granted and the screen resumes, it finishes and opens the usage access
        // warning.
        setUsageAccess(true)
        permission.pause().resume()
        assertTrue(permission.get().isFinishing)
        assertEquals(UsageAccessWarningActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val warning = Robolectric.buildActivity(UsageAccessWarningActivity::class.java).setup().get()
        warning.findViewById<View>(R.id.i_understand_button).performClick()
        assertTrue(warning.isFinishing)
    }

    @Test
    fun dailyOverviewShowsTopAppTotalsAndATilePerApp() = runBlocking {
        settings.setBooleanAppSetting("welcome_screen_shown", true)
        setUsageAccess(true)
        listOf("com.a" to "Alpha", "com.b" to "Beta", "com.c" to "Gamma", "com.x" to "Xylo").forEach { (p, l) -> installApp(p, l) }
        // Sessions begin at midnight or one hour ago, whichever is later; at 10:00, for example,
        // they start at 09:00 and end by 09:45.
        val start = DateTime().withTimeAtStartOfDay().millis.coerceAtLeast(System.currentTimeMillis() - 3_600_000)
        // The fold places sessions back to back: Alpha 30 min, Beta 10 min, Xylo 5 min. That makes
        // 45 min in all, which the Today total shows even though com.x is excluded.
        listOf("com.a" to 1_800_000L, "com.b" to 600_000L, "com.x" to 300_000L).fold(start) { time, (pkg, used) ->
            usageEvent(pkg, time, MOVE_TO_FOREGROUND)
            usageEvent(pkg, time + used, MOVE_TO_BACKGROUND)
            time + used
        }
        // The weekly stats hold 2 h of Alpha from yesterday, the value the Last 7 days label
        // shows.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_WEEKLY,
            UsageStatsBuilder.newBuilder().setPackageName("com.a").setFirstTimeStamp(DateTime().minusDays(1).millis)
                .setLastTimeStamp(DateTime().minusDays(1).millis + 7_200_000).setTotalTimeInForeground(7_200_000).build())
        // Beta gets a 5 min limit against its 10 min of use, so its tile gets the color_error
        // stroke; com.gone is excluded but never installed.
        settings.addScreenTime(packageName = "com.b", timeInMillis = 300_000L)
        settings.addToExcludedApps("com.x")
        settings.addToExcludedApps("com.gone")

        val home = startHome()
        waitUntil { home.findViewById<ImageView>(R.id.loading_banner).visibility == View.GONE }

        assertEquals("Alpha", home.findViewById<TextView>(R.id.app_name).text)
        assertEquals("30m", home.findViewById<TextView>(R.id.app_usage_time).text)
        assertEquals("Today: 45m", home.findViewById<TextView>(R.id.total_daily_app_usage_time).text)
        assertEquals("Last 7 days: 2h 0m", home.findViewById<TextView>(R.id.total_weekly_app_usage_time).text)

        val grid = home.findViewById<VerticalGridView>(R.id.all_usage_recycler_view)
        val tiles = (0 until grid.adapter!!.itemCount).map { (grid.adapter as GroupAdapter<*>).getItem(it) as UsageTileItem }
        // Alpha, as the top app, has no tile. Gamma shows with 0 ms, Xylo comes last as an
        // excluded app, and com.gone gets no tile.
        assertEquals(listOf("Beta" to 600_000L, "Gamma" to 0L, "Xylo" to 300_000L), tiles.map { it.appName to it.timeVisible })
        val betaTile = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(app.getColor(R.color.color_error), betaTile.findViewById<MaterialButton>(R.id.app_usage_time).strokeColor.defaultColor)
        val gammaTile = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(app.getColor(R.color.tv_white), gammaTile.findViewById<MaterialButton>(R.id.app_usage_time).strokeColor.defaultColor)

        betaTile.performClick()
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(AppDetailActivity::class.java.name, detail.component?.className)
        assertEquals("com.b", detail.getStringExtra("extra_package_name"))
        // A long click tries to open the app; Beta has no launcher activity, so a toast says so.
        betaTile.performLongClick()
        assertEquals("No launch screen available.", ShadowToast.getTextOfLatestToast())

        home.findViewById<View>(R.id.feedback).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The feedback dialog closes on its positive button once the posted work has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun withNoUsageTheTopCardSaysSoAndOpensNothing() {
        settings.setBooleanAppSetting("welcome_screen_shown", true)
        setUsageAccess(true)
        installApp("com.a", "Alpha")

        val home = startHome()
        waitUntil { home.findViewById<ImageView>(R.id.loading_banner).visibility == View.GONE }

        // With no usage, the top card shows no_usage_yet, hides the time and sets no click
        // listener.
        assertEquals(app.getString(R.string.no_usage_yet), home.findViewById<TextView>(R.id.app_name).text)
        assertEquals(View.GONE, home.findViewById<View>(R.id.app_usage_time).visibility)
        assertFalse(home.findViewById<View>(R.id.top_app).hasOnClickListeners())
    }

    @Test
    fun drawOverAppsScreenClosesOnResumeOnceGranted() {
        val screen = Robolectric.buildActivity(DrawOverAppsPermissionActivity::class.java).setup()
        assertFalse(screen.get().isFinishing)
        // Granting overlay permission and then resuming is what makes the screen finish.
        ShadowSettings.setCanDrawOverlays(true)
        screen.pause().resume()
        assertTrue(screen.get().isFinishing)
    }
}
