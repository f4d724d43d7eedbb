/*
 * Shows up to three stored usage-hour slots for one package as buttons, plus an add button. A host
 * sets its callbacks, then calls initialise, which reads the slots from SettingsRepository on the
 * main dispatcher and fills the buttons. Tapping a slot hands its stored start and end millis to
 * the update callback. Loads still running when the view detaches are cancelled.
 */
package `in`.miriren.tvusage.usagehours

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.repo.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.KoinComponent

class UsageHoursWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
): FrameLayout(context, attrs, defStyle), KoinComponent {

    private var addListener: (() -> Unit)? = null
    private var updateListener: ((Long, Long) -> Unit)? = null

    private val viewJob = Job()
    private val viewScope = CoroutineScope(Dispatchers.Main + viewJob)

    /**
     * Resolved from Koin's root scope on first use, which happens inside the coroutine that
     * initialise starts.
     */
    private val settingsRepository: SettingsRepository by lazy {
        getKoin()._scopeRegistry.rootScope.get<SettingsRepository>()
    }

    init {
        inflate(context, R.layout.view_usage_hours_widget, this)

        findViewById<MaterialButton>(R.id.add_usage_hours_button).setOnClickListener {
            addListener?.invoke()
        }
    }

    /**
     * Only the children are cancelled, so viewJob stays active and initialise can load again after
     * the view is reattached.
     */
    override fun onDetachedFromWindow() {
        viewScope.coroutineContext.cancelChildren()

        super.onDetachedFromWindow()
    }

    fun setOnAddListener(listener: () -> Unit) {
        addListener = listener
    }

    fun setOnUpdateListener(listener: (Long, Long) -> Unit) {
        updateListener = listener
    }

    /**
     * Each call starts a new load and does not cancel earlier ones. Example: with two stored
     * slots, buttons 1 and 2 are shown, button 3 is hidden, and the add button stays visible.
     */
    fun initialise(packageName: String) {
        viewScope.launch {
            val usageHours = settingsRepository.getUsageHours(packageName)

            setUsageHour(findViewById(R.id.usage_hours_1_button), usageHours.getOrNull(0))
            setUsageHour(findViewById(R.id.usage_hours_2_button), usageHours.getOrNull(1))
            setUsageHour(findViewById(R.id.usage_hours_3_button), usageHours.getOrNull(2))

            // At most three usage hour slots can be added
            findViewById<MaterialButton>(R.id.add_usage_hours_button).visibility = if(usageHours.size >= 3) { View.GONE } else { View.VISIBLE }
        }
    }

    private fun setUsageHour(button: MaterialButton, usageHour: Pair<Long, Long>?) {
        if(usageHour != null) {
            button.visibility = View.VISIBLE
            button.text = formatUsageHour(usageHour.first, usageHour.second)
            button.setOnClickListener {
                updateListener?.invoke(usageHour.first, usageHour.second)
            }
        }
        else {
            button.visibility = View.GONE
        }
    }

    /**
     * Only the local hour and minute are used, so the stored date is ignored; an instant at 21:05
     * local time passes 21 and 5.
     */
    private fun formatUsageHour(startTime: Long, endTime: Long): String {
        val start = DateTime(startTime)
        val end = DateTime(endTime)

        return context.getString(R.string.formatted_usage_hours,
            start.hourOfDay().get(), start.minuteOfHour().get(),
            end.hourOfDay().get(), end.minuteOfHour().get())
    }
}
