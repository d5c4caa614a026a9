/*
 * Entry screen that seeds the database, shows the client logo, name and license status, and only
 * lets a user reach the dashboard after both a license check and a user lookup succeed. On start
 * it launches seeding and an auto-login attempt as separate coroutines, so nothing here makes the
 * auto-login wait for seeding. The activate button either opens a purchase page or activates
 * online and refreshes the status text. Login first requires an activated license, then matches
 * credentials, saves the session and revalidates the license online before leaving.
 */
package com.ralnolix.pdv.ui.auth

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.ralnolix.pdv.auth.SessionManager
import com.ralnolix.pdv.branding.BrandingStorage
import com.ralnolix.pdv.data.AppDatabase
import com.ralnolix.pdv.data.SeedData
import com.ralnolix.pdv.databinding.ActivityLoginBinding
import com.ralnolix.pdv.licensing.LicenseManager
import com.ralnolix.pdv.licensing.LicenseStorage
import com.ralnolix.pdv.ui.dashboard.DashboardActivity
import com.ralnolix.pdv.util.PasswordHasher
import com.ralnolix.pdv.util.loadLocalUri
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private val db by lazy { AppDatabase.get(this) }
    private val session by lazy { SessionManager(this) }
    private val branding by lazy { BrandingStorage(this) }
    private val licenseStorage by lazy { LicenseStorage(this) }
    private val licenseManager by lazy { LicenseManager(this, licenseStorage) }

    /**
     * The result is null when the picker is cancelled, so only a chosen image is saved; the view
     * then reloads from branding.logoUri rather than from the picked uri.
     */
    private val logoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            branding.saveLogo(uri)
            binding.clientLogo.loadLocalUri(branding.logoUri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        lifecycleScope.launch {
            SeedData.ensure(db)
        }

        applyBranding()
        setupLicenseUi()

        lifecycleScope.launch {
            // Auto-login needs both a stored session and a passing license check; if either fails
            // the user stays on this screen.
            if (session.isLogged() && licenseManager.validateOnlineIfNeeded()) {
                goDashboard()
            }
        }

        binding.pickLogoButton.setOnClickListener {
            logoPicker.launch("image/*")
        }

        binding.activateButton.setOnClickListener {
            val code = binding.licenseCodeInput.text?.toString().orEmpty()
            val client = binding.clientNameInput.text?.toString().orEmpty()
            // A blank code means no activation attempt; the typed client name is passed to the
            // purchase page instead.
            if (code.isBlank()) {
                licenseManager.openPurchasePage(client)
                Snackbar.make(binding.root, "Abrindo página para compra da licença", Snackbar.LENGTH_LONG).show()
            } else {
                lifecycleScope.launch {
                    val result = licenseManager.activateOnline(code, client)
                    // The status text is refreshed after every activation attempt, whether it
                    // succeeded or not.
                    setupLicenseUi()
                    Snackbar.make(binding.root, result.message, Snackbar.LENGTH_LONG).show()
                }
            }
        }

        binding.loginButton.setOnClickListener {
            if (!licenseManager.isActivated()) {
                Snackbar.make(binding.root, "Licença expirada. Ative uma licença válida para entrar.", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val username = binding.usernameInput.text?.toString()?.trim().orEmpty()
            val password = binding.passwordInput.text?.toString()?.trim().orEmpty()
            lifecycleScope.launch {
                // The DAO gets the trimmed password both as typed and hashed; a null user means no
                // match.
                val user = db.userDao().login(username, password, PasswordHasher.hash(password))
                if (user != null) {
                    // The session is stored before the online check, so a failed check leaves it
                    // saved.
                    session.save(user.id, user.username, user.role)
                    if (licenseManager.validateOnlineIfNeeded()) {
                        goDashboard()
                    } else {
                        // Falls back to a fixed message when the stored license message is blank.
                        Snackbar.make(binding.root, licenseStorage.lastMessage.ifBlank { "Licença inválida" }, Snackbar.LENGTH_LONG).show()
                    }
                } else {
                    Snackbar.make(binding.root, "Usuário ou senha inválidos", Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun applyBranding() {
        binding.clientLogo.loadLocalUri(branding.logoUri)
        binding.clientNameInput.setText(licenseStorage.clientName)
    }

    private fun setupLicenseUi() {
        binding.licenseStatus.text = licenseManager.currentStatusText()
    }

    private fun goDashboard() {
        startActivity(Intent(this, DashboardActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the dashboard does not
        // return here.
        finish()
    }
}
