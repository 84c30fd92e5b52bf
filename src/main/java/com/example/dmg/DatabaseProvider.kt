/*
 * Builds one Room database lazily and hands that same instance to every caller. It uses a volatile
 * field with double-checked locking, so only the first call pays for the build.
 */
package com.example.dmg

import android.content.Context
import androidx.room.Room
import com.example.dmg.data.AppDatabase

object DatabaseProvider {
    @Volatile
    private var INSTANCE: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase {
        return INSTANCE ?: synchronized(this) {
            // Another thread may have built it while this one waited for the lock.
            INSTANCE?.let { return it }
            val instance = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "stockease_local_db"
            )
                .fallbackToDestructiveMigration()
                .build()
            INSTANCE = instance
            instance
        }
    }
}
