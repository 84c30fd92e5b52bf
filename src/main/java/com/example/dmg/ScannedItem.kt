package com.example.dmg

/**
 * One barcode counted in one bin on the stock-take screens; quantity grows with each repeat scan.
 */
data class ScannedItem(
    val store: String,
    val barcode: String,
    val bin: String,
    var quantity: Int
)
