/*
 * Saves the hours and minutes chosen in the screen time picker as a limit for packageName when
 * clicked. A coroutine on the activity's lifecycle scope reads the profile "PIN" setting. If a PIN
 * is set, it copies the picker values into the activity's temporary fields and starts PinActivity
 * in unlock mode with the set-time request code, without saving. Otherwise it converts the values
 * to milliseconds, saves them, redraws the chart and shows a toast.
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
import java.util.concurrent.TimeUnit

/**
 * Saves the screen time limit chosen in the picker, or asks for the PIN first when one is set.
 */
internal class ScreenLimitSetClickListener(private val context: AppDetailActivity,
                                           private val packageName: String): View.OnClickListener {

    override fun onClick(v: View?) {
        context.lifecycleScope.launch {
            val pin = context.settingsRepository.getProfileSetting("PIN")
            if (pin != null) {
                // Column 0 holds hours and column 1 minutes; they are copied before the PIN screen
                // opens so the chosen values stay on the activity until the result arrives.
                context.tempScreenLimitHours = context.findViewById<Picker>(R.id.screen_time_picker)
                        .getColumnAt(0).currentValue
                context.tempScreenLimitMinutes = context.findViewById<Picker>(R.id.screen_time_picker)
                        .getColumnAt(1).currentValue
                val intent = Intent(context, PinActivity::class.java).apply {
                    putExtra("pin_mode_key", "pin_mode_value_unlock")
                }
                context.startActivityForResult(intent, PinActivity.PIN_UNLOCK_REQUEST_SET_TIME)
            } else {
                val hours: Long = context.findViewById<Picker>(R.id.screen_time_picker)
                        .getColumnAt(0).currentValue.toLong()
                val minutes: Long = context.findViewById<Picker>(R.id.screen_time_picker)
                        .getColumnAt(1).currentValue.toLong()
                // For example, 1 hour and 30 minutes gives 3,600,000 + 1,800,000 = 5,400,000 ms.
                val milliSeconds: Long = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes)
                context.lifecycleScope.launch {
                    context.settingsRepository.addScreenTime(packageName = packageName,
                            timeInMillis = milliSeconds)
                }
                context.setLastThreeDaysBarChart(packageName = packageName)
                showShortToast(context.applicationContext, R.string.screen_time_set)
            }
        }
    }
}
