/*
 * Lets the user set or clear one app's watch break: continuous watch minutes, break minutes and a
 * skip flag. On open it shows the app named in the intent and fills the fields from any pending
 * break. Both buttons go through withPin with a request code; the lambda calls act directly, and
 * onActivityResult calls act with that same code when PinActivity reports success. Saving converts
 * minutes to milliseconds, stores them through SettingsViewModel, then closes the screen.
 */
package `in`.miriren.tvusage.watchbreak

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.databinding.ActivitySetWatchBreakBinding
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.pin.withPin
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.settings.SettingsViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class SetWatchBreakActivity : AppCompatActivity() {
    private val settingsViewModel: SettingsViewModel by inject()
    private val appInfoRepository: AppInfoRepository by inject()
    private lateinit var binding: ActivitySetWatchBreakBinding
    private lateinit var appPackageName: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetWatchBreakBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The extra is required: a missing value throws here, and the lateinit package name is
        // later used by both save and clear.
        appPackageName = intent.getStringExtra("WATCH_BREAK_PACKAGE_NAME")!!
        binding.titleTextView.text = getString(
            R.string.configure_watch_break,
            appInfoRepository.getAppName(appPackageName)
        )
        binding.appIconImageView.setImageDrawable(appInfoRepository.getAppIcon(appPackageName))

        lifecycleScope.launch {
            // Fields fill in after the coroutine returns, and stored milliseconds become whole
            // minutes, so 90000 ms shows as 1.
            val fetchedPendingBreak = settingsViewModel.getPendingBreak(appPackageName)
            if (fetchedPendingBreak != null) {
                with(binding) {
                    fetchedPendingBreak.let { pendingBreak ->
                        watchTime.editText?.setText(
                            TimeUnit.MILLISECONDS.toMinutes(pendingBreak.continuousWatchTime)
                                .toString()
                        )
                        breakTime.editText?.setText(
                            TimeUnit.MILLISECONDS.toMinutes(pendingBreak.breakTime).toString()
                        )
                        skipSwitch.isChecked = pendingBreak.skipBreak
                    }

                }
            }

        }
        binding.setBreakTime.setOnClickListener { withPin(SAVE_WATCH_BREAK_SETTINGS) { act(SAVE_WATCH_BREAK_SETTINGS) } }
        binding.clearBreakTime.setOnClickListener { withPin(CLEAR_WATCH_BREAK) { act(CLEAR_WATCH_BREAK) } }
    }

    /**
     * Gives null for empty text or anything Long parsing rejects, such as "abc" or "1.5", so the
     * caller can skip saving.
     */
    private fun EditText.parseMinutes(): Long? {
        return try {
            if (text.isNullOrEmpty()) {
                return null
            }
            text.toString().toLong()
        } catch (e: Throwable) {
            null
        }
    }

    companion object {
        /**
         * These codes are both the withPin keys and the request codes read in onActivityResult, so
         * they must stay distinct.
         */
        const val SAVE_WATCH_BREAK_SETTINGS = 1013
        const val CLEAR_WATCH_BREAK = 1014
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both actions go ahead only when the PIN screen returns success; any other result leaves
        // the settings unchanged.
        if (resultCode == PinActivity.PIN_UNLOCK_SUCCESS) {
            act(requestCode)
        }

    }

    /** Saves or clears the break, as [requestCode] says, once the PIN is passed or not needed. */
    private fun act(requestCode: Int) {
        when (requestCode) {
            SAVE_WATCH_BREAK_SETTINGS -> {
                lifecycleScope.launch {
                    val watchTime = binding.watchTime.editText?.parseMinutes()
                    val breakTime = binding.breakTime.editText?.parseMinutes()
                    val skipBreak = binding.skipSwitch.isChecked
                    // If either field is empty or unparsable, nothing is saved and the activity
                    // stays open.
                    if (watchTime != null && breakTime != null) {
                        saveWatchBreak(watchTime, breakTime, skipBreak)
                    }
                }

            }
            CLEAR_WATCH_BREAK -> {
                lifecycleScope.launch {
                    clearWatchBreak()
                }


            }
        }
    }


    private suspend fun saveWatchBreak(watchTime: Long, breakTime: Long, skipBreak: Boolean) {

        // Minutes are stored as milliseconds, so 45 becomes 2,700,000.
        settingsViewModel.setWatchBreak(
            appPackageName,
            TimeUnit.MINUTES.toMillis(watchTime),
            TimeUnit.MINUTES.toMillis(breakTime),
            skipBreak = skipBreak
        )
        // finish runs only after the suspending save returns, so the screen closes once the write
        // call completes.
        finish()
    }

    private suspend fun clearWatchBreak() {
        // Clearing does not read the input fields; it removes the break for this package and then
        // closes.
        settingsViewModel.clearBreakTime(appPackageName)
        finish()

    }
}
