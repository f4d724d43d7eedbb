package `in`.miriren.tvusage.databinding

import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * View binding of view_override_hours_widget, whose root is the card.
 */
class ViewOverrideHoursWidgetBinding(
    val root: MaterialCardView,
    val cancelOverrideTime: MaterialButton,
    val overideCardMessage: TextView,
    val overrideCardView: MaterialCardView
)
