/*
 * Room entity for a product. An id of 0 lets Room assign the key on insert, and updatedAt is set
 * only when the object is built.
 */
package com.ralnolix.pdv.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "products")
data class Product(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val barcode: String,
    val price: Double,
    val stock: Int,
    val minimumStock: Int = 5,
    val active: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis()
)
