/*
 * Lets the user view and edit screen time limits for one app, given by a package name in the
 * launching intent, as either one every-day limit or seven per-day limits. onCreate loads the
 * saved limits and reveals the buttons. It then auto-clicks a mode button, and that mode builds
 * ScreenTimeInputWidget rows into one shared container. Saving reads back whatever rows that
 * container holds, while saving and clearing both run through withPin. onActivityResult repeats
 * the requested action when the PIN screen returns success, and both actions end in recreate() so
 * a fresh onCreate reloads the stored limits.
 */
package `in`.miriren.tvusage.screentime

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.databinding.ActivitySetScreenTimeBinding
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.pin.withPin
import `in`.miriren.tvusage.purchase.PurchaseManager
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.settings.SettingsViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit

class SetScreenTimeActivity() : AppCompatActivity() {
    private val appInfoRepository: AppInfoRepository by inject()
    private val settingsViewModel: SettingsViewModel by inject()
    private val settingsStore: PurchaseManager by inject()
    private lateinit var appPackageName: String
    private lateinit var binding: ActivitySetScreenTimeBinding
    private var everyDayWidgets = ArrayList<ScreenTimeInputWidget>()
    private var customDayWidgets = ArrayList<ScreenTimeInputWidget>()
    /**
     * Each pair is a day index and a limit in milliseconds: day 0 (DEFAULT_DAY_INDEX) is the
     * every-day limit and days 1 to 7 are custom days. The list is filled once per activity
     * instance in onCreate.
     */
    private var savedLimits = ArrayList<Pair<Int, Long>>()

    fun rebuildCustomScreenTimeInputs() {
        // Emptying the container first means switching modes replaces rows instead of stacking
        // them, so only the mode on screen is saved.
        binding.screenTimeInputContainer.removeAllViews()
        customDayWidgets.clear()
        (1..7).forEach { dayOfWeek ->
            customDayWidgets.add(ScreenTimeInputWidget(this).apply {
                // Binding zero first means a day with no saved entry shows 0 hours 0 minutes; a
                // saved entry then rebinds the widget with its split value.
                bind(dayOfWeek, 0, 0)

                savedLimits.find { it.first == dayOfWeek }?.let {
                    val (hours, minutes) = splitMillisToHoursMinutes(it.second)
                    bind(dayOfWeek, hours, minutes)
                }
            })
        }

        customDayWidgets.forEach {
            binding.screenTimeInputContainer.addView(it)
        }
    }

    fun rebuildEveryDayScreenTimeInput() {
        binding.screenTimeInputContainer.removeAllViews()
        everyDayWidgets.clear()
        everyDayWidgets.add(ScreenTimeInputWidget(this).apply {
            bind(DEFAULT_DAY_INDEX, 0, 0)

            savedLimits.find { it.first == DEFAULT_DAY_INDEX }?.let { (day, millis) ->
                val (hours, minutes) = splitMillisToHoursMinutes(millis)
                bind(day, hours, minutes)
            }
        })


        everyDayWidgets.forEach {
            binding.screenTimeInputContainer.addView(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetScreenTimeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The !! throws if the intent lacks this extra, so the screen cannot open without a
        // package name.
        appPackageName = intent.getStringExtra("EXTRA_PACKAGE_NAME")!!
        binding.titleTextView.text = getString(
            R.string.configure_screen_time,
            appInfoRepository.getAppName(appPackageName)
        )
        binding.appIconImageView.setImageDrawable(appInfoRepository.getAppIcon(appPackageName))
        binding.everyDayScreenTimeButton.setOnClickListener { rebuildEveryDayScreenTimeInput() }
        binding.customScreenTimeButton.setOnClickListener { rebuildCustomScreenTimeInputs() }
        binding.setScreenTimeButton.setOnClickListener {
            withPin(PinActivity.PIN_UNLOCK_REQUEST_SET_TIME) { applyScreenTimes(this) }
        }
        binding.clearScreenTimeButton.setOnClickListener {
            withPin(PinActivity.PIN_UNLOCK_REQUEST_RESET_TIME) { clearScreenTimes() }
        }
        lifecycleScope.launch {
            savedLimits.addAll(
                settingsViewModel.getScreenTimes(appPackageName)
            )

            binding.let {
                it.progressBar.visibility = View.GONE
                it.customScreenTimeButton.visibility = View.VISIBLE
                it.everyDayScreenTimeButton.visibility = View.VISIBLE
                it.clearScreenTimeButton.visibility = View.VISIBLE
                it.setScreenTimeButton.visibility = View.VISIBLE
            }

            // The mode is picked 300 ms after the limits load. Seven saved entries, one per custom
            // day, select the custom mode. Any other count, such as a single day-0 entry or none,
            // selects the every-day mode.
            Handler(Looper.getMainLooper()).postDelayed({
                if (savedLimits.size == 7) {
                    binding.customScreenTimeButton.performClick()
                } else {
                    binding.everyDayScreenTimeButton.performClick()
                }
            }, 300)
        }
    }

    /**
     * recreate() runs onCreate again, which reloads the now cleared limits and falls back to the
     * every-day mode.
     */
    private suspend fun clearScreenTimes() {
        settingsViewModel.clearScreenTimes(appPackageName)
        recreate()
    }

    /**
     * Hours truncate and the leftover becomes whole minutes, dropping any seconds. For example,
     * 5,400,000 ms gives 1 hour, leaving 1,800,000 ms, which is 30 minutes, so the result is (1,
     * 30).
     */
    fun splitMillisToHoursMinutes(totalMillis: Long): Pair<Int, Int> {
        val hours = TimeUnit.MILLISECONDS.toHours(totalMillis).toInt()
        val minutes =
            TimeUnit.MILLISECONDS.toMinutes(totalMillis - TimeUnit.HOURS.toMillis(hours.toLong())).toInt()
        return hours to minutes
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On PIN success, the reset request clears the saved limits and the set request saves the
        // current inputs
        when (resultCode) {
            // Any other result code leaves the limits unchanged.
            PinActivity.PIN_UNLOCK_SUCCESS -> {

                when (requestCode) {
                    PinActivity.PIN_UNLOCK_REQUEST_RESET_TIME -> {
                        lifecycleScope.launch {
                            clearScreenTimes()
                        }
                    }

                    PinActivity.PIN_UNLOCK_REQUEST_SET_TIME -> {

                        lifecycleScope.launch {
                            applyScreenTimes(this@SetScreenTimeActivity)
                        }
                    }

                }
            }
        }

    }

    companion object {
        const val DEFAULT_DAY_INDEX = 0

        /**
         * Declared in the companion but given the activity, so it can read that activity's private
         * fields and binding.
         */
        suspend fun applyScreenTimes(activity: SetScreenTimeActivity) {
            val settingsViewModel = activity.settingsViewModel
            val appPackageName = activity.appPackageName

            // All stored limits are removed before saving. Switching from custom days to every day
            // therefore leaves only the day-0 entry, not a mix.
            settingsViewModel.clearScreenTimes(appPackageName)
            (0 until activity.binding.screenTimeInputContainer.childCount).forEach { index ->
                val view = activity.binding.screenTimeInputContainer.getChildAt(index)
                // The cast relies on every child being a ScreenTimeInputWidget, as added by the
                // two rebuild methods.
                val dayOfWeek = (view as ScreenTimeInputWidget).dayOfWeek

                // For example, 2 hours 15 minutes gives 7,200,000 + 900,000 = 8,100,000 ms.
                val totalMillis = TimeUnit.HOURS.toMillis(view.hours.toLong()) +
                        TimeUnit.MINUTES.toMillis(view.minutes.toLong())


                // Each row is stored separately under its own day index, so custom mode writes
                // seven entries and every-day mode writes one.
                settingsViewModel.saveScreenTime("default", appPackageName, dayOfWeek, totalMillis)
            }

            activity.recreate()
        }
    }
}
