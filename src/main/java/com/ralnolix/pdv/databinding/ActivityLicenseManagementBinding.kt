/*
 * Holds the licence screen's views, found once when inflate builds the tree with no parent. The
 * tests read the licence state from this screen, type the client name and code, and press
 * activate, validate and buy.
 */
package com.ralnolix.pdv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralnolix.pdv.R

// Hand-written view binding for activity_license_management.xml (no binding generator runs in this build).
class ActivityLicenseManagementBinding private constructor(val root: View) {
    val statusText: TextView = root.findViewById(R.id.statusText)
    val detailsText: TextView = root.findViewById(R.id.detailsText)
    val clientNameInput: EditText = root.findViewById(R.id.clientNameInput)
    /**
     * If this field is left empty, activate opens the purchase page instead of activating.
     */
    val codeInput: EditText = root.findViewById(R.id.codeInput)
    val activateButton: Button = root.findViewById(R.id.activateButton)
    val validateButton: Button = root.findViewById(R.id.validateButton)
    val buyButton: Button = root.findViewById(R.id.buyButton)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityLicenseManagementBinding(inflater.inflate(R.layout.activity_license_management, null, false))
    }
}
