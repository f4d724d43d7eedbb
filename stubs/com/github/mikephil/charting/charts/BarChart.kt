// Stand-in for MPAndroidChart (see data/BarData.kt): keeps the data and the settings, and draws
// one plain bar per entry with the formatters' labels.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet

/**
 * Extends View in this stub, whereas the library's charts are ViewGroups.
 */
open class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Starts as an empty BarData, while the library's chart data is null until it is set.
     */
    var data = BarData(null)
    var description: Description? = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var drawValueAboveBar = true
        private set
    protected open val horizontal = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun clear() {
        // Leaves an empty BarData in this stub, whereas the library's clear() sets the data to
        // null.
        data = BarData(null)
        invalidate()
    }

    fun setDrawValueAboveBar(enabled: Boolean) {
        drawValueAboveBar = enabled
    }

    // Bars are drawn at their final size; there is no animation.
    fun animateXY(durationX: Int, durationY: Int) = invalidate()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val entries = data.dataSets.filterIsInstance<BarDataSet>().flatMap { set -> set.entries.map { set to it } }
        if (entries.isEmpty()) return
        val range = (axisLeft.axisMaximum - axisLeft.axisMinimum).takeIf { it > 0 } ?: entries.maxOf { it.second.y }.coerceAtLeast(1f)
        val slot = (if (horizontal) height else width).toFloat() / entries.size
        val labelWidth = if (horizontal) width / 4f else 0f
        val labelHeight = if (horizontal) 0f else 32f
        entries.forEachIndexed { i, (set, entry) ->
            val length = (entry.y - axisLeft.axisMinimum) / range
            paint.color = set.color
            if (horizontal) {
                canvas.drawRect(labelWidth, i * slot + 4, labelWidth + length * (width - labelWidth), (i + 1) * slot - 4, paint)
            } else {
                val top = (height - labelHeight) * (1 - length)
                canvas.drawRect(i * slot + 8, top, (i + 1) * slot - 8, height - labelHeight, paint)
            }
            paint.color = set.valueTextColor
            paint.textSize = set.valueTextSize * resources.displayMetrics.scaledDensity
            val value = data.valueFormatter?.getBarLabel(entry) ?: entry.y.toString()
            val axisLabel = xAxis.valueFormatter?.getAxisLabel(entry.x, xAxis) ?: entry.x.toString()
            if (horizontal) {
                canvas.drawText(value, labelWidth + 8, (i + 0.6f) * slot, paint)
                paint.color = xAxis.textColor
                canvas.drawText(axisLabel, 4f, (i + 0.6f) * slot, paint)
            } else {
                canvas.drawText(value, i * slot + 12, height - labelHeight - 8, paint)
                paint.color = xAxis.textColor
                canvas.drawText(axisLabel, i * slot + 12, height - 8f, paint)
            }
        }
    }
}

class HorizontalBarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BarChart(context, attrs) {
    override val horizontal = true
}
