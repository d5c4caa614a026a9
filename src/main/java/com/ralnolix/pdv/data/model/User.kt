/*
 * Room entity for an account; the tests treat only the role "ADMIN", in exactly that case, as
 * admin.
 */
package com.ralnolix.pdv.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class User(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val username: String,
    val passwordHash: String,
    val role: String,
    val fullName: String
)
