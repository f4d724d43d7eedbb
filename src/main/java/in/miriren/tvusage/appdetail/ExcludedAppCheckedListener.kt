/*
 * Keeps the excluded-apps set in the repository in step with the exclude switch, adding the
 * package when checked and removing it when unchecked. Each write runs in a coroutine in the
 * activity's lifecycle scope.
 */
package `in`.miriren.tvusage.appdetail

import android.widget.CompoundButton

import androidx.lifecycle.lifecycleScope

import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.showShortToast

import kotlinx.coroutines.launch

class ExcludedAppCheckedListener(private val setup: ExcludedAppSwitchSetup) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            setup.activity.lifecycleScope.launch {
                setup.activity.settingsRepository.addToExcludedApps(
                    setup.activity.appPackageName,
                )
            }
        } else {
            setup.activity.lifecycleScope.launch {
                setup.activity.settingsRepository.deleteFromExcludedApps(
                    setup.activity.appPackageName,
                )
            }
        }
        // The toast shows on every toggle, in both directions, and appears at once without waiting
        // for the launched write to finish.
        setup.activity.applicationContext.showShortToast(R.string.excluded_app_moved_to_bottom)
    }

}
