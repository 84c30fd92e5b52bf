/*
 * JSON body naming the bin to close; Gson uses property names as keys.
 */
package com.example.dmg.api

data class CloseBinRequest(
    val bin_id: Int
)
