/*
 * Drives the main screen after login. It shows branding, the user and license labels, sales and
 * stock figures and a bar chart, opens the other screens, gates product and user management to
 * admins, and handles backup, restore and password changes. onCreate sets the static labels and
 * wires the buttons. Each onResume revalidates the license in a coroutine: if the license is no
 * longer activated it ends the session and returns to LoginActivity, otherwise it reloads the
 * figures and the chart. Restore is checked twice through canRestoreBackup, once for the button
 * state and again on click. File backups and restores finish in the two result callbacks
 * registered as fields.
 */
package com.ralnolix.pdv.ui.dashboard

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.google.android.material.snackbar.Snackbar
import com.ralnolix.pdv.R
import com.ralnolix.pdv.auth.SessionManager
import com.ralnolix.pdv.branding.BrandingStorage
import com.ralnolix.pdv.data.AppDatabase
import com.ralnolix.pdv.databinding.ActivityDashboardBinding
import com.ralnolix.pdv.licensing.LicenseManager
import com.ralnolix.pdv.licensing.LicenseStorage
import com.ralnolix.pdv.services.CloudBackupManager
import com.ralnolix.pdv.ui.auth.LoginActivity
import com.ralnolix.pdv.ui.licensing.LicenseManagementActivity
import com.ralnolix.pdv.ui.products.ProductActivity
import com.ralnolix.pdv.ui.sales.SaleActivity
import com.ralnolix.pdv.ui.users.UsersActivity
import com.ralnolix.pdv.util.PasswordHasher
import com.ralnolix.pdv.util.loadLocalUri
import com.ralnolix.pdv.util.toBRL
import kotlinx.coroutines.launch

class DashboardActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDashboardBinding
    private lateinit var revenueValueText: TextView
    private lateinit var salesValueText: TextView
    private lateinit var lowStockValueText: TextView
    private lateinit var productsValueText: TextView

    /**
     * Lazy delegates defer construction until first use in onCreate or later, when the Activity
     * can serve as a Context.
     */
    private val db by lazy { AppDatabase.get(this) }
    private val session by lazy { SessionManager(this) }
    private val branding by lazy { BrandingStorage(this) }
    private val licenseStorage by lazy { LicenseStorage(this) }
    private val licenseManager by lazy { LicenseManager(this, licenseStorage) }
    /**
     * Set to "drive" just before the create-document picker launches, and read by its callback to
     * choose the status text.
     */
    private var pendingBackupTarget: String = ""

    /**
     * Registered at field initialisation because result launchers must be registered before the
     * Activity starts; a null uri means the picker was closed without a choice.
     */
    private val createBackupDocument = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // The Boolean result picks the message, and on success pendingBackupTarget further decides
        // between the Drive and file wording.
        val ok = CloudBackupManager.backupDatabaseToUri(this, uri)
        binding.backupStatus.text = if (ok) {
            if (pendingBackupTarget == "drive") "Backup enviado para Google Drive" else "Backup salvo no arquivo selecionado"
        } else {
            "Falha ao salvar backup"
        }
    }

    private val openRestoreDocument = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        val ok = CloudBackupManager.restoreDatabaseFromUri(this, uri)
        binding.backupStatus.text = if (ok) "Backup restaurado com sucesso" else "Falha ao restaurar backup"
        // Recreating the Activity runs onCreate and onResume again, so every label and figure is
        // re-read from the restored database.
        if (ok) recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These lateinit fields must be assigned here because onResume, which always runs after
        // onCreate, writes to them.
        revenueValueText = findViewById(R.id.revenueValue)
        salesValueText = findViewById(R.id.salesValue)
        lowStockValueText = findViewById(R.id.lowStockValue)
        productsValueText = findViewById(R.id.productsValue)

        binding.topLogo.loadLocalUri(branding.logoUri)
        binding.clientLabel.text = licenseStorage.clientName
        binding.userLabel.text = "Usuário: ${session.username()} • Perfil: ${session.role()}"
        binding.licenseLabel.text = licenseManager.currentStatusText()

        binding.openSalesButton.setOnClickListener { startActivity(Intent(this, SaleActivity::class.java)) }
        binding.openProductsButton.setOnClickListener {
            // The admin role is read on every click rather than cached, so the check reflects the
            // current session.
            if (!session.isAdmin()) {
                Snackbar.make(binding.root, "Somente administrador pode gerenciar produtos", Snackbar.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this, ProductActivity::class.java))
            }
        }
        binding.usersButton.setOnClickListener {
            if (!session.isAdmin()) {
                Snackbar.make(binding.root, "Somente administrador pode gerenciar usuários", Snackbar.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this, UsersActivity::class.java))
            }
        }
        binding.licenseButton.setOnClickListener { startActivity(Intent(this, LicenseManagementActivity::class.java)) }
        binding.changeMyPasswordButton.setOnClickListener { showChangeMyPasswordDialog() }
        // The session is cleared before LoginActivity starts, and finish removes the dashboard
        // from the back stack.
        binding.logoutButton.setOnClickListener {
            session.clear()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        binding.backupButton.setOnClickListener { showBackupOptions() }
        binding.restoreButton.setOnClickListener {
            if (!canRestoreBackup()) {
                Snackbar.make(binding.root, "Restauração de backup disponível apenas com licença ativa", Snackbar.LENGTH_LONG).show()
                return@setOnClickListener
            }
            showRestoreOptions()
        }
        // Non-admins never see the users button, while the products button stays visible and its
        // click shows a refusal instead.
        binding.adminBadge.visibility = if (session.isAdmin()) View.VISIBLE else View.GONE
        binding.usersButton.visibility = if (session.isAdmin()) View.VISIBLE else View.GONE
        // Sets the first restore state from stored data; onResume updates it again after online
        // validation.
        updateRestoreUi()
    }

    override fun onResume() {
        super.onResume()
        // The coroutine is bound to the Activity lifecycle and is cancelled if the Activity is
        // destroyed mid-validation.
        lifecycleScope.launch {
            licenseManager.validateOnlineIfNeeded()
            // Both the label and the restore button are refreshed because validation may have
            // changed the stored status.
            binding.licenseLabel.text = licenseManager.currentStatusText()
            updateRestoreUi()

            if (!licenseManager.isActivated()) {
                // A blank lastMessage falls back to "Licença inválida"; the early return stops the
                // figures and chart from loading for an unlicensed session.
                Snackbar.make(binding.root, licenseStorage.lastMessage.ifBlank { "Licença inválida" }, Snackbar.LENGTH_LONG).show()
                session.clear()
                startActivity(Intent(this@DashboardActivity, LoginActivity::class.java))
                finish()
                return@launch
            }

            revenueValueText.text = db.saleDao().totalRevenue().toBRL()
            salesValueText.text = db.saleDao().totalSales().toString()
            // The low-stock figure is the size of the returned list, not a separate count query.
            lowStockValueText.text = db.productDao().lowStock().size.toString()
            productsValueText.text = db.productDao().count().toString()
            renderChart()
        }
    }

    private fun canRestoreBackup(): Boolean {
        // Both the stored status string and the manager's activation check must pass; either alone
        // is not enough.
        return licenseStorage.status == "ACTIVE" && licenseManager.isActivated()
    }

    private fun updateRestoreUi() {
        val allowed = canRestoreBackup()
        binding.restoreButton.isEnabled = allowed
        // A disabled button is also dimmed to half opacity, and its text names the requirement.
        binding.restoreButton.alpha = if (allowed) 1f else 0.5f
        binding.restoreButton.text = if (allowed) "Restaurar backup" else "Restaurar backup (licença ativa)"
    }

    private fun showBackupOptions() {
        val options = arrayOf("Salvar backup local no aparelho", "Salvar backup direto no Google Drive")

        AlertDialog.Builder(this)
            .setTitle("Escolha onde salvar o backup")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        // Local backup runs synchronously on the click, and only the generated
                        // file name is shown.
                        val file = CloudBackupManager.createLocalBackupFile(this)
                        binding.backupStatus.text = "Backup local gerado: ${file.name}"
                    }
                    1 -> {
                        pendingBackupTarget = "drive"
                        // The text passed in is only the suggested file name; the user picks the
                        // real destination in the system picker, and the "drive" marker only
                        // affects the status message.
                        createBackupDocument.launch("mercadata_backup.db")
                    }
                }
            }
            .show()
    }

    private fun showRestoreOptions() {
        val options = arrayOf("Restaurar do backup local", "Restaurar do Google Drive/arquivo")

        AlertDialog.Builder(this)
            .setTitle("Restaurar backup")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        val ok = CloudBackupManager.restoreFromLocalBackup(this)
                        // A false result is always reported as no local backup found, whatever the
                        // cause.
                        binding.backupStatus.text = if (ok) "Backup local restaurado com sucesso" else "Nenhum backup local encontrado"
                        if (ok) recreate()
                    }
                    1 -> openRestoreDocument.launch(arrayOf("application/octet-stream", "*/*"))
                }
            }
            .show()
    }

    private fun showChangeMyPasswordDialog() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, so the inset varies with screen density.
            setPadding(48, 24, 48, 0)
        }
        val newPasswordInput = EditText(this).apply { hint = "Nova senha" }
        val confirmPasswordInput = EditText(this).apply { hint = "Confirmar nova senha" }
        layout.addView(newPasswordInput)
        layout.addView(confirmPasswordInput)

        val dialog = AlertDialog.Builder(this)
            .setTitle("Alterar minha senha")
            .setMessage("Digite a nova senha do usuário ${session.username()}")
            .setView(layout)
            .setPositiveButton("Salvar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        // The positive button is rebound after showing so the dialog stays open on validation errors
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Both inputs are trimmed before the checks, so "  ab  " becomes "ab", has length
                // 2 and is rejected by the four-character rule.
                val newPassword = newPasswordInput.text.toString().trim()
                val confirm = confirmPasswordInput.text.toString().trim()

                if (newPassword.length < 4) {
                    Snackbar.make(binding.root, "Use uma senha com pelo menos 4 caracteres", Snackbar.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                if (newPassword != confirm) {
                    Snackbar.make(binding.root, "As senhas não conferem", Snackbar.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                lifecycleScope.launch {
                    // Only the hash is stored, under the session's user id. The dialog is
                    // dismissed only after the update returns, so it stays open while the write
                    // runs.
                    db.userDao().updatePassword(session.userId(), PasswordHasher.hash(newPassword))
                    dialog.dismiss()
                    Snackbar.make(binding.root, "Senha alterada com sucesso", Snackbar.LENGTH_LONG).show()
                }
            }
        }

        dialog.show()
    }

    /**
     * Declared suspend because it reads the sale DAO; it is only called from the onResume
     * coroutine after the license check passes.
     */
    private suspend fun renderChart() {
        // Keeps the first seven sales in DAO order, then reverses them, so the seventh lands at
        // x=0 and the first at x=6. Fewer sales give fewer bars, and none gives an empty dataset.
        val sales = db.saleDao().getAll().take(7).reversed()
        // The list index becomes the x position, and the sale total becomes the bar height as a
        // Float.
        val entries = sales.mapIndexed { index, sale -> BarEntry(index.toFloat(), sale.totalPrice.toFloat()) }
        val dataSet = BarDataSet(entries, "Últimas vendas")
        binding.salesChart.data = BarData(dataSet)
        binding.salesChart.description.isEnabled = false
        // invalidate forces the chart to redraw with the newly assigned data.
        binding.salesChart.invalidate()
    }
}
