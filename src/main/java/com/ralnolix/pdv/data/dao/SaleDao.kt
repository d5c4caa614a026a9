/*
 * Room access to the sales table: it appends sale rows and reads the totals and the full history.
 */
package com.ralnolix.pdv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralnolix.pdv.data.model.Sale

@Dao
interface SaleDao {
    @Insert
    suspend fun insert(sale: Sale): Long

    /**
     * COALESCE makes an empty table give 0.0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(totalPrice), 0) FROM sales")
    suspend fun totalRevenue(): Double

    @Query("SELECT COUNT(*) FROM sales")
    suspend fun totalSales(): Int

    // Newest first.
    @Query("SELECT * FROM sales ORDER BY id DESC")
    suspend fun getAll(): List<Sale>
}
