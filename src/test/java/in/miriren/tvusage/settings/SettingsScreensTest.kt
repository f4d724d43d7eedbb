/*
 * Robolectric tests for the settings screen, the weekly usage chart and the purchase screen, each
 * run on the app set up by AppTest. The weekly test feeds usage stats through the
 * UsageStatsManager shadow. It swaps the app info repository in Koin for a wrapper that records
 * threads, then reads the chart's data sets and labels back. The other two tests drive activities
 * and preference clicks, and check the activities started through the application shadow. Purchase
 * state travels from reportPurchase through the repositories, so a settings screen built
 * afterwards shows the purchased summary.
 */
package `in`.miriren.tvusage.settings

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceFragmentCompat
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.data.BarDataSet
import com.google.android.material.chip.Chip
import `in`.miriren.tvusage.AppTest
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.home.HomeActivity
import `in`.miriren.tvusage.purchase.PurchaseActivity
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.weeklyusage.WeeklyUsageActivity
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.get
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest : AppTest() {

    /**
     * Runs the activity through its whole start-up, idles, and expects exactly one fragment;
     * single() throws if there are none or several.
     */
    private fun startSettings(): PreferenceFragmentCompat {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        return activity.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
    }

    @Test
    fun weeklyUsageChartsTheTopEightAppsAndTheWeekTotal() {
        // The shadow lets the test supply the weekly stats that the chart activity will query.
        val manager = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        (1..10).forEach { i ->
            installApp("com.app$i", "App $i")
            // App i gets i * 600_000 ms, which is i * 10 minutes in the foreground, so App 1 has
            // 10 minutes and App 10 has 100.
            manager.addUsageStats(UsageStatsManager.INTERVAL_WEEKLY, UsageStatsBuilder.newBuilder()
                .setPackageName("com.app$i").setFirstTimeStamp(DateTime().minusDays(2).millis + i)
                .setLastTimeStamp(DateTime().minusDays(1).millis).setTotalTimeInForeground(i * 600_000L).build())
        }
        // Excluding App 10 leaves apps 1 to 9 for the chart, and the top eight of these are apps 2
        // to 9, which drops App 1 with its 10 minutes.
        runBlocking { get<SettingsRepository>().addToExcludedApps("com.app10") }
        // Records whether the per-package lookups ran on the main thread.
        val apps = get<AppInfoRepository>()
        // Once set, this stays true, because of the || in the override below.
        var onMainThread = false
        // override = true replaces the existing single, so the activity built below resolves the
        // wrapper. That only works because the module is loaded before the activity is built.
        loadKoinModules(module(override = true) {
            // Every member delegates to the real repository, except getAppIcon, which also notes
            // whether the call ran on the main looper.
            single<AppInfoRepository> { object : AppInfoRepository by apps {
                override fun getAppIcon(packageName: String) =
                    apps.getAppIcon(packageName).also { onMainThread = onMainThread || Looper.myLooper() == Looper.getMainLooper() }
            } }
        })

        val activity = Robolectric.buildActivity(WeeklyUsageActivity::class.java).setup().get()
        val chart = activity.findViewById<HorizontalBarChart>(R.id.weekly_usage_bar_chart)
        // The chart is filled later, off the main thread, so the test waits rather than reading it
        // straight after setup.
        waitUntil { chart.data.dataSets.isNotEmpty() }
        assertFalse(onMainThread)

        // Each data set holds exactly one entry, so there is one set per app.
        val entries = chart.data.dataSets.map { (it as BarDataSet).entries.single() }
        // The entries run upward by usage, so the axis labels go App 2 through App 9.
        assertEquals((2..9).map { "App $it" }, entries.map { chart.xAxis.valueFormatter!!.getAxisLabel(it.x, chart.xAxis) })
        // Y is in minutes: App 2 has 20 minutes and App 9 has 90.
        assertEquals((2..9).map { it * 10f }, entries.map { it.y })
        // The last bar is App 9, and 90 minutes is labelled "1h 30m".
        assertEquals("1h 30m", chart.data.valueFormatter!!.getBarLabel(entries.last()))
        // The total counts all ten apps, the excluded one included: 10 + 20 + ... + 100 = 550
        // minutes, which is 9h 10m.
        assertEquals("9h 10m", activity.findViewById<Chip>(R.id.last_7_days_value_chip).text)
    }

    @Test
    fun settingsOpenFromHomeAndLeadToPurchaseAndTheStore() {
        // Both are set before the activity is built, because setup() creates, starts and resumes
        // it at once.
        get<SettingsRepository>().setBooleanAppSetting("welcome_screen_shown", true)
        setUsageAccess(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.settings).performClick()
        // Drains every started activity until none is left, so the next lookup after the premium
        // click sees only the start that click causes.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any { it.component?.className == SettingsActivity::class.java.name })

        // Robolectric doesn't launch the started intent, so a separate SettingsActivity is built.
        val fragment = startSettings()
        assertEquals("Version 6.3.0 (191)", fragment.findPreference<androidx.preference.Preference>("version")!!.summary)
        assertEquals(app.getString(R.string.premium_not_purchased), fragment.findPreference<androidx.preference.Preference>("premium")!!.summary)

        fragment.findPreference<androidx.preference.Preference>("premium")!!.performClick()
        // The premium preference starts PurchaseActivity.
        assertEquals(PurchaseActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        fragment.findPreference<androidx.preference.Preference>("rate_app")!!.performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Rating opens a market details URI for the app's own package.
        assertEquals("market://details?id=in.miriren.tvusage", store.dataString)
    }

    @Test
    fun purchaseScreenStaysUnpaidAndClosesOnceAPurchaseIsReported() {
        // The controller is kept so that the test can drive the lifecycle later.
        val controller = Robolectric.buildActivity(PurchaseActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.purchase_button).performClick()
        // Clicking purchase alone leaves the screen open.
        assertFalse(controller.get().isFinishing)

        reportPurchase()
        // Pausing and resuming the activity is what makes it finish after the reported purchase.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)

        // The purchase persists across screens: a newly built settings screen shows the purchased
        // summary.
        assertEquals(app.getString(R.string.premium_purchased),
            startSettings().findPreference<androidx.preference.Preference>("premium")!!.summary)
    }
}
