/*
 * Keeps the client logo: saveLogo copies the picked image into app-private storage and records the
 * resulting file URI in preferences, which logoUri reads back.
 */
package com.ralnolix.pdv.branding

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

class BrandingStorage(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("mercadata_branding", Context.MODE_PRIVATE)

    fun saveLogo(uri: Uri?) {
        // A null uri or a failed copy stores null, which clears any previously saved logo.
        val savedUri = uri?.let { copyToInternalStorage(it) }
        prefs.edit().putString(KEY_LOGO_URI, savedUri).apply()
    }

    val logoUri: String? get() = prefs.getString(KEY_LOGO_URI, null)

    // Copies the image into the app's files dir; returns its file URI, or null on failure.
    private fun copyToInternalStorage(uri: Uri): String? {
        return runCatching {
            val input = context.contentResolver.openInputStream(uri) ?: return null
            // The fixed file name means each new logo overwrites the previous one.
            val logoFile = File(context.filesDir, "client_logo.jpg")
            input.use { stream ->
                FileOutputStream(logoFile).use { output -> stream.copyTo(output) }
            }
            Uri.fromFile(logoFile).toString()
        }.getOrNull()
    }

    companion object {
        private const val KEY_LOGO_URI = "logo_uri"
    }
}
