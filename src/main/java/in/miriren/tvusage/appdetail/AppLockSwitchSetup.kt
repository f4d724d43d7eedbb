/*
 * Loads the lock state for the activity's package into the switch, then attaches a click listener
 * to its container and a checked-change listener to the switch. Both listeners share this setup's
 * activity.
 */
package `in`.miriren.tvusage.appdetail

import android.widget.FrameLayout

import com.google.android.material.switchmaterial.SwitchMaterial

import `in`.miriren.tvusage.R

class AppLockSwitchSetup(val activity: AppDetailActivity) {

    suspend fun setUp() {
        val lockSwitch = activity.findViewById<SwitchMaterial>(R.id.lock_app_switch)

        // The state is set before the checked listener is attached, so loading it does not write
        // back to the repository.
        lockSwitch.isChecked = activity.settingsRepository.isAppLocked(activity.appPackageName)

        activity.findViewById<FrameLayout>(R.id.lock_app_switch_container).setOnClickListener(
            AppLockSwitchClickListener(this)
        )

        activity.findViewById<SwitchMaterial>(R.id.lock_app_switch).setOnCheckedChangeListener(
            AppLockCheckedListener(this)
        )
    }

}
