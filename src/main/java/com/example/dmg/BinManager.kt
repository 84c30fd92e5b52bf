/*
 * Works out bin codes. It builds a store's first code from a prefix table and gets the next code
 * by adding one to the number at the end.
 */
package com.example.dmg

object BinManager {

    private val storePrefixes = mapOf(
        "Max Sarit" to "MXSC",
        "Max Village" to "MXVM",
        "Max Hub" to "MXTH",
        "Bs Sarit" to "BSSC",
        "Bs Village" to "BSVM",
        "Anta Sarit" to "ASSC",
        "Warehouse" to "WH"
    )

    fun getDefaultBin(store: String): String {

        // An unknown store falls back to "BIN", which gives "BIN-001".
        val prefix = storePrefixes[store] ?: "BIN"

        return "$prefix-001"
    }

    fun getNextBin(currentBin: String): String {

        // The lazy first group leaves the whole run of final digits to the second group. A code
        // with no final digits is returned unchanged.
        val regex = Regex("^(.*?)(\\d+)$")

        val match = regex.find(currentBin.trim())
            ?: return currentBin

        val prefix = match.groupValues[1]
        val number = match.groupValues[2]

        // Zero-padding keeps the width: "A-009" becomes "A-010", while "A-99" grows to "A-100".
        val nextNumber = (number.toInt() + 1)
            .toString()
            .padStart(number.length, '0')

        return prefix + nextNumber
    }
}
