// Stand-in for MPAndroidChart's bar data classes (the library is not served by any registry here):
// plain holders of the values the dashboard hands to BarChart.
package com.github.mikephil.charting.data

class BarEntry(val x: Float, val y: Float)

class BarDataSet(val entries: List<BarEntry>, val label: String)

class BarData(vararg dataSets: BarDataSet) {
    val dataSets: List<BarDataSet> = dataSets.toList()
}
