/*
 * Holds three offline action names as compile-time string constants.
 */
package com.example.dmg

object OfflineActions {
    const val CREATE_BIN = "CREATE_BIN"
    const val SAVE_SCAN = "SAVE_SCAN"
    const val CLOSE_BIN = "CLOSE_BIN"
}
