/*
 * One sold line. The name, barcode and price are copied in, and totalPrice is stored rather than
 * recomputed.
 */
package com.ralnolix.pdv.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sales")
data class Sale(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val productName: String,
    val barcode: String,
    val quantity: Int,
    val price: Double,
    val totalPrice: Double
)
