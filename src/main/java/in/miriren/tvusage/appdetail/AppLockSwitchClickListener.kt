/*
 * Handles a click on the app-lock switch by checking whether a profile PIN is stored, in a
 * coroutine on the activity's lifecycle scope. Without a PIN it shows a dialog offering to open
 * PinActivity in set mode. With a PIN it opens PinActivity in unlock mode for a result under
 * PIN_UNLOCK_REQUEST_LOCK_APP. The listener itself changes no lock state in either branch.
 */
package `in`.miriren.tvusage.appdetail

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.pin.PinActivity
import kotlinx.coroutines.launch

internal class AppLockSwitchClickListener(
    private val setup: AppLockSwitchSetup
) : View.OnClickListener {
    
    override fun onClick(view: View?) {
        val activity = setup.activity

        // The lookup runs in the activity's lifecycle scope, so it is cancelled if the activity is
        // destroyed before the PIN setting comes back.
        activity.lifecycleScope.launch {
            val pin = activity.settingsRepository.getProfileSetting("PIN")

            // No PIN set yet, ask the user to set one first
            if (pin == null) {
                val builder = MaterialAlertDialogBuilder(
                    activity, R.style.ThemeOverlay_MaterialComponents_Dark
                )

                val dialog = builder.setTitle(activity.resources.getString(R.string.set_pin_dialog_title))
                    .setMessage(activity.resources.getString(R.string.set_pin_dialog_message))
                    .setPositiveButton(activity.resources.getString(R.string.set)) { _, _ ->
                        activity.startActivity(
                            Intent(
                                activity.applicationContext,
                                PinActivity::class.java
                            ).putExtra("pin_mode_key", "pin_mode_value_set")
                        )
                    }.setNegativeButton(activity.resources.getString(R.string.cancel)) { dialogInt, _ ->
                        dialogInt.dismiss()
                    }.show()
                // getButton is called after show() in the chain above, because the dialog's
                // buttons exist only once it is shown. Focus then starts on Set rather than
                // Cancel.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus()
            } else { // PIN found, ask for it and check
                // Unlike the set-mode path, this one expects a result, so the activity's result
                // handling decides what happens after the PIN is entered.
                val unlockIntent = Intent(activity, PinActivity::class.java)
                unlockIntent.putExtra("pin_mode_key", "pin_mode_value_unlock")
                activity.startActivityForResult(
                    unlockIntent,
                    PinActivity.PIN_UNLOCK_REQUEST_LOCK_APP
                )
            }
        }
    }
}
