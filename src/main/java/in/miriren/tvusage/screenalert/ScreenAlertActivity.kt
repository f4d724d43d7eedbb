/*
 * Shows a full-screen alert for an app or the whole device once a usage rule is hit, and lets the
 * user extend the allowance. onCreate fills the view from the launching intent or from saved
 * state, wires the extension buttons to listeners, and starts a loop that closes the alert when
 * the rule no longer applies. Extensions reach applyLimit, which writes a time window from now
 * through settingsViewModel. The custom amount is applied directly, or only after PinActivity
 * reports success in onActivityResult. targetPackage must be set in onCreate before any of these
 * run.
 */
package `in`.miriren.tvusage.screenalert

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.appcheck.AppCheckerService
import `in`.miriren.tvusage.databinding.ActivityScreenAlertBinding
import `in`.miriren.tvusage.pin.PinActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.android.ext.android.inject
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.settings.SettingsViewModel
import listeners.HourClickListener
import alertactions.AllowClickListener
import alertactions.ButtonFocusListener
import alertactions.CustomEditorActionListener
import alertactions.EditTextFocusListener
import alertactions.ScreenAlertClickListener
import screenlimit.ScreenLimitRepository
import alerts.AlertRepository
import lock.LockRepository
import logging.Logger
import java.util.concurrent.TimeUnit
import kotlin.math.min

class ScreenAlertActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_OFFSET = 0
    }

    /**
     * Koin resolves each dependency lazily on first access, so none is created before onCreate
     * uses it.
     */
    private val settingsViewModel: SettingsViewModel by inject()
    private val appInfoRepository: AppInfoRepository by inject()
    private val alertRepository: AlertRepository by inject()
    private val screenLimitRepository: ScreenLimitRepository by inject()
    private val lockRepository: LockRepository by inject()

    private lateinit var binding: ActivityScreenAlertBinding


    /**
     * Package the alert is about. It is set once in onCreate and read by the polling loop, the PIN
     * intent, applyLimit and onActivityResult.
     */
    private lateinit var targetPackage: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the alert appears without an opening animation.
        overridePendingTransition(0, 0)
        Logger.log("Screen alert activity intent delivered.")
        // FLAG_SECURE keeps the alert's content out of screenshots and screen recordings.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        super.onCreate(savedInstanceState)
        binding = ActivityScreenAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A fresh launch reads the intent extras, and a recreation reads the same keys written by
        // onSaveInstanceState. The !! makes a missing package name throw here.
        if (savedInstanceState == null) {
            targetPackage = intent.getStringExtra("EXTRA_PACKAGE_NAME")!!
            binding.timeUsed.text = intent.getStringExtra("EXTRA_MESSAGE")
            binding.appIcon.setImageDrawable(appInfoRepository.getAppIcon(targetPackage))
            binding.helpMessage.text = intent.getStringExtra("EXTRA_HELP_MESSAGE")
        } else {
            targetPackage = savedInstanceState.getString("EXTRA_PACKAGE_NAME")!!
            binding.timeUsed.text = savedInstanceState.getString("EXTRA_MESSAGE")
            binding.appIcon.setImageDrawable(appInfoRepository.getAppIcon(targetPackage))
            binding.helpMessage.text = savedInstanceState.getString("EXTRA_HELP_MESSAGE")
        }

        binding.openTvusageApp.setOnClickListener(ScreenAlertClickListener(this, 0))


        listOf(
            binding.add15MinsButton,
            binding.add30MinsButton,
            binding.add1HourButton,
            binding.addUnlimited
        ).forEach {
            it.setOnFocusChangeListener(ButtonFocusListener)
        }

        // Tied to lifecycleScope, so the loop is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val mode = intent.getSerializableExtra("EXTRA_MODE")

            // For any other mode, including a missing extra, nothing is polled and the alert stays
            // until the user acts.
            if (mode !in listOf(
                    AlertMode.AppUsageHours,
                    AlertMode.AppScreentime,
                    AlertMode.DeviceScreentime,
                    AlertMode.DeviceUsageHours
                )
            ) return@launch

            // Checks every 5 seconds, and the first check happens only after the first delay.
            while (isActive) {
                delay(5_000)
                val closeAlert = when (mode) {
                    AlertMode.AppUsageHours -> !alertRepository.confirmAlert(targetPackage)
                    AlertMode.AppScreentime -> !screenLimitRepository.confirmLimit(targetPackage)
                    AlertMode.DeviceScreentime -> !lockRepository.isDeviceOverLimit()
                    AlertMode.DeviceUsageHours -> !lockRepository.isDeviceOutsideUsageHours()
                    else -> break
                }
                // Close the alert when the check returns false.

                if (closeAlert) {
                    // finish does not break the loop itself; the loop ends when lifecycleScope is
                    // cancelled on destroy.
                    finish()
                }
            }
        }

        // The number passed fills the placeholder in allow_x_mins.
        binding.add15MinsButton.text = getString(R.string.allow_x_mins, 15)
        binding.add15MinsButton.setOnClickListener(AllowClickListener(this, 0))
        binding.add30MinsButton.text = getString(R.string.allow_x_mins, 30)
        binding.add30MinsButton.setOnClickListener(ScreenAlertClickListener(this, 1))
        binding.add1HourButton.text = getString(R.string.allow_x_mins, 60)
        binding.add1HourButton.setOnClickListener(HourClickListener(this))
        binding.addUnlimited.setOnClickListener(AllowClickListener(this, 1))
        binding.addCustomEditText.onFocusChangeListener = EditTextFocusListener
        binding.addCustomEditText.setOnEditorActionListener(CustomEditorActionListener(this))

        // The index 2 sets this AllowClickListener apart from the ones on add15MinsButton (0) and
        // addUnlimited (1).
        binding.addCustom.setEndIconOnClickListener(AllowClickListener(this, 2))

    }


    /**
     * Validates the field first so that clampedCustomMinutes is non-null in the launched
     * coroutine, which re-reads the same field.
     */
    fun applyCustomOverride() {
        if (binding.addCustomEditText.text.toString().toIntOrNull() == null) {
            Toast.makeText(
                applicationContext,
                getString(R.string.enter_minutes_to_add),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        GlobalScope.launch {
            // A non-null result means a PIN is needed. The clamped minutes and the package go to
            // PinActivity under request code 1011, and the limit is written in onActivityResult
            // only on success. Otherwise the limit is applied at once and the alert closes.
            if (settingsViewModel.checkPinRequired() != null) {
                val intent = Intent(this@ScreenAlertActivity, PinActivity::class.java)

                intent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                intent.putExtra("pin_mode_request_key", 1011)
                intent.putExtra("pin_mode_request_optional_value", clampedCustomMinutes()!!)
                intent.putExtra("pin_mode_package_name", targetPackage)
                startActivityForResult(intent, 1011)
            } else {
                applyLimit(clampedCustomMinutes()!!)
                finish()
            }
        }
    }

    /**
     * Truncates toward zero. At 22:30:00 the end is 23:59:59, which is 89 min 59 s away, so the
     * result is 89. Just before 23:59:59 it returns 0.
     */
    fun minutesUntilEndOfDay(): Int {
        val now = DateTime()
        val endOfDay =
            DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).millis
        return TimeUnit.MILLISECONDS.toMinutes(endOfDay - now.millis).toInt()
    }

    /**
     * Returns null for non-numeric text. Otherwise it returns the entered value capped at the rest
     * of the day; for example, 120 entered at 22:30 gives min(120, 89) = 89.
     */
    fun clampedCustomMinutes(): Int? =
        binding.addCustomEditText.text.toString().toIntOrNull()?.let {
            min(it, minutesUntilEndOfDay())
        }



    suspend fun applyLimit(limit: Int) {

        // Reads the mode from the activity's current intent.
        val mode = intent.getSerializableExtra("EXTRA_MODE") as? AlertMode

        val packageName: String
        // App modes track targetPackage, and device modes track the fixed key android_tv. Any
        // other mode returns without writing a limit.
        if (mode == AlertMode.AppUsageHours || mode == AlertMode.AppScreentime) {
            packageName = targetPackage
            settingsViewModel.prepareTracking(packageName)
        } else if (mode == AlertMode.DeviceUsageHours || mode == AlertMode.DeviceScreentime ) {
            packageName = "android_tv"
            settingsViewModel.prepareTracking(packageName)
        } else return

        val now = DateTime().millis

        // This is only to add some more time from current time.
        val newLimit = DateTime().plusMinutes(limit).millis
        // The window runs from now to now plus limit minutes. For example, limit 30 at 14:00 gives
        // 14:00 to 14:30.
        settingsViewModel.setLimitWindow(packageName, now, newLimit)
    }
    override fun onBackPressed() {
        super.onBackPressed()

        // After the normal back handling, the home screen is started so that back lands there.
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        finish()
    }

    /**
     * Any later intent closes this alert with a toast instead of refreshing its content.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.log("ZEDO Screen alert activity new intent delivered.")
        Toast.makeText(applicationContext, R.string.locking_screen, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Copies the three display extras from the launch intent so that onCreate can rebuild the view
     * after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("EXTRA_PACKAGE_NAME", intent.getStringExtra("EXTRA_PACKAGE_NAME"))
        outState.putString("EXTRA_MESSAGE", intent.getStringExtra("EXTRA_MESSAGE"))
        outState.putString("EXTRA_HELP_MESSAGE", intent.getStringExtra("EXTRA_HELP_MESSAGE"))
        super.onSaveInstanceState(outState)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Only PIN success is acted on. Any other result leaves the limit unchanged and keeps the
        // alert open.
        if (resultCode == PinActivity.PIN_UNLOCK_SUCCESS) {
            // These static fields on AppCheckerService are set before the limit is written.
            AppCheckerService.whiteListedPackage = targetPackage
            AppCheckerService.timeOut = null
            GlobalScope.launch {
                // Request codes 1007 to 1010 map to 15, 30 and 60 minutes and to the rest of the
                // day. Code 1011 uses the custom field, as started by applyCustomOverride. Any
                // other code writes nothing but still finishes.
                when (requestCode) {
                    1007 -> applyLimit(15)
                    1008 -> applyLimit(30)
                    1009 -> applyLimit(60)
                    1010 -> applyLimit(minutesUntilEndOfDay())
                    1011 -> applyLimit(clampedCustomMinutes()!!)
                }
                finish()
            }

        }

    }

    /**
     * The polling loop and applyLimit both branch on these four values. App modes act on
     * targetPackage, and device modes act on the whole device.
     */
    enum class AlertMode {
        AppUsageHours,
        AppScreentime,
        DeviceScreentime,
        DeviceUsageHours,
    }


}
