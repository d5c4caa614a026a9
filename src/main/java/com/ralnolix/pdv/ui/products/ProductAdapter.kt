/*
 * Shows products as list rows and hands each row's stock, price and delete taps back to the screen
 * through the three callbacks. The screen pushes a whole new list with submit, which redraws every
 * row. Holders are recycled, so each bind resets the text, the visibility and the listeners.
 */
package com.ralnolix.pdv.ui.products

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnolix.pdv.R
import com.ralnolix.pdv.data.model.Product
import com.ralnolix.pdv.util.toBRL

// The stock, price and delete actions are shown to admins only.
class ProductAdapter(
    private val isAdmin: Boolean,
    private val onAdjustStock: (Product) -> Unit,
    private val onAdjustPrice: (Product) -> Unit,
    private val onDelete: (Product) -> Unit
) : RecyclerView.Adapter<ProductAdapter.Holder>() {
    private var items: List<Product> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.itemName)
        val details: TextView = view.findViewById(R.id.itemDetails)
        val adjustStock: Button = view.findViewById(R.id.adjustStockButton)
        val adjustPrice: Button = view.findViewById(R.id.adjustPriceButton)
        val delete: Button = view.findViewById(R.id.deleteButton)
    }

    /**
     * Keeps the given list itself, not a copy, so the caller must not change it after submitting.
     */
    fun submit(list: List<Product>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = items[position]
        holder.name.text = product.name
        // For example, barcode 789, price 3.5 and stock 10 give "789 • R$ 3,50 • Estoque: 10".
        holder.details.text = "${product.barcode} • ${product.price.toBRL()} • Estoque: ${product.stock}"
        val visibility = if (isAdmin) View.VISIBLE else View.GONE
        listOf(holder.adjustStock, holder.adjustPrice, holder.delete).forEach { it.visibility = visibility }
        // Set on each bind so that a recycled holder reports the product it shows now, not an
        // earlier one.
        holder.adjustStock.setOnClickListener { onAdjustStock(product) }
        holder.adjustPrice.setOnClickListener { onAdjustPrice(product) }
        holder.delete.setOnClickListener { onDelete(product) }
    }
}
