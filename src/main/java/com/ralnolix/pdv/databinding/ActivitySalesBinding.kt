/*
 * Holds the sale screen's views: barcode and quantity entry with add and scan buttons, the cart
 * list, the total, print and finish buttons, and a receipt preview. They are found once when
 * inflate builds the tree with no parent, and the caller attaches root.
 */
package com.ralnolix.pdv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnolix.pdv.R

// Hand-written view binding for activity_sales.xml (no binding generator runs in this build).
class ActivitySalesBinding private constructor(val root: View) {
    val barcodeInput: EditText = root.findViewById(R.id.barcodeInput)
    val quantityInput: EditText = root.findViewById(R.id.quantityInput)
    val addButton: Button = root.findViewById(R.id.addButton)
    val scanButton: Button = root.findViewById(R.id.scanButton)
    val cartRecycler: RecyclerView = root.findViewById(R.id.cartRecycler)
    /**
     * Only a TextView; formatting the total is left to the activity.
     */
    val totalValue: TextView = root.findViewById(R.id.totalValue)
    val printButton: Button = root.findViewById(R.id.printButton)
    val finishButton: Button = root.findViewById(R.id.finishButton)
    val receiptPreview: TextView = root.findViewById(R.id.receiptPreview)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivitySalesBinding(inflater.inflate(R.layout.activity_sales, null, false))
    }
}
