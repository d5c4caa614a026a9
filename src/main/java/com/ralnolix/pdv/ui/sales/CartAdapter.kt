/*
 * Lists Sale rows as cart lines, showing the name, quantity, unit price and stored total; submit
 * replaces the whole list and redraws it.
 */
package com.ralnolix.pdv.ui.sales

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnolix.pdv.R
import com.ralnolix.pdv.data.model.Sale
import com.ralnolix.pdv.util.toBRL

class CartAdapter : RecyclerView.Adapter<CartAdapter.Holder>() {
    private var items: List<Sale> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.itemName)
        val details: TextView = view.findViewById(R.id.itemDetails)
    }

    fun submit(list: List<Sale>) {
        // Stores a copy, so later edits to the caller's list show only after the next submit.
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_cart, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val sale = items[position]
        holder.name.text = sale.productName
        // Shows the stored total without recomputing it: quantity 2, price 3.5 and total 7.0 give
        // "2 x R$ 3,50 = R$ 7,00".
        holder.details.text = "${sale.quantity} x ${sale.price.toBRL()} = ${sale.totalPrice.toBRL()}"
    }
}
