/*
 * A card that shows an app's current override period and lets the user cancel it. The init block
 * inflates the layout by hand and builds the binding, failing fast if a required child view is
 * missing. initialise(pkg) must be called first: it stores the package and starts a coroutine on
 * the main thread. That coroutine hides the card for blocked or locked apps and otherwise shows it
 * only while now lies inside the first override's window. The cancel button ends the watch break
 * for that package and hides the card. All coroutines share one Job, which is cancelled when the
 * view leaves the window.
 */
package `in`.miriren.tvusage.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.databinding.ViewOverrideHoursWidgetBinding
import `in`.miriren.tvusage.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.koin.core.KoinComponent
import org.koin.core.inject

class OverrideHoursWidget(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0),
    KoinComponent {
    private val binding: ViewOverrideHoursWidgetBinding
    private val job: Job = Job()
    /**
     * Because the Job is cancelled in onDetachedFromWindow, coroutines launched on this scope
     * after detaching do not run.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)
    private val settingsViewModel: SettingsViewModel by inject()
    /**
     * Set only by initialise. A cancel click before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appPackageName: String
    private val timeFormatter: DateTimeFormatter

    companion object{
        val defaultValue = 0
    }

    init {
        val v = LayoutInflater.from(context).inflate(R.layout.view_override_hours_widget, this, false)
        addView(v)
        // Find the required child views; a missing one aborts with its resource name
        var id = R.id.cancel_override_time
        val cancelOverride = v.findViewById<MaterialButton>(id)
        var overrideMessage: TextView? = null
        // id tracks the lookup in progress, so the exception names the first missing view. The
        // message view is looked up only if the button was found.
        if (cancelOverride != null) {
            id = R.id.overide_card_message
            overrideMessage = v.findViewById<TextView>(id)
        }
        if (cancelOverride == null || overrideMessage == null) {
            throw NullPointerException("Missing required view with ID: " + v.resources.getResourceName(id))
        }
        // The inflated root must be a MaterialCardView, or this cast throws ClassCastException.
        binding = ViewOverrideHoursWidgetBinding(
            v as MaterialCardView,
            cancelOverride,
            overrideMessage,
            v
        )

        timeFormatter = DateTimeFormat.forPattern("HH:mm")

        cancelOverride.setOnClickListener {
            scope.launch {
                settingsViewModel.endWatchBreak(appPackageName)
                binding.overrideCardView.setVisibility(GONE)
            }
        }

    }
    override fun onDetachedFromWindow() {
        scope.coroutineContext.cancel()
        super.onDetachedFromWindow()
    }

    fun initialise(pckgName:String){
        appPackageName = pckgName
        scope.launch {
            // Blocked or locked apps never show the card, whatever overrides they have.
            val isBlocked = settingsViewModel.isBlocked(appPackageName) || settingsViewModel.isAppLocked(appPackageName)
            if(isBlocked){
                binding.overrideCardView.setVisibility(GONE)
                return@launch
            }
            val overrides = settingsViewModel.getOverrideHours(pckgName)
            // Only the first override returned is considered; the others are ignored.
            val currentOverride = overrides.firstOrNull()
            if(currentOverride == null){
                binding.overrideCardView.setVisibility(GONE)
            }else{
                // The card is shown first, then hidden again unless the current time passes both
                // checks against the override's start and end.
                binding.overrideCardView.setVisibility(VISIBLE)
                val now = DateTime()
                // isAfter and isBefore are strict, so at exactly the start or end time the card
                // stays hidden. For example, with a 20:00–22:00 override, 19:59 gives validFrom
                // false and the card is hidden.
                val validFrom = now.isAfter(currentOverride.startTime)
                val validTill = now.isBefore(currentOverride.endTime)
                if(validFrom && validTill){
                    // The override's end is rendered with the 24-hour pattern set above, e.g.
                    // 21:30.
                    binding.overideCardMessage.setText(context.getString(R.string.override_message, timeFormatter.print(currentOverride.endTime)))
                    binding.overrideCardView.setVisibility(VISIBLE)
                }else{
                    binding.overrideCardView.setVisibility(GONE)
                }
            }
        }
    }
}
