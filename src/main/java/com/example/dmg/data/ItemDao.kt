/*
 * Room queries over the items table: look up, insert and adjust counted rows, total quantities per
 * bin or overall, and rename, delete or clear whole bins.
 */
package com.example.dmg.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ItemDao {
    /**
     * Returns null when the barcode has no row in that bin; LIMIT 1 returns a single row even if
     * duplicates exist.
     */
    @Query("SELECT * FROM items WHERE barcode = :barcode AND bin = :bin LIMIT 1")
    suspend fun getItem(barcode: String, bin: String): Item?

    @Insert
    suspend fun insert(item: Item)

    /**
     * Sets rather than adds to the quantity, so the caller passes the new total, for example 3
     * after a third scan.
     */
    @Query("UPDATE items SET quantity = :quantity WHERE id = :id")
    suspend fun updateQuantity(id: Int, quantity: Int)

    /** Every scan adds one to a quantity, so the scans are the quantities summed. */
    @Query("SELECT COALESCE(SUM(quantity), 0) FROM items")
    suspend fun getScanCount(): Int

    /**
     * COALESCE makes an unknown or empty bin give 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(quantity), 0) FROM items WHERE bin = :bin")
    suspend fun getBinQuantity(bin: String): Int

    @Query("SELECT DISTINCT bin FROM items ORDER BY bin")
    suspend fun getAllBins(): List<String>

    @Query("SELECT * FROM items ORDER BY id")
    suspend fun getAll(): List<Item>

    @Query("SELECT * FROM items WHERE bin = :bin ORDER BY id")
    suspend fun getItemsByBin(bin: String): List<Item>

    @Query("UPDATE items SET bin = :newBin WHERE bin = :oldBin")
    suspend fun renameBin(oldBin: String, newBin: String)

    @Query("DELETE FROM items WHERE bin = :bin")
    suspend fun deleteBin(bin: String)

    @Query("DELETE FROM items WHERE id = :id")
    suspend fun deleteItem(id: Int)

    @Query("DELETE FROM items")
    suspend fun clearAll()
}
