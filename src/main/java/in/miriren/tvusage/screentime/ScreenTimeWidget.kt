/*
 * A FrameLayout that shows the per-day screen time of one app after initialise is called with its
 * package name. It shows one outlined button per day, or a single message when premium is not
 * purchased, the app is blocked or unlimited, or no times are set. The work runs in a main-thread
 * scope that is cancelled when the view is detached. The configure button opens
 * SetScreenTimeActivity with appPackageName, so initialise must run before any click, or the
 * lateinit read throws.
 */
package `in`.miriren.tvusage.screentime

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.databinding.ViewScreentimeWidgetBinding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import `in`.miriren.tvusage.purchase.PurchaseManager
import `in`.miriren.tvusage.settings.SettingsViewModel
import org.koin.core.KoinComponent
import org.koin.core.inject
import util.getDayName

/**
 * - Shows the screen time set per day for an app
 *
 * - Contains a button to configure it and a Flexbox Layout listing the values of screentime per day
 */
class ScreenTimeWidget(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0), KoinComponent {

    private val binding: ViewScreentimeWidgetBinding

    /**
     * Dispatchers.Main lets the launched code touch views directly. SupervisorJob keeps one failed
     * launch from cancelling the scope. Once it is cancelled in onDetachedFromWindow, later
     * launches in this scope do not run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val settingsViewModel: SettingsViewModel by inject()
    private val purchaseManager: PurchaseManager by inject()

    lateinit var appPackageName: String

    init {
        // The layout is inflated without attaching, then added by hand, so its own root is what
        // gets passed to bind.
        val v = LayoutInflater.from(context).inflate(R.layout.view_screentime_widget, this, false)
        addView(v)

        binding = ViewScreentimeWidgetBinding.bind(v)

        binding.configureScreenTime.setOnClickListener {
            // appPackageName is read at click time, so initialise must have set it before the
            // click.
            context.launchActivity(SetScreenTimeActivity::class, AppPackage to appPackageName)
        }
    }

    /**
     * message is a string resource id. The TextView is appended, not swapped in, so callers clear
     * the container first.
     */
    private fun setMessage(message: Int) {
        binding.screentimeContainer.addView(TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isFocusable = false
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.tv_white))
            setLineSpacing(0f, 1.2f)
            setText(message)
        })
    }

    override fun onDetachedFromWindow() {
        scope.coroutineContext.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * - Initialises the widget
     * @param packageName - package name of the app whose screen time is shown
     */
    fun initialise(packageName: String) {
        appPackageName = packageName

        scope.launch {
            // This path returns before any settings are read and leaves the configure button's
            // visibility as it was.
            if (!purchaseManager.isPremiumAppPurchased()) {
                binding.screentimeContainer.removeAllViews()
                setMessage(R.string.screentime_not_set)
                return@launch
            }

            val isBlockedApp = settingsViewModel.isBlocked(appPackageName)
            val hasUnlimitedTime = settingsViewModel.isUnlimited(appPackageName)

            // When both flags are set, the blocked message wins. The configure button is hidden in
            // either case.
            if (isBlockedApp || hasUnlimitedTime) {
                binding.configureScreenTime.isVisible = false
                binding.screentimeContainer.removeAllViews()
                setMessage(if (isBlockedApp) R.string.screentime_not_applicable_blocked_app else R.string.screentime_not_applicable_unlimited_app)
                return@launch
            }

            // - Screen time of the app per day, as pairs of day code and duration in milliseconds
            val screenTimes = settingsViewModel.getScreenTimes(packageName)

            // Clearing first keeps repeated initialise calls from stacking views. The button is
            // shown again because an earlier call may have hidden it.
            binding.screentimeContainer.removeAllViews()
            binding.configureScreenTime.isVisible = true

            if (screenTimes.isNotEmpty()) {
                // Entries are sorted by ascending day code. Destructuring works here because each
                // element is a Pair of day code and milliseconds.
                screenTimes.sortedWith(FirstComponentComparator()).forEach { (dayInCode, millis) ->
                    binding.screentimeContainer.addView(MaterialButton(context, null, R.attr.materialButtonOutlinedStyle).apply {
                        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            // Converts 8dp to pixels using the system display density, for example
                            // 8 × 2.0 = 16 px.
                            marginEnd = (Resources.getSystem().displayMetrics.density * 8).toInt()
                        }

                        isAllCaps = false

                        isFocusable = false
                        // cornerRadius is set in pixels, not dp.
                        cornerRadius = 32
                        textSize = 11f
                        setTextColor(ContextCompat.getColor(context, R.color.tv_white))
                        setStrokeColorResource(R.color.tv_white)
                        setLineSpacing(0f, 1.1f)

                        val day = getDayName(context, dayInCode)
                        // For example, 5,400,000 ms gives 1 hour, and the remaining 1,800,000 ms
                        // gives 30 minutes, so the text is "1h 30m". Seconds are dropped.
                        val hours = TimeUnit.MILLISECONDS.toHours(millis).toInt()
                        val time = "${hours}h ${TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours.toLong())).toInt()}m"

                        this.text = SpannableString("$day | $time").apply {
                            // Both spans run from 0 up to the '|', excluding it. For a day name D,
                            // the text "D | time" has D and the space after it drawn in the
                            // primary colour and bold.
                            this.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@ScreenTimeWidget.context, R.color.color_primary)), 0, this@apply.indexOf('|'), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            this.setSpan(StyleSpan(Typeface.BOLD), 0, this@apply.indexOf('|'), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    })
                }
            } else {
                setMessage(R.string.screentime_not_set)
            }
        }
    }

    companion object {
        const val defaultValue = 0
    }
}
