/*
 * Holds one product's catalog fields, all as strings, including price.
 */
package com.example.dmg

data class Product(val concept: String, val itemCode: String, val style: String, val description: String, val color: String, val size: String, val price: String)
