/*
 * Suspends to read whether the package is excluded, shows that on the switch, then lets a
 * container click toggle the switch and a checked change update the repository.
 */
package `in`.miriren.tvusage.appdetail

import android.widget.FrameLayout

import com.google.android.material.switchmaterial.SwitchMaterial

import `in`.miriren.tvusage.R

class ExcludedAppSwitchSetup(val activity: AppDetailActivity) {

    suspend fun setUp() {
        val excludeSwitch = activity.findViewById<SwitchMaterial>(R.id.exclude_app_switch)

        // This is assigned before the checked listener exists, so the initial load causes no
        // repository write and no toast.
        excludeSwitch.isChecked = activity.settingsRepository.isAppExcluded(
            activity.appPackageName
        )

        activity.findViewById<FrameLayout>(R.id.exclude_app_switch_container)
            .setOnClickListener(ExcludedAppContainerClickListener(this))

        activity.findViewById<SwitchMaterial>(R.id.exclude_app_switch)
            .setOnCheckedChangeListener(ExcludedAppCheckedListener(this))
    }

}
