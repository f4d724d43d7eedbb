/*
 * Draws a bar chart of how many minutes one package, or the whole device, was used on each of the
 * last NUMBER_OF_DAYS days, counting back from today. Calling initialise starts a coroutine on the
 * main-dispatcher scope. That coroutine reads per-day usage from AppUsageRepository and the
 * optional limit from SettingsRepository, then passes both to setBarChart, which builds the bars,
 * labels and axes. Every coroutine is a child of viewJob and is cancelled on detach. The chart
 * stays empty until initialise is called.
 */
package `in`.miriren.tvusage.lastfewdays

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.getFormattedUsageTime
import `in`.miriren.tvusage.repo.AppUsageRepository
import `in`.miriren.tvusage.repo.SettingsRepository
import `in`.miriren.tvusage.screentime.ScreenTimeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Date
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.MINUTES

class LastFewDaysChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), KoinComponent {

    /**
     * Parent job for every coroutine the view launches, so they can all be cancelled together.
     */
    private val viewJob = Job()
    private val viewScope = CoroutineScope(Dispatchers.Main + viewJob)

    private val settingsRepository: SettingsRepository by inject()

    private val appUsageRepository: AppUsageRepository by inject()

    init {
        inflate(context, R.layout.view_last_few_days_chart, this)
    }

    override fun onDetachedFromWindow() {
        // This cancels only the children, leaving viewJob active, so initialise can still launch
        // work if the view is attached again.
        viewScope.coroutineContext.cancelChildren()
        super.onDetachedFromWindow()
    }

    fun initialise(packageName: String) {
        viewScope.launch {
            val usageTimeListInMinutes = getUsageDataInMinutes(NUMBER_OF_DAYS, packageName)
            val screenTimeInMillis = settingsRepository.getScreenTimeInMillis(packageName)
            // Stays null when no limit is set; a partial minute is truncated, so 150000 ms gives
            // 2.
            val screenTimeLimitInMinutes = screenTimeInMillis?.let { MILLISECONDS.toMinutes(it) }
            setBarChart(usageTimeListInMinutes, screenTimeLimitInMinutes)
        }
    }

    private fun setBarChart(
        usageTimeListInMinutes: List<Long>, screenTimeLimitInMinutes: Long?
    ) {

        // Clears the previous chart so that calling initialise again does not stack old data under
        // the new bars.
        findViewById<BarChart>(R.id.bar_chart).clear()
        // Each day gets its own single-entry data set so that each bar can have its own colour.
        // With a limit of 90 and usage [120, 45, 90], only today's bar uses the error colour,
        // because 90 >= 90 still counts as within the limit.
        val barChartDataSet = usageTimeListInMinutes.mapIndexed { index, timeUsed ->
            BarDataSet(listOf(BarEntry(index.toFloat(), timeUsed.toFloat())), "").apply {
                color = if (screenTimeLimitInMinutes == null || screenTimeLimitInMinutes >= timeUsed) {
                    ContextCompat.getColor(context, R.color.color_primary)
                } else {
                    ContextCompat.getColor(context, R.color.color_error)
                }
                valueTextColor = ContextCompat.getColor(context, R.color.white)
                valueTextSize = 12F
            }
        }

        with(findViewById<BarChart>(R.id.bar_chart)) {
            data = BarData(barChartDataSet)
            data.setValueFormatter(object : ValueFormatter() {
                override fun getBarLabel(barEntry: BarEntry): String {
                    // The bar's x value is its day index, so x = 2 reads the third element,
                    // converts those minutes back to milliseconds and formats them.
                    return MINUTES.toMillis(usageTimeListInMinutes[barEntry.x.toInt()])
                        .getFormattedUsageTime()
                }
            })
            description = null

            legend.isEnabled = false

            setDrawValueAboveBar(false)

            with(xAxis) {
                textColor = ContextCompat.getColor(context, R.color.tv_white)
                setDrawValueAboveBar(false)
                valueFormatter = object : ValueFormatter() {
                    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                        return when {
                            // Index 0 is today and index 1 is yesterday, matching the order built
                            // by getUsageDataInMinutes.
                            value == 0F -> context.getString(R.string.today)
                            value == 1F -> context.getString(R.string.yesterday)
                            // Whole numbers above 1 are labelled as days before, so 2.0 passes 2
                            // to the string. Fractional axis positions such as 0.5 get an empty
                            // label.
                            value % 1 == 0.0F -> context.getString(
                                R.string.x_days_before, value.toInt()
                            )
                            else -> ""
                        }
                    }
                }
            }


            axisRight.isEnabled = false
            with(axisLeft) {
                axisMinimum = 0f
            }

            // One hour of headroom above the tallest bar; five hours when there is no data
            axisLeft.axisMaximum = (usageTimeListInMinutes.maxOrNull()
                ?.toFloat()
                ?: 5F * 60F) + 60F

            if (axisLeft.axisMaximum == 0F) {
                axisLeft.axisMaximum = 5F * 60F
            }
            axisLeft.textColor = ContextCompat.getColor(context, R.color.tv_white)

        }

        findViewById<BarChart>(R.id.bar_chart).animateXY(0, 2000)
        findViewById<BarChart>(R.id.bar_chart).invalidate()
    }

    private suspend fun getUsageDataInMinutes(
        numberOfDays: Int, packageName: String
    ): List<Long> {
        // Index 0 is today and each later index is one day further back, each taken at the current
        // time of day. Converting to minutes truncates, so 119999 ms becomes 1.
        return (0 until numberOfDays).map {
            getUsageTime(packageName, DateTime().minusDays(it).toDate())
        }.map { MILLISECONDS.toMinutes(it) }
    }

    private suspend fun getUsageTime(packageName: String, date: Date): Long {
        // Adds up every record for this package on that date, and gives 0 when there are none.
        // "android_tv" stands for the TV as a whole, whose usage is that of all apps.
        return appUsageRepository.getDailyUsageData(date).filter {
            // When the device key is given, every record passes the filter.
            packageName == ScreenTimeManager.DEVICE_KEY || it.packageName == packageName
        }.sumOf { it.timeUsed }
    }

    companion object {
        /**
         * Sets how many bars the chart shows, from today back.
         */
        const val NUMBER_OF_DAYS = 3
    }

}
