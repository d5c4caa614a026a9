/*
 * Sends license activation and validation requests to a licensing server and turns whatever JSON
 * it answers with into a LicenseApiResult. activate and validate build one JSON body holding the
 * trimmed code, client name and Android ID under several alias keys, then pass it to
 * requestWithFallback, which posts it to one or more spellings of the same path. post handles the
 * HTTP exchange and maps any exception to an unreachable result. parseResponse pulls status,
 * payment, message, expiry, client and code from the top level or from nested license, data or
 * payload objects. Both public calls switch to Dispatchers.IO, so they must be called from a
 * coroutine.
 */
package com.ralnolix.pdv.licensing

import android.content.Context
import android.provider.Settings
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LicenseApi(private val context: Context, private val baseUrl: String) {
    /**
     * Falls back to a fixed placeholder when the secure setting returns null, so every request
     * still carries a device value.
     */
    private fun deviceId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"
    }

    suspend fun activate(code: String, clientName: String): LicenseApiResult = withContext(Dispatchers.IO) {
        val payload = buildPayload(code = code, clientName = clientName)
        requestWithFallback("api/licenses/activate", payload)
    }

    /**
     * The client name defaults to empty, so the name aliases go out as empty strings and
     * parseResponse's request-side name fallback finds nothing.
     */
    suspend fun validate(code: String, clientName: String = ""): LicenseApiResult = withContext(Dispatchers.IO) {
        val payload = buildPayload(code = code, clientName = clientName)
        requestWithFallback("api/licenses/validate", payload)
    }

    private fun buildPayload(code: String, clientName: String): JSONObject {
        val cleanCode = code.trim()
        val cleanClient = clientName.trim()
        val deviceId = deviceId()

        // Each value is sent under several key spellings so that servers expecting different
        // naming styles all find it.
        return JSONObject().apply {
            // nomes básicos
            put("code", cleanCode)
            put("key", cleanCode)
            put("licenseKey", cleanCode)
            put("license_key", cleanCode)
            put("activationCode", cleanCode)
            put("activation_code", cleanCode)

            // nome do cliente aceito em formatos diferentes
            put("clientName", cleanClient)
            put("client_name", cleanClient)
            put("customer_name", cleanClient)
            put("customerName", cleanClient)
            put("name", cleanClient)

            // aparelho aceito em formatos diferentes
            put("deviceId", deviceId)
            put("device_id", deviceId)
            put("device", deviceId)
            put("androidId", deviceId)
            put("android_id", deviceId)
        }
    }

    private fun requestWithFallback(path: String, body: JSONObject): LicenseApiResult {
        // Normalises the base to end in exactly one slash. With base "srv/" and path "/x" the
        // attempts are "srv//x", "srv/x" and "srv/x/". With a path that has no leading slash, the
        // first two are equal and distinct leaves two attempts.
        val base = baseUrl.trimEnd('/') + "/"
        val attempts = listOf(
            base + path,
            base + path.trimStart('/'),
            base + path.trimStart('/') + "/"
        ).distinct()

        var lastResult: LicenseApiResult? = null
        for (url in attempts) {
            val result = post(url, body)
            lastResult = result

            // Só tenta a próxima variação do caminho em falha de rede ou 404/405.
            if (result.success || result.shouldRevoke) return result
            // A reachable server answering anything other than 404 or 405 is also final, so only
            // an unreachable server or a 404/405 moves on to the next URL.
            if (result.serverReachable && result.httpCode !in listOf(404, 405)) return result
        }
        // When every attempt falls through, the result of the last URL tried is returned.
        return lastResult ?: LicenseApiResult(
            success = false,
            message = "Falha de comunica\u00e7\u00e3o",
            serverReachable = false
        )
    }

    /**
     * Posts the body as UTF-8 JSON with 15-second connect and read timeouts.
     */
    private fun post(urlText: String, body: JSONObject): LicenseApiResult {
        return try {
            val url = URL(urlText)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json, text/plain, */*")
                doOutput = true
            }
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
            // 2xx bodies are read from inputStream and all others from errorStream; a null stream
            // leaves the text empty.
            val code = connection.responseCode
            val responseText = if (code in 200..299) {
                connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            parseResponse(code, responseText, body)
        } catch (e: Exception) {
            LicenseApiResult(
                success = false,
                message = e.message ?: "Falha de comunica\u00e7\u00e3o",
                serverReachable = false
            )
        }
    }

    private fun parseResponse(httpCode: Int, responseText: String, requestBody: JSONObject): LicenseApiResult {
        val json = extractJsonObject(responseText)
        val license = json.optJSONObject("license")
        val data = json.optJSONObject("data")
        val payload = json.optJSONObject("payload")

        // Each lookup checks the top level first, then license, data and payload. Status and
        // payment are lowercased for the set checks below.
        val statusText = firstNonBlank(
            json.optString("status"),
            license?.optString("status"),
            data?.optString("status"),
            payload?.optString("status")
        ).lowercase(Locale.ROOT)

        val paymentText = firstNonBlank(
            json.optString("payment"),
            json.optString("payment_status"),
            license?.optString("payment"),
            license?.optString("payment_status"),
            data?.optString("payment"),
            data?.optString("payment_status")
        ).lowercase(Locale.ROOT)

        // An empty or HTML-looking body is never used as the message. When nothing is found, a 2xx
        // reply gets an empty message and any other reply gets "Falha".
        val message = firstNonBlank(
            json.optString("message"),
            json.optString("error"),
            json.optString("detail"),
            json.optString("details"),
            license?.optString("message"),
            data?.optString("message"),
            payload?.optString("message"),
            if (responseText.isBlank() || responseText.trimStart().startsWith("<")) null else responseText
        ).ifBlank { if (httpCode in 200..299) "" else "Falha" }

        val expiresAt = parseExpiresAt(json, license, data, payload)

        // Falls back to the client name sent in the request, then to "Cliente".
        val clientName = firstNonBlank(
            json.optString("clientName"),
            json.optString("client_name"),
            json.optString("customer_name"),
            license?.optString("clientName"),
            license?.optString("client_name"),
            license?.optString("customer_name"),
            data?.optString("clientName"),
            data?.optString("client_name"),
            data?.optString("customer_name"),
            requestBody.optString("clientName")
        ).ifBlank { "Cliente" }

        val code = firstNonBlank(
            json.optString("code"),
            json.optString("key"),
            json.optString("licenseKey"),
            json.optString("license_key"),
            license?.optString("code"),
            license?.optString("key"),
            license?.optString("licenseKey"),
            license?.optString("license_key"),
            data?.optString("code"),
            data?.optString("key"),
            data?.optString("licenseKey"),
            data?.optString("license_key"),
            requestBody.optString("code")
        )

        val paid = paymentText in setOf("approved", "paid", "pago", "authorized", "autorizado")
        val approvedStatus = statusText in setOf("active", "ativo", "activated", "approved")
        // Success comes from any explicit flag, an approved status or payment, or a 2xx reply.
        // Only the 2xx term is vetoed by a hard-failure word, so an HTTP 200 saying "expired" can
        // still succeed through the status or payment terms.
        val explicitSuccess = json.optBoolean("success") || json.optBoolean("") || json.optBoolean("valid") ||
            license?.optBoolean("valid") == true || data?.optBoolean("valid") == true || approvedStatus || paid ||
            (httpCode in 200..299 && !containsHardFailure(message))

        val hardRevoked = statusText in setOf("revoked", "revogada", "revoked_license", "blocked", "invalid")
        val hardExpired = statusText in setOf("expired", "expirada", "expired_license")
        // A 401, 403, 404 or 410 revokes only if its message holds a hard-failure word. A plain
        // 404 with message "Falha" does not revoke, so requestWithFallback goes on to the next
        // path.
        val hardHttpFailure = httpCode in listOf(401, 403, 404, 410) && containsHardFailure(message)
        val shouldRevoke = hardRevoked || hardExpired || hardHttpFailure

        return LicenseApiResult(
            success = explicitSuccess,
            message = message,
            expiresAt = expiresAt,
            clientName = clientName,
            code = code,
            serverReachable = true,
            shouldRevoke = shouldRevoke,
            httpCode = httpCode,
            rawResponse = responseText
        )
    }

    /**
     * Walks the sources in order, trying every key in each, and returns the first positive
     * timestamp in milliseconds; 0 means no expiry was found.
     */
    private fun parseExpiresAt(vararg sources: JSONObject?): Long {
        val keys = listOf(
            "expiresAt",
            "expires_at",
            "expiration",
            "expiration_date",
            "expiresOn",
            "expires_on",
            "validUntil",
            "valid_until"
        )
        for (source in sources) {
            if (source == null) continue
            for (key in keys) {
                val value = parseDateValue(source.opt(key))
                if (value > 0L) return value
            }
        }
        return 0L
    }

    private fun parseDateValue(raw: Any?): Long {
        if (raw == null) return 0L
        if (raw is Number) {
            val n = raw.toLong()
            // Values from 1 to 99,999,999,999 are taken as seconds, so 1,000 becomes 1,000,000 ms;
            // larger values are kept as milliseconds.
            return if (n in 1..99_999_999_999L) n * 1000L else n
        }
        if (raw is String) return parseDateString(raw)
        // Other types, such as booleans or nested objects, yield 0.
        return 0L
    }

    private fun parseDateString(value: String): Long {
        val text = value.trim()
        if (text.isBlank()) return 0L

        // números pequenos são segundos, os demais já estão em milissegundos
        text.toLongOrNull()?.let { n ->
            return if (n in 1..99_999_999_999L) n * 1000L else n
        }

        // Patterns are tried in order, parsing in UTC with the US locale, and the first that
        // succeeds wins. SimpleDateFormat.parse accepts a matching prefix, so the date-only
        // pattern must stay last or it would drop the time part of longer strings.
        val patterns = listOf(
            "",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "yyyy-MM-dd"
        )
        patterns.forEach { pattern ->
            try {
                val sdf = SimpleDateFormat(pattern, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.parse(text)
                if (date != null) return date.time
            } catch (_: Throwable) {
                // tenta o próximo formato
            }
        }
        return 0L
    }

    /**
     * Accepts an object body, or an array whose first element is an object. Anything else,
     * including invalid JSON or plain text, becomes an empty object, so every later lookup misses.
     */
    private fun extractJsonObject(responseText: String): JSONObject {
        val trimmed = responseText.trim()
        if (trimmed.startsWith("{")) {
            return runCatching { JSONObject(trimmed) }.getOrElse { JSONObject() }
        }
        if (trimmed.startsWith("[")) {
            val array = runCatching { JSONArray(trimmed) }.getOrNull()
            val first = array?.let { if (it.length() > 0) it.opt(0) else null }
            if (first is JSONObject) return first
        }
        return JSONObject()
    }

    /**
     * Matches word stems in the lowercased message, so "expirada" and "expired" both hit "expir".
     */
    private fun containsHardFailure(message: String): Boolean {
        val lower = message.lowercase(Locale.ROOT)
        return listOf(
            "revog",
            "invalid",
            "inv\u00e1lid",
            "expir",
            "not found",
            "n\u00e3o encontrada",
            "nao encontrada",
            "payment pending",
            "pagamento pendente",
            "n\u00e3o aprovada",
            "nao aprovada"
        ).any { lower.contains(it) }
    }

    /**
     * Skips null, blank and the literal text "null", which optString yields for a JSON null.
     * Returns the first remaining value trimmed, or an empty string when none is left.
     */
    private fun firstNonBlank(vararg values: String?): String {
        return values.firstOrNull { !it.isNullOrBlank() && it != "null" }?.trim().orEmpty()
    }
}
