/*
 * Holds the user management screen's views: a count label, an add button and the user list. They
 * are found once when inflate builds the tree without a parent, and a missing or mistyped id fails
 * on construction.
 */
package com.ralnolix.pdv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnolix.pdv.R

// Hand-written view binding for activity_users.xml (no binding generator runs in this build).
class ActivityUsersBinding private constructor(val root: View) {
    val usersCountLabel: TextView = root.findViewById(R.id.usersCountLabel)
    val addUserButton: Button = root.findViewById(R.id.addUserButton)
    val usersRecycler: RecyclerView = root.findViewById(R.id.usersRecycler)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityUsersBinding(inflater.inflate(R.layout.activity_users, null, false))
    }
}
