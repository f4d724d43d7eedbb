/*
 * Starts adding usage hours for the screen's app. It builds a SetUsageHoursActivity intent in add
 * mode that carries the package name, and stores that intent on the activity. Then, in a lifecycle
 * coroutine, it either opens the intent directly when no PIN is set, or first asks PinActivity for
 * an unlock result.
 */
package `in`.miriren.tvusage.appdetail

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.pin.PinActivity
import `in`.miriren.tvusage.usagehours.SetUsageHoursActivity
import kotlinx.coroutines.launch

internal class SetUsageHoursAddAction<A>(
    private val activity: A
) : () -> Unit where A : AppCompatActivity, A : UsageHoursScreen {

    override fun invoke() {
        val intent = Intent(activity, SetUsageHoursActivity::class.java)

        intent.putExtra(
            "SET_USAGE_HOURS_PACKAGE_NAME",
            activity.appPackageName
        )
        intent.putExtra("SET_USAGE_HOURS_MODE", "SET_USAGE_HOURS_MODE_ADD")
        // The intent is kept on the activity because the PIN branch below only starts PinActivity
        // and leaves this intent unlaunched, still held by the activity.
        activity.usageHoursIntent = intent

        activity.lifecycleScope.launch {
            val pin = activity.settingsRepository.getProfileSetting("PIN")

            // Check for PIN and launch the usage hours intent
            if (pin == null) {
                activity.startActivity(activity.usageHoursIntent)
            } else {
                val unlockIntent = Intent(activity, PinActivity::class.java)
                unlockIntent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                activity.startActivityForResult(unlockIntent, PinActivity.PIN_UNLOCK_REQUEST_ADD_USAGE_HOURS)
            }
        }
    }
}
