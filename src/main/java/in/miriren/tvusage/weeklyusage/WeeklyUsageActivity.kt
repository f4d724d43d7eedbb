/*
 * Shows the past week's app usage as a horizontal bar chart of the eight most-used apps not
 * excluded in settings, plus a chip with the week's total screen time. onCreate starts two
 * coroutines: one builds WeeklyUsageItem values from the three injected repositories off the main
 * thread and passes them to setWeeklyBarChart on the main thread, and the other sums the week's
 * usage records into the chip. Each bar's x value is its index in that same list, which the value
 * and axis formatters use to look up the time and app name.
 */
package `in`.miriren.tvusage.weeklyusage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.palette.graphics.Palette
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.getFormattedUsageTime
import `in`.miriren.tvusage.repo.AppInfoRepository
import `in`.miriren.tvusage.repo.AppUsageRepository
import `in`.miriren.tvusage.repo.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import java.util.concurrent.TimeUnit

class WeeklyUsageActivity: AppCompatActivity(R.layout.activity_weekly_usage) {

    /**
     * screenTime is in milliseconds, since the chart converts it with TimeUnit.MILLISECONDS; a
     * null icon leaves the bar in the default color.
     */
    data class WeeklyUsageItem(val packageName: String, val appName: String, val icon: Drawable?, val screenTime: Long)

    private val appInfoRepository: AppInfoRepository by inject()
    private val appUsageRepository: AppUsageRepository by inject()
    private val settingsRepository: SettingsRepository by inject()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<MaterialButton>(R.id.back_button).setOnClickListener {
            finish()
        }

        /**
         * The list is built off the main thread, since it asks the repositories about every
         * installed package; only the chart is set on the main thread.
         */
        lifecycleScope.launch(Dispatchers.Default) {
            val excludedAppPackageNameList = settingsRepository.getAllExcludedPackageNames()
            // Sorting descending and then take(8) keeps the top eight apps; reversed() then puts
            // the most-used app at the highest index.
            appInfoRepository.getAllPackageList().filter { !excludedAppPackageNameList.contains(it) }.map {
                WeeklyUsageItem(
                    packageName = it,
                    appName = appInfoRepository.getAppName(it),
                    icon = appInfoRepository.getAppIcon(it),
                    screenTime = appUsageRepository.getUsageTime(AppUsageRepository.UsageStatsDuration.WEEK, it)
                )
            }.sortedByDescending { it.screenTime }.take(8).reversed().let {
                // Views may only be touched on the main thread, so the finished list is handed
                // over here.
                withContext(Dispatchers.Main) { setWeeklyBarChart(it) }
            }
        }

        lifecycleScope.launch {
            val totalScreenTime = appUsageRepository.getUsageData(AppUsageRepository.UsageStatsDuration.WEEK).map {
                it.timeUsed
            }.sum()
            // The total is the sum of timeUsed over every weekly record, so an empty result shows
            // a total of 0.
            findViewById<Chip>(R.id.last_7_days_value_chip).text = totalScreenTime.getFormattedUsageTime()
        }
    }

    private fun setWeeklyBarChart(weeklyAppList: List<WeeklyUsageItem>) {

        findViewById<HorizontalBarChart>(R.id.weekly_usage_bar_chart).clear()

        val barChartDataSet: ArrayList<BarDataSet> = ArrayList()

        // Each app gets its own data set so each bar can have its own color. The x value is the
        // list index: for example, the third item gets x = 2.0, and 5,400,000 ms becomes a y value
        // of 90 minutes.
        weeklyAppList.forEachIndexed { index, weeklyAppItem ->
            val dataSet = BarDataSet(
                listOf(
                    BarEntry(
                        index.toFloat(),
                        TimeUnit.MILLISECONDS.toMinutes(weeklyAppItem.screenTime).toFloat(),
                    )
                ), ""
            )
            // color_primary is kept when there is no icon, and it is also passed as the fallback
            // when Palette finds no dominant swatch.
            var color = ContextCompat.getColor(this.applicationContext, R.color.color_primary)
            getBitmapFromDrawable(weeklyAppItem.icon)?.let { bitmap ->
                color = Palette.from(bitmap).generate().getDominantColor(color)
            }
            dataSet.color = color
            dataSet.valueTextColor = ContextCompat.getColor(this.applicationContext, R.color.white)
            dataSet.valueTextSize = 12f
            barChartDataSet.add(dataSet)
        }

        findViewById<HorizontalBarChart>(R.id.weekly_usage_bar_chart).apply {
            data = BarData(barChartDataSet)
            data.setValueFormatter(object : com.github.mikephil.charting.formatter.ValueFormatter() {
                override fun getBarLabel(barEntry: BarEntry): String {
                    // The bar is drawn in whole minutes, but its label shows the item's full
                    // millisecond time, found through the entry's x index.
                    return weeklyAppList[barEntry.x.toInt()].screenTime.getFormattedUsageTime()
                }
            })

            description = null

            legend.isEnabled = false

            setDrawValueAboveBar(false)

            xAxis.apply {
                textColor = ContextCompat.getColor(context, R.color.tv_white)
                setDrawValueAboveBar(false)
                valueFormatter = object : com.github.mikephil.charting.formatter.ValueFormatter() {
                    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
                        // The axis value is the same index used as the bar's x value, so it maps
                        // back to that app's name.
                        return weeklyAppList[value.toInt()].appName
                    }
                }
            }

            axisRight.isEnabled = false

            axisLeft.axisMinimum = 0f
            // The axis maximum adds 60 minutes of headroom above the longest bar, so a top value
            // of 90 minutes gives 150. An empty list falls back to 300 + 60 = 360.
            axisLeft.axisMaximum = (weeklyAppList.map { TimeUnit.MILLISECONDS.toMinutes(it.screenTime) }.maxOrNull()?.toFloat() ?: 300f) + 60
            if (axisLeft.axisMaximum == 0f) { // fall back to a default maximum
                axisLeft.axisMaximum = 300f
            }
            axisLeft.textColor = ContextCompat.getColor(context, R.color.tv_white)

            // The X duration is 0, so only the Y values animate, over 2000 ms.
            animateXY(0, 2000)

            invalidate()
        }
    }

    /**
     * Renders the drawable at its intrinsic size so Palette can sample its colors; a null drawable
     * yields null.
     */
    private fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        }

        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        with (drawable) {
            // The bounds must match the canvas, or the drawable would draw at whatever bounds it
            // already had.
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
        }

        return bitmap
    }

}
