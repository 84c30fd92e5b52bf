/*
 * Holds the bin id and bin code for one queued close-bin entry.
 */
package com.example.dmg

data class QueuedCloseBin(
    val binId: Int,
    val binCode: String
)
