package com.example.dmg.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One barcode counted in one bin of a stock take. An id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "items")
data class Item(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val barcode: String,
    val name: String,
    val quantity: Int,
    val store: String,
    val bin: String,
    val status: Int = 1,
    val note: String? = null
)
