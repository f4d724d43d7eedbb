/*
 * Binds an already inflated view_screentime_widget by looking up its button and container by id.
 */
package `in`.miriren.tvusage.databinding

import android.view.View
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R

/**
 * View binding of view_screentime_widget.
 */
class ViewScreentimeWidgetBinding private constructor(val root: View) {
    val configureScreenTime: MaterialButton = root.findViewById(R.id.configure_screen_time)
    val screentimeContainer: LinearLayout = root.findViewById(R.id.screentime_container)

    companion object {
        // bind does no inflating; it wraps a view that was inflated elsewhere.
        fun bind(view: View) = ViewScreentimeWidgetBinding(view)
    }
}
