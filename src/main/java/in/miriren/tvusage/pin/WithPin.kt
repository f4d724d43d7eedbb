package `in`.miriren.tvusage.pin

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import `in`.miriren.tvusage.settings.SettingsViewModel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get

/**
 * Runs the action, or asks the PIN screen first with the request code when a PIN is set;
 * onActivityResult then runs it.
 */
fun AppCompatActivity.withPin(requestCode: Int, action: suspend () -> Unit) {
    lifecycleScope.launch {
        if (get<SettingsViewModel>().checkPinRequired() != null) {
            startActivityForResult(
                Intent(this@withPin, PinActivity::class.java)
                    .putExtra(PinActivity.PIN_MODE_KEY, PinActivity.PIN_MODE_VALUE_UNLOCK),
                requestCode
            )
        } else {
            action()
        }
    }
}
