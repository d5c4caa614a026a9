/*
 * Hashes a password to 64 lowercase hex characters, the form stored in User.passwordHash and
 * compared by UserDao.login.
 */
package com.ralnolix.pdv.util

import java.security.MessageDigest

object PasswordHasher {
    // SHA-256 as lowercase hex.
    fun hash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
