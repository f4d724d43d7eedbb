/*
 * Starts editing an existing usage-hours range for the screen's app. It builds a
 * SetUsageHoursActivity intent in update mode with the package name plus the given start and end,
 * stores it on the activity, then in a lifecycle coroutine opens it directly without a PIN or
 * requests a PinActivity unlock first.
 */
package `in`.miriren.tvusage.appdetail

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.usagehours.SetUsageHoursActivity
import kotlinx.coroutines.launch

internal class SetUsageHoursUpdateAction<A>(
    private val activity: A
) : (Long, Long) -> Unit where A : AppCompatActivity, A : UsageHoursScreen {

    override fun invoke(start: Long, end: Long) {
        val intent = Intent(activity, SetUsageHoursActivity::class.java)

        intent.putExtra("SET_USAGE_HOURS_PACKAGE_NAME", activity.appPackageName)
        intent.putExtra("SET_USAGE_HOURS_MODE", "SET_USAGE_HOURS_MODE_UPDATE")
        // start and end go in as Long extras exactly as passed, so the target activity receives
        // the caller's values untouched.
        intent.putExtra("SET_USAGE_HOURS_MODE_UPDATE_START", start)
        intent.putExtra("SET_USAGE_HOURS_MODE_UPDATE_END", end)
        // The intent is stored before the PIN lookup since the unlock branch launches only
        // PinActivity and leaves this intent waiting on the activity.
        activity.usageHoursIntent = intent

        activity.lifecycleScope.launch {
            val pin = activity.settingsRepository.getProfileSetting("PIN")

            // Check for PIN and launch the usage hours intent
            if (pin == null) {
                activity.startActivity(activity.usageHoursIntent)
            } else {
                val unlockIntent = Intent(activity, PinActivity::class.java)
                unlockIntent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                activity.startActivityForResult(unlockIntent, PinActivity.PIN_UNLOCK_REQUEST_UPDATE_USAGE_HOURS)
            }
        }
    }
}
