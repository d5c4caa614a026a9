/*
 * Keeps the app's license state in a private SharedPreferences file and derives from it whether
 * the app may run and how many days remain. A trial record is written on first use, a server
 * activation replaces it, later checks update the status and message, and revoke ends it. Status
 * and expiry together decide isActivated. Before any record exists, the getters report TRIAL with
 * expiry 0, so isActivated is already false. Every write goes through apply(), so it is saved in
 * the background.
 */
package com.ralnolix.pdv.licensing

import android.content.Context

class LicenseStorage(context: Context) {

    private val prefs = context.getSharedPreferences("license_store", Context.MODE_PRIVATE)

    /**
     * Writes only when no status is stored, so an active, revoked or expired record is never
     * replaced by a new trial. A blank status counts as missing.
     */
    fun ensureTrialLicense() {
        val currentStatus = prefs.getString(KEY_STATUS, null)
        if (!currentStatus.isNullOrBlank()) return

        // The trial ends TRIAL_DAYS after now: 7 × 86,400,000 ms = 604,800,000 ms.
        val now = System.currentTimeMillis()
        prefs.edit()
            .putString(KEY_CODE, "TRIAL-MERCADATA")
            .putString(KEY_CLIENT_NAME, "Cliente")
            .putString(KEY_STATUS, STATUS_TRIAL)
            .putLong(KEY_EXPIRES_AT, now + TRIAL_DAYS * 24L * 60L * 60L * 1000L)
            .putLong(KEY_LAST_VALIDATION_AT, now)
            .putString(KEY_LAST_MESSAGE, "Teste grátis ativado por 7 dias")
            .apply()
    }

    /**
     * Marks the license ACTIVE with the expiry given by the caller and keeps the server URL. A
     * blank client name is stored as "Cliente".
     */
    fun saveRemoteLicense(
        code: String,
        clientName: String,
        expiresAt: Long,
        serverBaseUrl: String
    ) {
        prefs.edit()
            .putString(KEY_CODE, code)
            .putString(KEY_CLIENT_NAME, clientName.ifBlank { "Cliente" })
            .putString(KEY_STATUS, STATUS_ACTIVE)
            .putLong(KEY_EXPIRES_AT, expiresAt)
            .putString(KEY_SERVER_BASE_URL, serverBaseUrl)
            .putLong(KEY_LAST_VALIDATION_AT, System.currentTimeMillis())
            .putString(KEY_LAST_MESSAGE, "Licença ativa")
            .apply()
    }

    /**
     * A null expiresAt keeps the stored expiry. The status, validation time and message are always
     * overwritten.
     */
    fun updateValidation(
        status: String,
        message: String,
        expiresAt: Long? = null
    ) {
        val editor = prefs.edit()
            .putString(KEY_STATUS, status)
            .putLong(KEY_LAST_VALIDATION_AT, System.currentTimeMillis())
            .putString(KEY_LAST_MESSAGE, message)

        if (expiresAt != null) {
            editor.putLong(KEY_EXPIRES_AT, expiresAt)
        }

        editor.apply()
    }

    /**
     * Setting the expiry to 0 keeps isActivated false even if the status is later changed. The
     * last validation time is left untouched.
     */
    fun revoke(status: String = STATUS_REVOKED, message: String = "Licença revogada") {
        prefs.edit()
            .putString(KEY_STATUS, status)
            .putLong(KEY_EXPIRES_AT, 0L)
            .putString(KEY_LAST_MESSAGE, message)
            .apply()
    }

    val code: String?
        get() = prefs.getString(KEY_CODE, null)

    val clientName: String
        get() = prefs.getString(KEY_CLIENT_NAME, "Cliente") ?: "Cliente"

    val status: String
        get() = prefs.getString(KEY_STATUS, STATUS_TRIAL) ?: STATUS_TRIAL

    val expiresAt: Long
        get() = prefs.getLong(KEY_EXPIRES_AT, 0L)

    val serverBaseUrl: String?
        get() = prefs.getString(KEY_SERVER_BASE_URL, null)

    val lastValidationAt: Long
        get() = prefs.getLong(KEY_LAST_VALIDATION_AT, 0L)

    val lastMessage: String
        get() = prefs.getString(KEY_LAST_MESSAGE, "") ?: ""

    /**
     * TRIAL and ACTIVE are treated alike. Only an EXPIRED or REVOKED status, or a current time
     * past expiresAt, makes this false.
     */
    val isActivated: Boolean
        get() {
            val storedStatus = status
            val expired = storedStatus == STATUS_EXPIRED ||
                    storedStatus == STATUS_REVOKED ||
                    System.currentTimeMillis() > expiresAt
            return !expired
        }

    val isTrial: Boolean
        get() = status == STATUS_TRIAL

    /**
     * Partial days round up, so 1.2 days left gives 2. A past expiry gives 0 rather than a
     * negative number.
     */
    fun daysRemaining(): Long {
        val msLeft = expiresAt - System.currentTimeMillis()
        val daysLeft = msLeft.toDouble() / (24.0 * 60.0 * 60.0 * 1000.0)
        return kotlin.math.ceil(daysLeft).toLong().coerceAtLeast(0L)
    }

    /**
     * Removes every key, so the next ensureTrialLicense call starts a fresh trial.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        const val STATUS_TRIAL = "TRIAL"
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_REVOKED = "REVOKED"
        const val STATUS_EXPIRED = "EXPIRED"

        const val TRIAL_DAYS = 7L

        private const val KEY_CODE = "code"
        private const val KEY_CLIENT_NAME = "client_name"
        private const val KEY_STATUS = "status"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_SERVER_BASE_URL = "server_base_url"
        private const val KEY_LAST_VALIDATION_AT = "last_validation_at"
        private const val KEY_LAST_MESSAGE = "last_message"
    }
}
