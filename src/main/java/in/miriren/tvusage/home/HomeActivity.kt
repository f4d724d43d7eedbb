/*
 * Builds the home screen of a TV usage tracker: a card for today's top app, buttons showing daily
 * and weekly totals, and a four-column grid of installed apps with excluded apps in a second
 * section after the rest. Each resume first sends the user to onboarding (only once) or to the
 * usage-access permission screen, and only when neither applies starts a coroutine that loads
 * daily and weekly usage and fills the views. Grid tiles open a detail screen on click and launch
 * the app on long press. The top card keeps its package name in the icon's tag so that the
 * long-press handler set in onCreate can find the current app.
 */
package `in`.miriren.tvusage.home

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Section
import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder

import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.appcheck.AppCheckerService
import `in`.miriren.tvusage.appdetail.AppDetailActivity
import `in`.miriren.tvusage.onboarding.OnboardingActivity
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.AppUsageRepository
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.repo.UsageData
import `in`.miriren.tvusage.settings.SettingsActivity
import `in`.miriren.tvusage.usagepermission.UsageAccessPermissionActivity
import `in`.miriren.tvusage.weeklyusage.WeeklyUsageActivity
import `in`.miriren.tvusage.createLaunchIntent
import `in`.miriren.tvusage.getFormattedUsageTime
import `in`.miriren.tvusage.isUsageAccessPermissionGranted

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

/**
 * The three repositories are injected lazily by Koin, so each is resolved on first use.
 */
class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    private val appUsageRepository by inject<AppUsageRepository>()
    private val appInfoRepository by inject<AppInfoRepository>()
    private val settingsRepository by inject<SettingsRepository>()

    /**
     * The adapter holds two sections, and their add order in onCreate fixes the display order:
     * normal tiles first, then excluded apps.
     */
    private val allUsageGridAdapter = GroupAdapter<GroupieViewHolder>()
    private val allUsageTileSection = Section()
    private val userExcludedAppSection = Section()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in place when the constructor's layout
        // is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        val allAppsGridView = findViewById<VerticalGridView>(R.id.all_usage_recycler_view)
        allAppsGridView.setNumColumns(4)
        // Tiles use the package name's hashCode as their id, and stable ids must be switched on
        // before the adapter is attached to the grid.
        allUsageGridAdapter.setHasStableIds(true)

        allUsageGridAdapter.add(allUsageTileSection)
        allUsageGridAdapter.add(userExcludedAppSection)

        // Only usage tiles react; returning true consumes the long press, while false lets other
        // items fall back to default handling.
        allUsageGridAdapter.setOnItemLongClickListener { item, _ ->
            if (item is UsageTileItem) {
                openApp(item.itemPackageName)
                return@setOnItemLongClickListener true
            }
            return@setOnItemLongClickListener false
        }

        allUsageGridAdapter.setOnItemClickListener { item, _ ->
            if (item is UsageTileItem) {
                // The detail screen receives the package under the key "extra_package_name", the
                // same key the top card uses.
                val intent = Intent(this, AppDetailActivity::class.java).apply {
                    putExtra("extra_package_name", item.itemPackageName)
                }
                startActivity(intent)
            }
        }

        allAppsGridView.adapter = allUsageGridAdapter

        findViewById<MaterialButton>(R.id.settings).setOnClickListener {
            val settingsIntent = Intent(this, SettingsActivity::class.java)
            startActivity(settingsIntent)
        }

        findViewById<MaterialButton>(R.id.feedback).setOnClickListener {
            MaterialAlertDialogBuilder(
                this, R.style.ThemeOverlay_MaterialComponents_Dark
            ).setTitle(resources.getString(R.string.feedback))
                .setMessage(resources.getString(R.string.feedback_content))
                .setPositiveButton(resources.getString(R.string.cheers)) { dialog, _ ->
                    dialog.dismiss()
                }.show().apply {
                    // Focusing the positive button lets a remote's select key dismiss the dialog
                    // right away.
                    this.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus()
                }
        }

        findViewById<MaterialButton>(R.id.total_weekly_app_usage_time).setOnClickListener {
            startActivity(Intent(this, WeeklyUsageActivity::class.java))
        }

        // The tag is set in setTopUsageTiles and cleared to null when there is no usage, so in
        // that case the long press does nothing but is still consumed.
        findViewById<MaterialCardView>(R.id.top_app).setOnLongClickListener {
            val appIcon = findViewById<ImageView>(R.id.app_icon)
            (appIcon.tag as? String)?.let { openApp(it) }
            true
        }

        findViewById<MaterialCardView>(R.id.top_app).onFocusChangeListener =
            HighlightBlockFocusListener()
    }

    /**
     * createLaunchIntent can return null for a package with no launch screen; a toast is shown
     * then instead of crashing on startActivity.
     */
    private fun openApp(packageName: String) {
        val launchIntent = createLaunchIntent(packageManager, packageName)

        if (launchIntent != null) {
            startActivity(launchIntent)
        } else {
            Toast.makeText(this, "No launch screen available.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()

        // The flag is saved before onboarding starts, so the next resume skips onboarding and goes
        // on to the permission check, which runs on every resume.
        if (!settingsRepository.isBooleanAppSettingEnabled("welcome_screen_shown")) {
            settingsRepository.setBooleanAppSetting("welcome_screen_shown", true)
            startActivity(Intent(this, OnboardingActivity::class.java))
        } else if (!isUsageAccessPermissionGranted(this))
            startActivity(Intent(this, UsageAccessPermissionActivity::class.java))
        else {
            // lifecycleScope cancels this work if the activity is destroyed; the daily and weekly
            // queries run one after the other.
            lifecycleScope.launch {
                val dailyUsageStats = appUsageRepository.getUsageData(
                    AppUsageRepository.UsageStatsDuration.DAILY
                )
                val weeklyUsageStats = appUsageRepository.getUsageData(
                    AppUsageRepository.UsageStatsDuration.WEEK
                )

                showAppUsage(dailyUsageStats, weeklyUsageStats)
            }
        }
    }

    private suspend fun showAppUsage(
        dailyUsageData: List<UsageData>, weeklyUsageData: List<UsageData>
    ) {
        // The foreground service is started on each successful refresh, after the permission check
        // has passed.
        startAppCheckerService()
        val allInstalledApps = appInfoRepository.getAllPackageList()
        val allExcludedPackages = settingsRepository.getAllExcludedPackageNames()
        // List minus drops every entry found in the excluded list, e.g. [a, b, c] minus [b] gives
        // [a, c], so an excluded app can never be the top card.
        setTopUsageTiles(allInstalledApps - allExcludedPackages, dailyUsageData)
        setTotalDailyUsageTime(dailyUsageData)
        setTotalWeeklyUsageTime(weeklyUsageData)
        setAllUsageTiles(allInstalledApps, dailyUsageData)
        setUserExcludedApps(dailyUsageData)

        // The banner is visible only until the first fill; later resumes find it GONE and skip the
        // 800 ms wait.
        val loadingBanner = findViewById<ImageView>(R.id.loading_banner)
        if (loadingBanner.visibility == View.VISIBLE) {
            delay(800L)
            loadingBanner.visibility = View.GONE
        }
    }

    private fun startAppCheckerService() {
        val service = Intent(this, AppCheckerService::class.java)
        ContextCompat.startForegroundService(applicationContext, service)
    }

    private fun setTotalWeeklyUsageTime(usageDataList: List<UsageData>) {
        // The total sums every entry in the list, excluded apps included, so it can differ from
        // the sum of the visible tiles.
        val totalUsageSinceMonday = usageDataList.map { it.timeUsed }.sum()

        findViewById<MaterialButton>(R.id.total_weekly_app_usage_time).text = getString(
            R.string.total_weekly_usage_time,
            getFormattedUsageTime(millis = totalUsageSinceMonday)
        )
    }

    private fun setTotalDailyUsageTime(usageDataList: List<UsageData>) {
        val totalUsageToday = usageDataList.map { it.timeUsed }.sum()

        findViewById<MaterialButton>(R.id.total_daily_app_usage_time).text = getString(
            R.string.total_daily_usage_time,
            getFormattedUsageTime(millis = totalUsageToday)
        )
    }

    private fun setTopUsageTiles(
        allAppsList: List<String>, usageDataList: List<UsageData>
    ) {
        // The top app is the first entry in the repository's order with non-zero time that is also
        // in the allowed list; e.g. [(x,0), (y,5 min), (z,9 min)] picks y.
        val topUsageTile =
            usageDataList.firstOrNull { it.timeUsed != 0L && allAppsList.contains(it.packageName) }
        if (topUsageTile != null) {
            val packageName = topUsageTile.packageName
            val usageTime = getFormattedUsageTime(millis = topUsageTile.timeUsed)

            findViewById<TextView>(R.id.app_name).text = appInfoRepository.getAppName(packageName)
            findViewById<ImageView>(R.id.app_icon).setImageDrawable(
                appInfoRepository.getAppIcon(packageName)
            )
            findViewById<ImageView>(R.id.app_icon).tag = packageName
            findViewById<MaterialButton>(R.id.app_usage_time).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.app_usage_time).text = usageTime

            // The listener is set again on each refresh so the lambda captures the package
            // currently shown.
            findViewById<MaterialCardView>(R.id.top_app).setOnClickListener {
                val intent = Intent(it.context, AppDetailActivity::class.java).apply {
                    putExtra("extra_package_name", packageName)
                }
                startActivity(intent)
            }
        } else {
            findViewById<TextView>(R.id.app_name).text = getString(R.string.no_usage_yet)
            findViewById<ImageView>(R.id.app_icon).setImageResource(R.drawable.ic_smile_24dp)
            // Clearing the tag stops the long-press handler from launching the previously shown
            // app.
            findViewById<ImageView>(R.id.app_icon).tag = null
            findViewById<MaterialButton>(R.id.app_usage_time).visibility = View.GONE

            findViewById<MaterialCardView>(R.id.top_app).setOnClickListener(null)
        }
    }

    private suspend fun setAllUsageTiles(
        allAppsList: List<String>, usageDataList: List<UsageData>
    ) {
        // The excluded set and the top app are worked out again with the same rule as
        // setTopUsageTiles, so the grid leaves out exactly the app shown in the card.
        val allExcludedPackages = settingsRepository.getAllExcludedPackageNames()
        val allUsableAppsList = allAppsList - allExcludedPackages
        val topUsageTile =
            usageDataList.firstOrNull { it.timeUsed != 0L && allUsableAppsList.contains(it.packageName) }
        // The top app has its own card, so it is left out of the grid
        val filteredAppsList = allUsableAppsList.filterNot { it == topUsageTile?.packageName }
        // An app with no usage entry gets 0 time; each tile also carries the value that settings
        // returns from getScreenTimeInMillis for that package.
        val allUsageTileItemList = filteredAppsList.map { packageName ->
            UsageTileItem(packageName.hashCode().toLong(),
                packageName, appInfoRepository.getAppName(packageName),
                appInfoRepository.getAppIcon(packageName), usageDataList.find {
                    it.packageName == packageName
                }?.timeUsed ?: 0,
                settingsRepository.getScreenTimeInMillis(packageName)
            )
        }.sortedBy {
            // The sort by descending timeVisible is stable, so tiles with equal time keep the
            // alphabetical order from this sort: A 0, B 5 min, C 0 becomes B, A, C.
            return@sortedBy it.appName
        }.sortedByDescending { it.timeVisible }

        // Section.update diffs the new list against the current one, and the stable ids let
        // unchanged tiles keep their views.
        allUsageTileSection.update(allUsageTileItemList)
    }

    private suspend fun setUserExcludedApps(usageDataList: List<UsageData>) {
        // Excluded packages that are no longer installed are dropped; the rest keep the order that
        // settings returns, with no sorting.
        val allExcludedPackages = settingsRepository.getAllExcludedPackageNames().filter {
            appInfoRepository.isAppInstalled(it)
        }
        val excludedAppUsageTileItemList = allExcludedPackages.map { packageName ->
            UsageTileItem(packageName.hashCode().toLong(),
                packageName, appInfoRepository.getAppName(packageName),
                appInfoRepository.getAppIcon(packageName), usageDataList.find {
                    it.packageName == packageName
                }?.timeUsed ?: 0,
                settingsRepository.getScreenTimeInMillis(packageName)
            )
        }

        userExcludedAppSection.update(excludedAppUsageTileItemList)
    }

    /**
     * Swaps the card's background colour as focus moves, since a remote has no pointer and the
     * focused card needs a visible highlight.
     */
    private inner class HighlightBlockFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // The cast assumes the listener is attached only to a MaterialCardView, as with the
            // top card in onCreate.
            val view = (v as MaterialCardView)
            if (hasFocus) {
                view.setCardBackgroundColor(
                    ContextCompat.getColor(view.context, R.color.color_primary)
                )
            } else {
                view.setCardBackgroundColor(
                    ContextCompat.getColor(view.context, R.color.card_color_on_screen_background)
                )
            }
        }
    }
}
