/*
 * Room database over offline sync records and items, exposing one DAO for each; callers obtain the
 * instance through the companion, which hands construction to DatabaseProvider.
 */
package com.example.dmg.data

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import com.example.dmg.DatabaseProvider
import com.example.dmg.OfflineSyncDao
import com.example.dmg.OfflineSyncEntity

/**
 * Declares the database's DAO accessors; its implementation supplies the DAO.
 */
@Database(entities = [OfflineSyncEntity::class, Item::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun offlineSyncDao(): OfflineSyncDao
    abstract fun itemDao(): ItemDao

    companion object {
        /**
         * Builds nothing itself; any caching of the instance is up to DatabaseProvider.
         */
        fun getDatabase(context: Context): AppDatabase = DatabaseProvider.getDatabase(context)
    }
}
