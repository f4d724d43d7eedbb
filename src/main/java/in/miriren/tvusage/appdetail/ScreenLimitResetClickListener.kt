/*
 * Clears an app's screen time limit when clicked. It runs in a coroutine on the activity's
 * lifecycle scope and first reads the profile "PIN" setting. If a PIN is set, it opens PinActivity
 * in unlock mode with the reset request code instead of resetting. Otherwise it deletes the stored
 * limit for packageName, zeroes the picker, redraws the three-day chart and shows a toast.
 */
package `in`.miriren.tvusage.appdetail

import android.content.Intent
import android.view.View
import androidx.leanback.widget.picker.Picker
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.showShortToast
import kotlinx.coroutines.launch

/**
 * Removes the screen time limit of the app, or asks for the PIN first when one is set.
 */
internal class ScreenLimitResetClickListener(private val context: AppDetailActivity,
                                             private val packageName: String): View.OnClickListener {

    override fun onClick(v: View?) {
        context.lifecycleScope.launch {
            val pin: String? = context.settingsRepository.getProfileSetting("PIN")
            if (pin != null) {
                val intent = Intent(context, PinActivity::class.java).apply {
                    putExtra("pin_mode_key", "pin_mode_value_unlock")
                }
                // The reset request code tells this result apart from the set flow's result, which
                // uses the same unlock mode.
                context.startActivityForResult(intent, PinActivity.PIN_UNLOCK_REQUEST_RESET_TIME)
            } else {
                context.lifecycleScope.launch {
                    context.settingsRepository.deleteScreenTime(packageName = packageName)
                }
                context.findViewById<Picker>(R.id.screen_time_picker).setColumnValue(0, 0, true)
                context.findViewById<Picker>(R.id.screen_time_picker).setColumnValue(1, 0, true)

                context.setLastThreeDaysBarChart(packageName = packageName)
                showShortToast(context.applicationContext, R.string.screen_time_reset)
            }
        }
    }
}
