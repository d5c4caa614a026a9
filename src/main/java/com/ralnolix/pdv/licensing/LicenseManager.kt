/*
 * Manages the app licence on top of a LicenseStorage: it reads and writes that storage, calls a
 * lazily built LicenseApi for online activation and validation, and builds status and detail text
 * for the screen. Construction calls ensureTrialLicense, and most read paths call it again before
 * checking expiry. isActivated treats a stored expiry at or before now as expired and writes
 * EXPIRED. validateOnlineIfNeeded skips the network within six hours of the last validation while
 * still activated, and uses local expiry alone when the server cannot be reached.
 */
package com.ralnolix.pdv.licensing

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LicenseManager(
    private val context: Context,
    private val storage: LicenseStorage
) {
    /**
     * URL base do servidor de licenças: a guardada em LicenseStorage (serverBaseUrl), se houver.
     */
    val baseUrl: String
        get() = storage.serverBaseUrl ?: "https://licenca.example/"

    /**
     * The API client keeps the base URL it was given on first use, so a later change to
     * storage.serverBaseUrl does not reach it.
     */
    private val api by lazy { LicenseApi(context, baseUrl) }

    init {
        storage.ensureTrialLicense()
    }

    fun getPurchaseUrl(clientName: String = storage.clientName): String {
        // A blank name falls back to the stored one, and Uri.encode percent-encodes it, so "Loja
        // A" becomes "Loja%20A".
        val safeName = clientName.ifBlank { storage.clientName }
        val encodedName = Uri.encode(safeName)
        return baseUrl + "comprar-licenca.html?clientName=" + encodedName
    }

    fun openPurchasePage(clientName: String = storage.clientName) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getPurchaseUrl(clientName)))
        // NEW_TASK is set because the context may not be an Activity, and Android requires this
        // flag to start an activity from any other context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun hasLocalLicense(): Boolean {
        return !storage.code.isNullOrBlank()
    }

    fun saveLicense(code: String) {
        val clientName = storage.clientName.ifBlank { "Cliente" }
        // A stored expiry still in the future is kept; otherwise the licence gets a fresh 7 days
        // (604,800,000 ms) from now.
        val expiresAt = storage.expiresAt.takeIf { it > System.currentTimeMillis() }
            ?: (System.currentTimeMillis() + 7L * 24L * 60L * 60L * 1000L)

        storage.saveRemoteLicense(code, clientName, expiresAt, baseUrl)
    }

    fun clearLicense() {
        storage.clear()
        // Clearing storage is followed straight away by a new trial, so storage is never left
        // without a licence record.
        storage.ensureTrialLicense()
    }

    fun isTrialValid(firstInstallTime: Long): Boolean {
        // The comparison is inclusive, so an install exactly 7 days old still counts as valid.
        return System.currentTimeMillis() - firstInstallTime <= 7L * 24L * 60L * 60L * 1000L
    }

    fun isActivated(): Boolean {
        storage.ensureTrialLicense()

        val now = System.currentTimeMillis()
        val expired = storage.expiresAt <= now

        if (expired) {
            // A trial is always marked EXPIRED. A paid licence is marked EXPIRED unless its status
            // is already REVOKED, so an expired licence never hides a revocation.
            val currentStatus = if (storage.isTrial) "EXPIRED" else storage.status
            if (currentStatus != "REVOKED") {
                storage.revoke("EXPIRED", "Licença expirada")
            }
            return false
        }

        return storage.isActivated
    }

    suspend fun activateOnline(code: String, clientName: String): LicenseApiResult {
        val cleanLicense = code.trim()
        val cleanClientName = clientName.trim()

        // A blank code makes no API call: it opens the purchase page and reports failure.
        if (cleanLicense.isBlank()) {
            openPurchasePage(cleanClientName)
            return LicenseApiResult(
                success = false,
                message = "Abra a página de compra para adquirir sua licença",
                serverReachable = true
            )
        }

        val result = api.activate(cleanLicense, cleanClientName)
        if (result.success) {
            // An expiry of zero or less means the server sent none, so the licence gets 7 days
            // from now.
            val expiration = result.expiresAt.takeIf { it > 0L }
                ?: (System.currentTimeMillis() + 7L * 24L * 60L * 60L * 1000L)

            storage.saveRemoteLicense(
                code = cleanLicense,
                clientName = result.clientName.ifBlank { cleanClientName },
                expiresAt = expiration,
                serverBaseUrl = baseUrl
            )
        } else {
            if (result.shouldRevoke) {
                storage.revoke(
                    "REVOKED",
                    result.message.ifBlank { "Licença revogada" }
                )
            } else {
                // A plain failure keeps the current status and records only the message.
                storage.updateValidation(storage.status, result.message.ifBlank { "Falha ao ativar licença" })
            }
        }
        return result
    }

    suspend fun validateOnlineIfNeeded(force: Boolean = false): Boolean {
        storage.ensureTrialLicense()

        if (!hasLocalLicense()) return false

        val now = System.currentTimeMillis()
        val last = storage.lastValidationAt
        val sixHours = 6L * 60L * 60L * 1000L

        // isActivated runs only inside the six-hour window, and it can write EXPIRED. A
        // lastValidationAt of 0 always forces the online check.
        if (!force && now - last < sixHours && isActivated()) {
            return true
        }

        val currentCode = storage.code.orEmpty()
        val result = api.validate(currentCode, storage.clientName)

        if (result.success) {
            // Blank or missing fields in the server reply fall back to the local values.
            val remoteCode = result.code.ifBlank { currentCode }
            val remoteClientName = result.clientName.ifBlank { storage.clientName }
            val remoteExpiration = result.expiresAt.takeIf { it > 0L } ?: storage.expiresAt

            storage.saveRemoteLicense(remoteCode, remoteClientName, remoteExpiration, baseUrl)
            return true
        }

        if (result.shouldRevoke) {
            val message = result.message.ifBlank { "Licença inválida" }
            // The match is case-insensitive, so a message such as "Licença expirada" gives EXPIRED
            // and any other message gives REVOKED.
            val status = if (message.contains("expir", true)) "EXPIRED" else "REVOKED"
            storage.revoke(status, message)
            return false
        }

        // Se o servidor está fora do ar, mantém uso offline até a validade local acabar.
        if (!result.serverReachable) {
            return isActivated()
        }

        // The server answered with a failure but no revocation, so only the message changes and
        // local expiry decides the result.
        storage.updateValidation(storage.status, result.message)
        return isActivated()
    }

    fun currentStatusText(): String {
        storage.ensureTrialLicense()
        val days = storage.daysRemaining()

        return when (storage.status) {
            "TRIAL" -> "Teste grátis • $days dia(s) restantes"
            "ACTIVE" -> "Licença ativa • $days dia(s) restantes"
            "EXPIRED" -> "Licença expirada"
            "REVOKED" -> "Licença revogada"
            else -> "Status desconhecido"
        }
    }

    fun detailsText(): String {
        storage.ensureTrialLicense()

        val expires = storage.expiresAt
        val date = if (expires > 0L) {
            // The date is formatted in the device's default locale, using a day/month/year pattern
            // with a 24-hour clock.
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(expires))
        } else {
            "-"
        }

        return buildString {
            appendLine("Cliente: ${storage.clientName}")
            appendLine("Código: ${storage.code.orEmpty().ifBlank { "-" }}")
            appendLine("Status: ${storage.status}")
            appendLine("Validade: $date")
            appendLine("Servidor: ${storage.serverBaseUrl ?: baseUrl}")
            if (storage.lastMessage.isNotBlank()) {
                appendLine("Mensagem: ${storage.lastMessage}")
            }
            appendLine("Compra: ${getPurchaseUrl()}")
        }.trim()
    }
}
