// Stand-in for MPAndroidChart (see data/BarData.kt).
package com.github.mikephil.charting.interfaces.datasets

interface IBarDataSet
