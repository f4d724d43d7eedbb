package alertactions

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.screenalert.ScreenAlertActivity
import `in`.miriren.tvusage.settings.SettingsViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get

/**
 * The screen alert's allow buttons: 0 allows 15 more minutes, 1 the rest of the day, 2 the
 * minutes typed in the custom field.
 */
class AllowClickListener(private val activity: ScreenAlertActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (index) {
            0 -> activity.allowMoreTime(1007) { 15 }
            1 -> activity.allowMoreTime(1010) { activity.minutesUntilEndOfDay() }
            else -> activity.applyCustomOverride()
        }
    }
}

/**
 * Asks the PIN screen first, with [requestCode], when a PIN is set; else allows the minutes and
 * closes the alert.
 */
internal fun ScreenAlertActivity.allowMoreTime(requestCode: Int, minutes: () -> Int) {
    lifecycleScope.launch {
        if (get<SettingsViewModel>().checkPinRequired() != null) {
            val intent = Intent(this@allowMoreTime, PinActivity::class.java)
                .putExtra(PinActivity.PIN_MODE_KEY, PinActivity.PIN_MODE_VALUE_UNLOCK)
            startActivityForResult(intent, requestCode)
        } else {
            applyLimit(minutes())
            finish()
        }
    }
}
