/*
 * Room data access for the products table. Rows are never deleted here: deactivate only clears the
 * active flag. getAll, search and lowStock keep only active rows, while count and findByBarcode
 * see every row.
 */
package com.ralnolix.pdv.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.ralnolix.pdv.data.model.Product

@Dao
interface ProductDao {
    @Query("SELECT COUNT(*) FROM products")
    suspend fun count(): Int

    @Insert
    suspend fun insert(product: Product): Long

    @Update
    suspend fun update(product: Product)

    // Inactive products are returned too; callers check `active`.
    @Query("SELECT * FROM products WHERE barcode = :barcode LIMIT 1")
    suspend fun findByBarcode(barcode: String): Product?

    @Query("SELECT * FROM products WHERE active = 1 ORDER BY name")
    suspend fun getAll(): List<Product>

    /**
     * Matches the text anywhere in the name or the barcode, so an empty query matches every active
     * product.
     */
    @Query("SELECT * FROM products WHERE active = 1 AND (name LIKE '%' || :query || '%' OR barcode LIKE '%' || :query || '%') ORDER BY name")
    suspend fun search(query: String): List<Product>

    /**
     * A product at its threshold counts as low: stock 5 with the default minimumStock of 5 is
     * listed.
     */
    @Query("SELECT * FROM products WHERE active = 1 AND stock <= minimumStock ORDER BY name")
    suspend fun lowStock(): List<Product>

    /**
     * Sets an absolute stock value rather than adding a delta, and leaves updatedAt as it was.
     */
    @Query("UPDATE products SET stock = :stock WHERE id = :id")
    suspend fun updateStock(id: Long, stock: Int)

    @Query("UPDATE products SET price = :price WHERE id = :id")
    suspend fun updatePrice(id: Long, price: Double)

    /**
     * Only the flag changes, so the row stays in place and findByBarcode still returns it.
     */
    @Query("UPDATE products SET active = 0 WHERE id = :id")
    suspend fun deactivate(id: Long)
}
