/*
 * Holds the product screen's views: a form to add a product, a search row, a PDF export button, a
 * count label and the product list. All of them are found once, when inflate builds the tree with
 * no parent, so a layout missing any id fails at construction rather than on first use.
 */
package com.ralnolix.pdv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnolix.pdv.R

// Hand-written view binding for activity_products.xml (no binding generator runs in this build).
class ActivityProductsBinding private constructor(val root: View) {
    val nameInput: EditText = root.findViewById(R.id.nameInput)
    val barcodeInput: EditText = root.findViewById(R.id.barcodeInput)
    val scanBarcodeButton: Button = root.findViewById(R.id.scanBarcodeButton)
    val priceInput: EditText = root.findViewById(R.id.priceInput)
    val stockInput: EditText = root.findViewById(R.id.stockInput)
    val minStockInput: EditText = root.findViewById(R.id.minStockInput)
    val saveProductButton: Button = root.findViewById(R.id.saveProductButton)
    val searchInput: EditText = root.findViewById(R.id.searchInput)
    val searchButton: Button = root.findViewById(R.id.searchButton)
    val exportPdfButton: Button = root.findViewById(R.id.exportPdfButton)
    val productCountLabel: TextView = root.findViewById(R.id.productCountLabel)
    /**
     * Its rows come from whatever adapter the activity sets; the binding only finds the view.
     */
    val productsRecycler: RecyclerView = root.findViewById(R.id.productsRecycler)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityProductsBinding(inflater.inflate(R.layout.activity_products, null, false))
    }
}
