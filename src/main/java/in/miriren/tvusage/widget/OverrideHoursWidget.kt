package `in`.miriren.tvusage.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cd.d_2
import cd.n_2
import ce.a_2
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import databinding.ViewOverrideHoursWidgetBinding
import dc.q_2
import `in`.miriren.tvusage.R
import nc.u_2
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import settings.SettingsViewModel

/**
 * This card shows the active override window for one app. initialise must run before the cancel
 * button is tapped, because the click handler reads appPackageName.
 */
class OverrideHoursWidget(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0),
    a_2 {
    private val binding: ViewOverrideHoursWidgetBinding
    private val job: xc.p = cc.d_2.c()
    /**
     * All coroutines here run on a scope owned by this view's job, so one cancel stops them all.
     */
    private val scope: d_2 = cc.d_2.b(n_2.a.plus(job)) as d_2
    private val repositoryLazy = cc.d_2.y(1) { getKoin().a(u_2.a(SettingsViewModel::class.java), null, null) }
    private val settingsRepository: SettingsViewModel get() = repositoryLazy.value as SettingsViewModel
    private lateinit var appPackageName: String
    private val timeFormatter: wd.a_2

    companion object{
        val defaultValue = 0
    }

    init {
        val v = LayoutInflater.from(getContext()).inflate(R.layout.view_override_hours_widget, this, false)
        addView(v)
        // Find the required child views; a missing one aborts with its resource name
        var id = R.id.cancel_override_time
        val cancelOverride = b5.d_2.i<MaterialButton>(v, id)
        var overrideMessage: TextView? = null
        if (cancelOverride != null) {
            id = R.id.overide_card_message
            overrideMessage = b5.d_2.i<TextView>(v, id)
        }
        if (cancelOverride == null || overrideMessage == null) {
            throw NullPointerException("Missing required view with ID: " + v.resources.getResourceName(id))
        }
        binding = ViewOverrideHoursWidgetBinding(
            v as MaterialCardView,
            cancelOverride,
            overrideMessage,
            v
        )

        timeFormatter = DateTimeFormat.forPattern("HH:mm")

        cancelOverride.setOnClickListener { view: View ->
            ea.b_2.i(scope, null, 0) {
                settingsRepository.endWatchBreak(appPackageName)
                binding.overrideCardView.setVisibility(GONE)
            }
        }

    }
    override fun onDetachedFromWindow() {
        // Cancelling on detach keeps pending loads and cancel-click work from touching the view
        // once it is off screen.
        cc.d_2.i(scope.t)
        super.onDetachedFromWindow()
    }

    fun initialise(pckgName:String){
        appPackageName = pckgName
        ea.b_2.i(scope, null, 0) {
            // Blocked or locked apps never show the override card, whatever overrides exist.
            val isBlocked = settingsRepository.isAppBlocked(appPackageName) || settingsRepository.isAppLocked(appPackageName)
            if(isBlocked){
                binding.overrideCardView.setVisibility(GONE)
                return@i
            }
            val overrides = settingsRepository.getOverrideHours(pckgName)
            val currentOverride = q_2.G(overrides)
            if(currentOverride == null){
                binding.overrideCardView.setVisibility(GONE)
            }else{
                // The card is shown first, then hidden again unless the current time passes both
                // checks against the override's t and u.
                binding.overrideCardView.setVisibility(VISIBLE)
                val now = DateTime()
                val validFrom = now.m(currentOverride.t)
                val validTill = now.n(currentOverride.u)
                if(validFrom && validTill){
                    // The override's u value is rendered with the 24-hour pattern set above, e.g.
                    // 21:30.
                    binding.overideCardMessage.setText(context.getString(R.string.override_message, timeFormatter.c(currentOverride.u)))
                    binding.overrideCardView.setVisibility(VISIBLE)
                }else{
                    binding.overrideCardView.setVisibility(GONE)
                }
            }
        }
    }

    override fun getKoin(): be.b_2 {
        return a_2.a_3.a(this)
    }
}
