package com.example.dmg

import androidx.room.RoomDatabase

/**
 * Declares the database's DAO accessors; its implementation supplies the DAO.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun offlineSyncDao(): OfflineSyncDao
}
