/*
 * Holds the sign-in screen's views, found once when inflate builds the tree without a parent. The
 * same screen also handles logo picking and licence activation.
 */
package com.ralnolix.pdv.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralnolix.pdv.R

// Hand-written view binding for activity_login.xml (no binding generator runs in this build).
class ActivityLoginBinding private constructor(val root: View) {
    val clientLogo: ImageView = root.findViewById(R.id.clientLogo)
    /**
     * Starts an ACTION_GET_CONTENT pick; the chosen image is copied and then shown in clientLogo.
     */
    val pickLogoButton: Button = root.findViewById(R.id.pickLogoButton)
    val licenseStatus: TextView = root.findViewById(R.id.licenseStatus)
    val usernameInput: EditText = root.findViewById(R.id.usernameInput)
    val passwordInput: EditText = root.findViewById(R.id.passwordInput)
    val loginButton: Button = root.findViewById(R.id.loginButton)
    val clientNameInput: EditText = root.findViewById(R.id.clientNameInput)
    /**
     * While this field is empty, activateButton opens the purchase page for clientNameInput
     * instead of activating.
     */
    val licenseCodeInput: EditText = root.findViewById(R.id.licenseCodeInput)
    val activateButton: Button = root.findViewById(R.id.activateButton)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}
