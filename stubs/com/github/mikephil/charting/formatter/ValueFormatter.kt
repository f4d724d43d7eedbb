// Stand-in for MPAndroidChart (see data/BarData.kt).
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarEntry

/**
 * Labels are the value's plain toString, unlike MPAndroidChart, which routes both methods through
 * an overridable getFormattedValue.
 */
open class ValueFormatter {
    open fun getBarLabel(barEntry: BarEntry): String = barEntry.y.toString()

    open fun getAxisLabel(value: Float, axis: AxisBase?): String = value.toString()
}
