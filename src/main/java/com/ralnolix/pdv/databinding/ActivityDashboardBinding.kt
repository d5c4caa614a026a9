/*
 * Looks up every dashboard view once, when the binding is built, and keeps the references for the
 * activity to use. inflate builds the tree with no parent, so root is attached only when the
 * caller sets it as content. A missing id, or a view of the wrong type, fails at construction.
 */
package com.ralnolix.pdv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.ralnolix.pdv.R

// Hand-written view binding for activity_dashboard.xml (no binding generator runs in this build).
class ActivityDashboardBinding private constructor(val root: View) {
    val topLogo: ImageView = root.findViewById(R.id.topLogo)
    val clientLabel: TextView = root.findViewById(R.id.clientLabel)
    val userLabel: TextView = root.findViewById(R.id.userLabel)
    /**
     * Hidden for non-admin roles, like usersButton, as LoginTest checks.
     */
    val adminBadge: TextView = root.findViewById(R.id.adminBadge)
    val licenseLabel: TextView = root.findViewById(R.id.licenseLabel)
    val salesChart: BarChart = root.findViewById(R.id.salesChart)
    val openSalesButton: Button = root.findViewById(R.id.openSalesButton)
    val openProductsButton: Button = root.findViewById(R.id.openProductsButton)
    val usersButton: Button = root.findViewById(R.id.usersButton)
    val licenseButton: Button = root.findViewById(R.id.licenseButton)
    val changeMyPasswordButton: Button = root.findViewById(R.id.changeMyPasswordButton)
    val backupButton: Button = root.findViewById(R.id.backupButton)
    /**
     * Disabled without an active licence; BackupTest checks its label and that clicking it still
     * explains why.
     */
    val restoreButton: Button = root.findViewById(R.id.restoreButton)
    val backupStatus: TextView = root.findViewById(R.id.backupStatus)
    val logoutButton: Button = root.findViewById(R.id.logoutButton)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityDashboardBinding(inflater.inflate(R.layout.activity_dashboard, null, false))
    }
}
