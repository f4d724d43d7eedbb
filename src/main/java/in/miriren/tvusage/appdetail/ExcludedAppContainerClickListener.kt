/*
 * Flips the exclude switch whenever its container is clicked, which fires the switch's checked
 * listener (ExcludedAppCheckedListener once setup has run).
 */
package `in`.miriren.tvusage.appdetail

import android.view.View

import com.google.android.material.switchmaterial.SwitchMaterial

import `in`.miriren.tvusage.R

class ExcludedAppContainerClickListener(private val setup: ExcludedAppSwitchSetup) : View.OnClickListener {
    override fun onClick(view: View) {
        setup.activity.findViewById<SwitchMaterial>(R.id.exclude_app_switch).isChecked =
            !setup.activity.findViewById<SwitchMaterial>(R.id.exclude_app_switch).isChecked
    }

}
