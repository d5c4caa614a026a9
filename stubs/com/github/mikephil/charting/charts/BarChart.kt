// Stand-in for MPAndroidChart's BarChart (the library is not served by any registry here): a plain
// View that keeps the data it is given and draws one solid bar per entry, scaled to the largest value.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.data.BarData

class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    class Description {
        var isEnabled = true
    }

    var data: BarData? = null
    val description = Description()
    private val paint = Paint().apply { color = Color.rgb(21, 101, 192) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val entries = data?.dataSets?.flatMap { it.entries }.orEmpty()
        val max = entries.maxOfOrNull { it.y }?.takeIf { it > 0f } ?: return
        val slot = width.toFloat() / entries.size
        entries.forEachIndexed { index, entry ->
            val top = height - height * (entry.y / max)
            canvas.drawRect(index * slot + slot * 0.15f, top, (index + 1) * slot - slot * 0.15f, height.toFloat(), paint)
        }
    }
}
