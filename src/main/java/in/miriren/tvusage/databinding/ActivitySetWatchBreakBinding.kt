/*
 * Inflates activity_set_watch_break and binds its title, icon, two time inputs, skip switch and
 * two buttons once, when built.
 */
package `in`.miriren.tvusage.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import `in`.miriren.tvusage.R

/**
 * View binding of activity_set_watch_break.
 */
class ActivitySetWatchBreakBinding private constructor(val root: View) {
    val titleTextView: TextView = root.findViewById(R.id.title_text_view)
    val appIconImageView: ImageView = root.findViewById(R.id.app_icon_image_view)
    /**
     * Watch time and break time are TextInputLayout wrappers. Their text lives in the inner field,
     * which is reached through editText.
     */
    val watchTime: TextInputLayout = root.findViewById(R.id.watch_time)
    val breakTime: TextInputLayout = root.findViewById(R.id.break_time)
    val skipSwitch: SwitchMaterial = root.findViewById(R.id.skip_switch)
    val setBreakTime: MaterialButton = root.findViewById(R.id.set_break_time)
    val clearBreakTime: MaterialButton = root.findViewById(R.id.clear_break_time)

    companion object {
        // Inflated with no parent, so root is not attached anywhere yet.
        fun inflate(inflater: LayoutInflater) =
            ActivitySetWatchBreakBinding(inflater.inflate(R.layout.activity_set_watch_break, null, false))
    }
}
