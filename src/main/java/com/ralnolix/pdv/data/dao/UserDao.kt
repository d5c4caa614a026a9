/*
 * Room access to the users table, used for sign-in, the user list and password changes. Rows are
 * looked up by username and removed by primary key.
 */
package com.ralnolix.pdv.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.ralnolix.pdv.data.model.User

@Dao
interface UserDao {
    @Query("SELECT COUNT(*) FROM users")
    suspend fun count(): Int

    @Insert
    suspend fun insert(user: User): Long

    // A stored user matches either the raw password or its hash.
    @Query("SELECT * FROM users WHERE username = :username AND (passwordHash = :password OR passwordHash = :passwordHash) LIMIT 1")
    suspend fun login(username: String, password: String, passwordHash: String): User?

    @Query("SELECT * FROM users ORDER BY username")
    suspend fun getAll(): List<User>

    /**
     * Returns null when no user has that name.
     */
    @Query("SELECT * FROM users WHERE username = :username LIMIT 1")
    suspend fun findByUsername(username: String): User?

    @Query("UPDATE users SET passwordHash = :passwordHash WHERE id = :id")
    suspend fun updatePassword(id: Long, passwordHash: String)

    /**
     * Room deletes by the entity's primary key, so only the id has to match a stored row.
     */
    @Delete
    suspend fun delete(user: User)
}
