/*
 * Persists the logged-in user's id, name and role in private shared preferences so they survive
 * restarts; save writes all three in one batch.
 */
package com.ralnolix.pdv.auth

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("mercadata_session", Context.MODE_PRIVATE)

    fun save(userId: Long, username: String, role: String) {
        prefs.edit().putLong("user_id", userId).putString("username", username).putString("role", role).apply()
    }

    fun clear() { prefs.edit().clear().apply() }
    fun userId(): Long = prefs.getLong("user_id", 0L)
    fun role(): String = prefs.getString("role", "") ?: ""
    fun username(): String = prefs.getString("username", "") ?: ""
    fun isAdmin(): Boolean = role() == "ADMIN"
    /**
     * Login status depends on the key being present, not its value, so a stored id of 0 still
     * counts as logged in.
     */
    fun isLogged(): Boolean = prefs.contains("user_id")
}
