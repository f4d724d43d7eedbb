/*
 * Inflates activity_set_screen_time and binds its views once, when built. These are a container,
 * the title and icon, a progress bar and four action buttons.
 */
package `in`.miriren.tvusage.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R

/**
 * View binding of activity_set_screen_time.
 */
class ActivitySetScreenTimeBinding private constructor(val root: View) {
    /**
     * Typed as LinearLayout, so children can be added to it or removed from it directly.
     */
    val screenTimeInputContainer: LinearLayout = root.findViewById(R.id.screen_time_input_container)
    val titleTextView: TextView = root.findViewById(R.id.title_text_view)
    val appIconImageView: ImageView = root.findViewById(R.id.app_icon_image_view)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    /**
     * The four buttons for the custom limit, the every-day limit, clearing and setting.
     */
    val customScreenTimeButton: MaterialButton = root.findViewById(R.id.custom_screen_time_button)
    val everyDayScreenTimeButton: MaterialButton = root.findViewById(R.id.every_day_screen_time_button)
    val clearScreenTimeButton: MaterialButton = root.findViewById(R.id.clear_screen_time_button)
    val setScreenTimeButton: MaterialButton = root.findViewById(R.id.set_screen_time_button)

    companion object {
        // Inflated with no parent, so root is not attached until a caller adds it.
        fun inflate(inflater: LayoutInflater) =
            ActivitySetScreenTimeBinding(inflater.inflate(R.layout.activity_set_screen_time, null, false))
    }
}
