package alertactions

import android.view.View
import `in`.miriren.tvusage.pin.withPin
import `in`.miriren.tvusage.screenalert.ScreenAlertActivity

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
    withPin(requestCode) {
        applyLimit(minutes())
        finish()
    }
}
