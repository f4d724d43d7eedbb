/*
 * Inflates activity_screen_alert and looks up each of its views by id once, when the binding is
 * built. Each property then holds that view for the life of the binding.
 */
package `in`.miriren.tvusage.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import `in`.miriren.tvusage.R

/**
 * View binding of activity_screen_alert.
 */
class ActivityScreenAlertBinding private constructor(val root: View) {
    val timeUsed: TextView = root.findViewById(R.id.time_used)
    val appIcon: ImageView = root.findViewById(R.id.app_icon)
    val helpMessage: TextView = root.findViewById(R.id.help_message)
    val openTvusageApp: MaterialButton = root.findViewById(R.id.open_tvusage_app)
    /**
     * The fixed extra-time buttons, with the unlimited button after them.
     */
    val add15MinsButton: MaterialButton = root.findViewById(R.id.add_15_mins_button)
    val add30MinsButton: MaterialButton = root.findViewById(R.id.add_30_mins_button)
    val add1HourButton: MaterialButton = root.findViewById(R.id.add_1_hour_button)
    val addUnlimited: MaterialButton = root.findViewById(R.id.add_unlimited)
    /**
     * The custom-minutes field holds the typed text. addCustom is the layout that wraps it.
     */
    val addCustomEditText: TextInputEditText = root.findViewById(R.id.add_custom_edit_text)
    val addCustom: TextInputLayout = root.findViewById(R.id.add_custom)

    companion object {
        // The layout is inflated without a parent, so root is not attached anywhere yet.
        fun inflate(inflater: LayoutInflater) =
            ActivityScreenAlertBinding(inflater.inflate(R.layout.activity_screen_alert, null, false))
    }
}
