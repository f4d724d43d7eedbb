/*
 * Shows the device's screen-time screen: brand, model and IP address, navigation buttons, usage
 * widgets and a lock-application switch. Two coroutines started in onCreate each collect the
 * android_tv settings flow. One sets the switch's state and visibility, and the other sets its
 * container's visibility. Moving the switch opens PinActivity for a result. onActivityResult then
 * either flips the switch under the restoringLockSwitch guard or, for the usage-hours requests,
 * starts the pending usageHoursIntent. The widgets are reloaded on every onResume.
 */
package `in`.miriren.tvusage.devicescreentime

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.appdetail.SetUsageHoursAddAction
import `in`.miriren.tvusage.appdetail.SetUsageHoursUpdateAction
import `in`.miriren.tvusage.appdetail.UsageHoursScreen
import `in`.miriren.tvusage.databinding.TvSettingsBinding
import `in`.miriren.tvusage.home.HomeActivity
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.settings.SettingsActivity
import `in`.miriren.tvusage.settings.SettingsViewModel
import `in`.miriren.tvusage.weeklyusage.WeeklyUsageActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import utils.IpAddressUtils

class AndroidTvSettingsActivity : AppCompatActivity(), UsageHoursScreen {

    private lateinit var binding: TvSettingsBinding

    private val settingsViewModel: SettingsViewModel by inject()

    /**
     * The same "android_tv" literal is passed to getSettings and to each widget's initialise
     * below.
     */
    override val appPackageName = "android_tv"
    override val settingsRepository: SettingsRepository by inject()
    /**
     * Pending screen to start once a usage-hours PIN check succeeds; while it is null, nothing is
     * started.
     */
    override var usageHoursIntent: Intent? = null

    // Set while the code, not the user, moves the lock switch, so its listener opens no PIN screen.
    private var restoringLockSwitch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = TvSettingsBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.androidTvModel.text =
            String.format("%s - %s", Build.BRAND, Build.MODEL)
        binding.androidTvIp.text = getString(R.string.ip_address, IpAddressUtils.getIpAddress())

        binding.apps.setOnClickListener(ClickListener())

        binding.settings.setOnClickListener(ClickListener())

        binding.totalWeeklyAppUsageTime.setOnClickListener(ClickListener())

        binding.restrictedProfile.setOnClickListener(ClickListener())

        // Both actions receive this activity as their UsageHoursScreen.
        binding.usageHoursWidget.setOnAddListener(SetUsageHoursAddAction(this))
        binding.usageHoursWidget.setOnUpdateListener(SetUsageHoursUpdateAction(this))

        // Separate coroutines are needed because collect suspends for as long as the flow runs. In
        // a single coroutine, the second collect would not start until the first flow ended.
        lifecycleScope.launch {
            showLockSwitch()
        }

        lifecycleScope.launch {
            showLockSwitchContainer()
        }
    }

    private suspend fun showLockSwitch() {
        settingsViewModel.getSettings("android_tv").collect {
            withContext(Dispatchers.Main) {

                // Values other than 0 and 1 leave the visibility as it was; INVISIBLE keeps the
                // switch's space in the layout.
                when (it.restrictAppAndSettings) {
                    0 -> binding.lockAppSwitch.visibility = View.INVISIBLE
                    1 -> binding.lockAppSwitch.visibility = View.VISIBLE
                }

                //0 disable
                //1 enable
                restoringLockSwitch = true
                when (it.isLockApplicationEnable) {
                    0 -> {
                        binding.lockAppSwitch.isChecked = false
                    }

                    1 -> {
                        binding.lockAppSwitch.isChecked = true
                    }
                }
                restoringLockSwitch = false

                // Applying the stored state opens no PIN screen, on any emission. Checking the
                // switch starts PIN creation, and unchecking it asks for the existing PIN to remove
                // it.
                binding.lockAppSwitch.setOnCheckedChangeListener { _, isChecked ->
                    if (restoringLockSwitch) {
                        // The guard matters on later emissions: the previous emission's listener
                        // is still attached when isChecked is set. On the first emission no
                        // listener exists yet.
                        return@setOnCheckedChangeListener
                    }
                    if (isChecked) {
                        // Both branches use the same request code, so onActivityResult cannot tell
                        // enabling from disabling and only flips the switch.
                        startActivityForResult(
                            Intent(this@AndroidTvSettingsActivity, PinActivity::class.java)
                                .putExtra(PinActivity.PIN_MODE_KEY, PinActivity.PIN_MODE_VALUE_ENABLE),
                            PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP
                        )
                    } else {
                        startActivityForResult(
                            Intent(this@AndroidTvSettingsActivity, PinActivity::class.java)
                                .putExtra(PinActivity.PIN_MODE_KEY, PinActivity.PIN_MODE_VALUE_DISABLE),
                            PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP
                        )
                    }
                }
            }
        }
    }

    private suspend fun showLockSwitchContainer() {
        // GONE, unlike the switch's INVISIBLE, removes the whole container from the layout. The
        // switch's own visibility therefore only shows while restrictAppAndSettings is 1.
        settingsViewModel.getSettings("android_tv").collect {
            binding.lockAppSwitchContainer.visibility =
                if (it.restrictAppAndSettings == 1) View.VISIBLE else View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only PIN success is acted on. Any other result leaves the switch where the user moved
        // it.
        if (resultCode == PinActivity.PIN_UNLOCK_SUCCESS) {

            // The PIN screen was left without a change, so the switch goes back
            if (requestCode == PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP) {
                restoringLockSwitch = true
                // Inverts the current state with the guard set, so this change opens no second PIN
                // screen. For example, a switch the user just checked becomes unchecked again.
                binding.lockAppSwitch.isChecked = !binding.lockAppSwitch.isChecked
                restoringLockSwitch = false
            }

            if (requestCode == PinActivity.PIN_UNLOCK_REQUEST_ADD_USAGE_HOURS ||
                requestCode == PinActivity.PIN_UNLOCK_REQUEST_UPDATE_USAGE_HOURS) {
                // Waits 300 ms after the PIN result before starting the pending screen; the
                // coroutine keeps the main thread from blocking during the wait.
                lifecycleScope.launch {
                    delay(300)
                    usageHoursIntent?.let { startActivity(it) }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs each time the activity returns to the foreground, so the widgets reload after
        // screens started from here close.
        binding.usageHoursWidget.initialise("android_tv")
        binding.screenTimeWidget.initialise("android_tv")
        binding.lastFewDaysWidget.initialise("android_tv")
        binding.overrideHoursWidget.initialise("android_tv")
    }

    inner class ClickListener : View.OnClickListener {

        /**
         * Each button gets its own listener instance, and the view id picks the target. A null
         * view or an unknown id does nothing.
         */
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.apps -> {
                    startActivity(Intent(this@AndroidTvSettingsActivity, HomeActivity::class.java))
                }

                R.id.settings -> {
                    startActivity(SettingsActivity.getIntent(this@AndroidTvSettingsActivity))
                }

                R.id.total_weekly_app_usage_time -> {
                    startActivity(Intent(this@AndroidTvSettingsActivity, WeeklyUsageActivity::class.java))
                }

                R.id.restricted_profile -> {
                    // Opens the system security settings, not a screen of this app.
                    startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                }
            }
        }
    }

}
