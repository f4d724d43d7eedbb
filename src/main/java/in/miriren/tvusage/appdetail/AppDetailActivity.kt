/*
 * Shows one app's settings page and applies changes to it, with PIN checks in between. onCreate
 * reads the package from the intent and fills in the name and icon. It builds the hours and
 * minutes picker in code, then wires the buttons and the usage-hours widget to listeners that
 * receive the activity. Actions that need a PIN store their values in the temp fields or in
 * usageHoursIntent. onActivityResult then completes the action by request code. The saved limit
 * and the switches load in a coroutine on the lifecycle scope.
 */
package `in`.miriren.tvusage.appdetail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.leanback.widget.picker.Picker
import androidx.leanback.widget.picker.PickerColumn
import androidx.lifecycle.lifecycleScope
import com.google.android.material.switchmaterial.SwitchMaterial
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.createAppInfoIntent
import `in`.miriren.tvusage.createLaunchIntent
import `in`.miriren.tvusage.lastfewdays.LastFewDaysChartView
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.showShortToast
import `in`.miriren.tvusage.usagehours.UsageHoursWidget
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * One app's page, opened from a home screen tile with "extra_package_name": its screen-time
 * limit, usage hours, app lock, exclusion and the last three days of usage.
 */
class AppDetailActivity : AppCompatActivity(R.layout.activity_app_detail), UsageHoursScreen {
    /**
     * Built lazily on first use, after the activity is attached.
     */
    override val settingsRepository: SettingsRepository by lazy(SettingsRepositoryProvider(this, null, null))
    private val appInfoRepository: AppInfoRepository by lazy(AppInfoRepositoryProvider(this, null, null))

    override lateinit var appPackageName: String
    override var usageHoursIntent: Intent? = null
    /**
     * The hours and minutes chosen before the PIN screen opens. They are read back when the PIN
     * succeeds and turned into the limit.
     */
    var tempScreenLimitHours = 0
    var tempScreenLimitMinutes = 0

    private val screenTimePicker get() = findViewById<Picker>(R.id.screen_time_picker)
    private val usageHoursWidget get() = findViewById<UsageHoursWidget>(R.id.usage_hours_widget)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: if it is missing, this line throws a NullPointerException.
        appPackageName = intent.getStringExtra("extra_package_name")!!

        findViewById<TextView>(R.id.app_name).text = appInfoRepository.getAppName(appPackageName)
        findViewById<ImageView>(R.id.app_icon).setImageDrawable(appInfoRepository.getAppIcon(appPackageName))

        // The picker is created in code and given the id that screenTimePicker looks up. It must
        // therefore be added before anything reads that property.
        findViewById<FrameLayout>(R.id.screen_time_picker_container).addView(Picker(this, null, 0).apply {
            id = R.id.screen_time_picker
            separator = " "
            // Column 0 runs from 0 to 23 hours and column 1 from 0 to 59 minutes. The format shows
            // a value of 5 as "5 h".
            setColumns(listOf(createColumn(23, "%d h"), createColumn(59, "%d m")))
        })
        findViewById<View>(R.id.screen_time_set_button)
            .setOnClickListener(ScreenLimitSetClickListener(this, appPackageName))
        findViewById<View>(R.id.screen_time_reset_button)
            .setOnClickListener(ScreenLimitResetClickListener(this, appPackageName))

        // If the package has no launch intent, the open button is hidden instead of wired.
        val launchIntent = createLaunchIntent(packageManager, appPackageName)
        findViewById<View>(R.id.open_app_button).apply {
            if (launchIntent != null) setOnClickListener(StartIntentClickListener(launchIntent, this@AppDetailActivity))
            else visibility = View.GONE
        }
        findViewById<View>(R.id.app_info_button)
            .setOnClickListener(StartIntentClickListener(createAppInfoIntent(appPackageName), this))

        usageHoursWidget.setOnAddListener(SetUsageHoursAddAction(this))
        usageHoursWidget.setOnUpdateListener(SetUsageHoursUpdateAction(this))

        // Loads the saved limit. For example, 5,400,000 ms gives 1 hour and 90 % 60 = 30 minutes.
        // With no saved limit, the picker is left as it is.
        lifecycleScope.launch {
            settingsRepository.getScreenTimeInMillis(appPackageName)?.let {
                // The last argument, false, sets the value without animation; the reset branch
                // below animates.
                screenTimePicker.setColumnValue(0, TimeUnit.MILLISECONDS.toHours(it).toInt(), false)
                screenTimePicker.setColumnValue(1, (TimeUnit.MILLISECONDS.toMinutes(it) % 60).toInt(), false)
            }
            AppLockSwitchSetup(this@AppDetailActivity).setUp()
            ExcludedAppSwitchSetup(this@AppDetailActivity).setUp()
        }
        setLastThreeDaysBarChart(appPackageName)
    }

    override fun onResume() {
        super.onResume()
        // Shows the windows again after SetUsageHoursActivity changed them.
        usageHoursWidget.initialise(appPackageName)
    }

    fun setLastThreeDaysBarChart(packageName: String) {
        findViewById<LastFewDaysChartView>(R.id.last_few_days_chart).initialise(packageName)
    }

    private fun createColumn(max: Int, format: String) = PickerColumn().apply {
        minValue = 0
        maxValue = max
        labelFormat = format
    }

    /**
     * Only a successful PIN result continues. Any other result leaves the pending action undone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != PinActivity.PIN_UNLOCK_SUCCESS) return

        when (requestCode) {
            // The limit is the hours and minutes in milliseconds. For example, 2 h 15 m gives
            // 7,200,000 + 900,000 = 8,100,000 ms.
            PinActivity.PIN_UNLOCK_REQUEST_SET_TIME -> lifecycleScope.launch {
                settingsRepository.addScreenTime(
                    packageName = appPackageName,
                    timeInMillis = TimeUnit.HOURS.toMillis(tempScreenLimitHours.toLong()) +
                        TimeUnit.MINUTES.toMillis(tempScreenLimitMinutes.toLong())
                )
                // The three-day chart is rebuilt after each change to the limit.
                setLastThreeDaysBarChart(appPackageName)
                showShortToast(R.string.screen_time_set)
            }
            PinActivity.PIN_UNLOCK_REQUEST_RESET_TIME -> lifecycleScope.launch {
                settingsRepository.deleteScreenTime(packageName = appPackageName)
                // The picker returns to 0 h 0 m to match the deleted limit.
                screenTimePicker.setColumnValue(0, 0, true)
                screenTimePicker.setColumnValue(1, 0, true)
                setLastThreeDaysBarChart(appPackageName)
                showShortToast(R.string.screen_time_reset)
            }
            // AppLockCheckedListener turns the flip into the locked-apps write.
            PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP -> findViewById<SwitchMaterial>(R.id.lock_app_switch).toggle()
            // Both usage-hours requests open the intent stored in usageHoursIntent. If it is null,
            // nothing is opened.
            PinActivity.PIN_UNLOCK_REQUEST_ADD_USAGE_HOURS,
            PinActivity.PIN_UNLOCK_REQUEST_UPDATE_USAGE_HOURS -> usageHoursIntent?.let { startActivity(it) }
        }
    }
}
