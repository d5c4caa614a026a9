/*
 * Seeds a fresh database with an admin account, an operator account and three sample products,
 * hashing passwords through PasswordHasher and running the work on the IO dispatcher.
 */
package com.ralnolix.pdv.data

import com.ralnolix.pdv.data.model.Product
import com.ralnolix.pdv.data.model.User
import com.ralnolix.pdv.util.PasswordHasher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SeedData {
    // Inserts default users and sample products when the tables are empty.
    suspend fun ensure(database: AppDatabase) = withContext(Dispatchers.IO) {
        // Each table is checked separately, so emptying the products later re-inserts the samples
        // on the next call while existing users stay untouched.
        if (database.userDao().count() == 0) {
            // The role string must match PermissionManager's exact "ADMIN" check for this account
            // to get admin rights.
            database.userDao().insert(User(username = "admin", passwordHash = PasswordHasher.hash("1234"), role = "ADMIN", fullName = "Administrador"))
            database.userDao().insert(User(username = "operador", passwordHash = PasswordHasher.hash("1234"), role = "OPERADOR", fullName = "Operador"))
        }
        if (database.productDao().count() == 0) {
            listOf(
                Product(name = "Arroz 5kg", barcode = "789100000001", price = 27.90, stock = 12, minimumStock = 4),
                Product(name = "Feijão 1kg", barcode = "789100000002", price = 8.99, stock = 20, minimumStock = 6),
                Product(name = "Leite Integral", barcode = "789100000003", price = 5.49, stock = 8, minimumStock = 5)
            ).forEach { database.productDao().insert(it) }
        }
    }
}
