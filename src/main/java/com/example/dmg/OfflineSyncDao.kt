package com.example.dmg

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface OfflineSyncDao {
    @Insert
    suspend fun insert(item: OfflineSyncEntity)

    /**
     * Returns the oldest first by createdAt. Rows with equal timestamps have no defined order
     * among themselves.
     */
    @Query("SELECT * FROM offline_sync_queue ORDER BY createdAt ASC")
    suspend fun getAll(): List<OfflineSyncEntity>

    @Delete
    suspend fun delete(item: OfflineSyncEntity)

    /** Gives queued rows of a bin the server id that its synced CREATE_BIN returned. */
    @Query("UPDATE offline_sync_queue SET binId = :binId WHERE binCode = :binCode AND binId = 0")
    suspend fun assignBinId(binCode: String, binId: Int)

    @Query("DELETE FROM offline_sync_queue")
    suspend fun clearAll()
}
