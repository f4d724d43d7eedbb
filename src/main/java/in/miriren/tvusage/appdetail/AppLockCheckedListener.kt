/*
 * Keeps the locked-apps set in the settings repository in step with the lock switch: checking it
 * adds the activity's package, unchecking removes it.
 */
package `in`.miriren.tvusage.appdetail

import android.widget.CompoundButton

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class AppLockCheckedListener(private val setup: AppLockSwitchSetup) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            // Each write is launched in the activity's lifecycle scope, so it runs outside this
            // callback and is cancelled if the activity is destroyed first.
            setup.activity.lifecycleScope.launch {
                setup.activity.settingsRepository.addToLockedApps(
                    setup.activity.appPackageName,
                )
            }
        } else {
            setup.activity.lifecycleScope.launch {
                setup.activity.settingsRepository.deleteFromLockedApps(
                    setup.activity.appPackageName,
                )
            }
        }
    }

}
