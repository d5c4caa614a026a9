/*
 * Shows the app's license state and lets the user change it. The name and code fields are filled
 * from stored values. The user can then activate a code online, force an online validation or open
 * the purchase page. Each network action runs in the activity's lifecycle coroutine scope, redraws
 * the status and details text, then reports the outcome in a snackbar.
 */
package com.ralnolix.pdv.ui.licensing

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.ralnolix.pdv.databinding.ActivityLicenseManagementBinding
import com.ralnolix.pdv.licensing.LicenseManager
import com.ralnolix.pdv.licensing.LicenseStorage
import kotlinx.coroutines.launch

class LicenseManagementActivity : AppCompatActivity() {

    private val storage by lazy { LicenseStorage(this) }
    /**
     * Built on first use and handed the same storage instance the fields are read from.
     */
    private val manager by lazy { LicenseManager(this, storage) }
    private lateinit var binding: ActivityLicenseManagementBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseManagementBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.clientNameInput.setText(storage.clientName)
        // A stored code can be null, so it becomes an empty field.
        binding.codeInput.setText(storage.code.orEmpty())
        render()

        binding.activateButton.setOnClickListener {
            val code = binding.codeInput.text?.toString().orEmpty()
            val name = binding.clientNameInput.text?.toString().orEmpty()

            // Without a code, send the user to buy a license instead of activating
            if (code.isBlank()) {
                manager.openPurchasePage(name)
                Snackbar.make(binding.root, "Abrindo página de compra da licença", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // This coroutine is cancelled when the activity is destroyed, so the later render
            // never touches a dead view.
            lifecycleScope.launch {
                val result = manager.activateOnline(code, name)
                // The status is redrawn before the snackbar shows the result message.
                render()
                Snackbar.make(binding.root, result.message, Snackbar.LENGTH_LONG).show()
            }
        }

        binding.validateButton.setOnClickListener {
            lifecycleScope.launch {
                val allowed = manager.validateOnlineIfNeeded(force = true)
                render()
                // A failed validation shows the stored last message instead of a fixed text.
                Snackbar.make(
                    binding.root,
                    if (allowed) "Licença validada" else storage.lastMessage,
                    Snackbar.LENGTH_LONG,
                ).show()
            }
        }

        binding.buyButton.setOnClickListener {
            manager.openPurchasePage(binding.clientNameInput.text?.toString().orEmpty())
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws the status on return to this screen, for example after the purchase page.
        render()
    }

    private fun render() {
        binding.statusText.text = manager.currentStatusText()
        binding.detailsText.text = manager.detailsText()
    }
}
