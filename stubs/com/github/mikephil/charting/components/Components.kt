// Stand-in for MPAndroidChart (see data/BarData.kt).
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = 0xFF000000.toInt()
}

open class AxisBase : ComponentBase() {
    var axisMinimum = 0f
    var axisMaximum = 0f
    /**
     * Stays null until set in this stub, whereas the library's getter supplies a default
     * formatter.
     */
    var valueFormatter: ValueFormatter? = null
}

class XAxis : AxisBase()

class YAxis : AxisBase()

class Legend : ComponentBase()

class Description : ComponentBase()
