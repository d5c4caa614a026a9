/*
 * Lists users and marks the signed-in one by comparing ids with currentUserId. Each row's
 * change-password and delete taps go to the callbacks. submit swaps in the given list, not a copy,
 * and redraws all rows.
 */
package com.ralnolix.pdv.ui.users

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnolix.pdv.R
import com.ralnolix.pdv.data.model.User

class UserAdapter(
    private val currentUserId: Long,
    private val onChangePassword: (User) -> Unit,
    private val onDelete: (User) -> Unit
) : RecyclerView.Adapter<UserAdapter.Holder>() {
    private var items: List<User> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.itemName)
        val details: TextView = view.findViewById(R.id.itemDetails)
        val changePassword: Button = view.findViewById(R.id.changePasswordButton)
        val delete: Button = view.findViewById(R.id.deleteButton)
    }

    fun submit(list: List<User>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = items[position]
        // The signed-in user is marked in the list.
        holder.name.text = if (user.id == currentUserId) "${user.fullName} (você)" else user.fullName
        // For example, username operador with role OPERADOR gives "operador • OPERADOR".
        holder.details.text = "${user.username} • ${user.role}"
        // Rebound on every bind so a recycled holder acts on its current user. The buttons show on
        // every row, the current user's included, so any limit lives in the callbacks.
        holder.changePassword.setOnClickListener { onChangePassword(user) }
        holder.delete.setOnClickListener { onDelete(user) }
    }
}
