// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves here:
// a chart is a renderer, so this keeps the data and the calls' settings and draws plain bars.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class BarEntry(val x: Float, val y: Float)

class BarDataSet(val entries: List<BarEntry>, val label: String) : IBarDataSet {
    var color = 0
    var valueTextColor = 0
    var valueTextSize = 0f
}

class BarData(dataSets: List<IBarDataSet>?) {
    val dataSets: List<IBarDataSet> = dataSets.orEmpty()
    var valueFormatter: ValueFormatter? = null
        private set

    fun setValueFormatter(formatter: ValueFormatter) {
        valueFormatter = formatter
    }
}
