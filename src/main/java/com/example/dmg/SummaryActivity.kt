/*
 * Shows the store, bin and barcode count from the launching intent and reports the user's choice
 * back to the caller. Confirm sets RESULT_OK and Cancel sets RESULT_CANCELED, and both close the
 * screen.
 */
package com.example.dmg

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SummaryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)

        val txtStore = findViewById<TextView>(R.id.txtStore)
        val txtBin = findViewById<TextView>(R.id.txtBin)
        val txtTotal = findViewById<TextView>(R.id.txtTotal)
        val btnConfirm = findViewById<Button>(R.id.btnConfirm)
        val btnCancel = findViewById<Button>(R.id.btnCancel)

        // Missing extras show as "N/A", and a missing count shows as 0.
        val store = intent.getStringExtra("storeNo") ?: "N/A"
        val bin = intent.getStringExtra("binNo") ?: "N/A"
        val total = intent.getIntExtra("barcodeCount", 0)

        txtStore.text = "Store: $store"
        txtBin.text = "Bin: $bin"
        txtTotal.text = "Total Barcodes: $total"

        btnConfirm.setOnClickListener {
            // Only Confirm returns RESULT_OK; leaving by Back gives the caller the activity's
            // default cancelled result.
            setResult(RESULT_OK)
            finish()
        }

        btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }
}
