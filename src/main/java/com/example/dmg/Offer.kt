/*
 * Holds one offer's barcode, description, and old and current prices as strings.
 */
package com.example.dmg

data class Offer(
    val barcode: String,
    val description: String,
    val wasPrice: String,
    val nowPrice: String
)
