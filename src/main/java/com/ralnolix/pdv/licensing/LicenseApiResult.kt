/*
 * Carries the outcome of one licence-server call, with defaults for any field the response leaves
 * unset.
 */
package com.ralnolix.pdv.licensing

data class LicenseApiResult(
    val success: Boolean,
    val message: String,
    val expiresAt: Long = 0L,
    val clientName: String = "Cliente",
    val code: String = "",
    val serverReachable: Boolean = true,
    val shouldRevoke: Boolean = false,
    val httpCode: Int = 0,
    val rawResponse: String = ""
)
