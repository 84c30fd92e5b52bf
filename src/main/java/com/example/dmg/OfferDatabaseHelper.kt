/*
 * Keeps a published set of offers in SQLite: one table holds the offers with one row per barcode,
 * and a key-value table holds metadata about that set. replaceOffers swaps out the whole offer set
 * and writes its metadata inside one transaction, so a failure partway leaves the previous rows
 * and metadata in place. loadOffers reads the set back ordered by barcode, and the two getters
 * each read one metadata entry, falling back to a default when it is absent. The tables are
 * created by onCreate when the helper first opens a new database file.
 */
package com.example.dmg

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class OfferDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "stockease_offers.db"
        private const val DATABASE_VERSION = 1
    }

    /**
     * Barcode is the offers primary key, so at most one row exists per barcode; meta_key being the
     * primary key is what lets putMetadata overwrite an existing entry.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE offers (" +
                "barcode TEXT NOT NULL PRIMARY KEY, " +
                "description TEXT NOT NULL, " +
                "was_price TEXT NOT NULL, " +
                "now_price TEXT NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE offer_metadata (" +
                "meta_key TEXT NOT NULL PRIMARY KEY, " +
                "meta_value TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Only the map's values are written, and their keys are ignored; version and count are stored
     * as decimal text, for example 7 becomes "7".
     */
    fun replaceOffers(
        offers: Map<String, Offer>,
        version: Int,
        count: Int,
        publishedAt: String,
        syncedAt: String
    ) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Every old row is removed first so that offers missing from the new map disappear;
            // this happens inside the transaction, so a rollback restores them.
            db.delete("offers", null, null)

            // The statement is compiled once and rebound for each offer, and clearBindings resets
            // the previous row's values before the new ones are bound.
            val statement = db.compileStatement(
                "INSERT INTO offers (barcode, description, was_price, now_price) VALUES (?, ?, ?, ?)"
            )

            try {
                offers.values.forEach { offer ->
                    statement.clearBindings()
                    statement.bindString(1, offer.barcode)
                    statement.bindString(2, offer.description)
                    statement.bindString(3, offer.wasPrice)
                    statement.bindString(4, offer.nowPrice)
                    statement.executeInsert()
                }
            } finally {
                // The statement is closed even if an insert throws; the exception then reaches the
                // outer finally, which ends the transaction without marking it successful.
                statement.close()
            }

            putMetadata(db, "published_version", version.toString())
            putMetadata(db, "product_count", count.toString())
            putMetadata(db, "published_at", publishedAt)
            putMetadata(db, "last_sync_at", syncedAt)

            // This is reached only if the delete, every insert and all four metadata writes
            // finished; without it, endTransaction rolls all of them back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * LinkedHashMap keeps the cursor's order, so iteration runs in ascending barcode order; an
     * empty table gives an empty map.
     */
    fun loadOffers(): Map<String, Offer> {
        val offers = LinkedHashMap<String, Offer>()

        readableDatabase.rawQuery(
            "SELECT barcode, description, was_price, now_price FROM offers ORDER BY barcode",
            null
        ).use { cursor ->
            val barcodeIndex = cursor.getColumnIndexOrThrow("barcode")
            val descriptionIndex = cursor.getColumnIndexOrThrow("description")
            val wasPriceIndex = cursor.getColumnIndexOrThrow("was_price")
            val nowPriceIndex = cursor.getColumnIndexOrThrow("now_price")

            while (cursor.moveToNext()) {
                val offer = Offer(
                    barcode = cursor.getString(barcodeIndex),
                    description = cursor.getString(descriptionIndex),
                    wasPrice = cursor.getString(wasPriceIndex),
                    nowPrice = cursor.getString(nowPriceIndex)
                )
                offers[offer.barcode] = offer
            }
        }

        return offers
    }

    fun getPublishedVersion(): Int {
        return readableDatabase.rawQuery(
            "SELECT meta_value FROM offer_metadata WHERE meta_key = ?",
            arrayOf("published_version")
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).toIntOrNull() ?: 0 else 0
        }
    }

    fun getLastSyncTime(): String {
        return readableDatabase.rawQuery(
            "SELECT meta_value FROM offer_metadata WHERE meta_key = ?",
            arrayOf("last_sync_at")
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else ""
        }
    }

    private fun putMetadata(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("meta_key", key)
            put("meta_value", value)
        }
        // CONFLICT_REPLACE swaps out any existing row with the same meta_key, so each key keeps
        // only its latest value.
        db.insertWithOnConflict(
            "offer_metadata",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }
}
