/*
 * Lets the user choose a store from a fixed list and optionally a master CSV file, then opens
 * StockTakeScannerActivity. onCreate fills the spinner and wires both buttons. The load button
 * opens the system document picker, and onActivityResult keeps the returned URI, takes persistent
 * read access to it and saves it to SessionManager. The start button saves the store, forwards the
 * store and any picked URI as extras, and closes this screen. The masterUri field links the picker
 * callback to the start handler, so pressing start before picking a file sends no MASTER_URI
 * extra.
 */
package com.example.dmg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.dmg.utils.SessionManager

class StockTakeSetupActivity : AppCompatActivity() {

    private lateinit var spinnerStore: Spinner
    private lateinit var txtMasterFile: TextView
    private lateinit var btnLoadMaster: Button
    private lateinit var btnStart: Button

    private var masterUri: Uri? = null
    /**
     * onActivityResult matches this request code, so results from any other request are ignored.
     */
    private val PICK_MASTER_FILE = 3001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock_take_setup)

        spinnerStore = findViewById(R.id.spinnerStore)
        txtMasterFile = findViewById(R.id.txtMasterFile)
        btnLoadMaster = findViewById(R.id.btnLoadMaster)
        btnStart = findViewById(R.id.btnStart)

        val stores = listOf(
            "Babyshop Sarit", "Babyshop Hub", "Babyshop Village",
            "Max Sarit", "Max Hub", "Max Village",
            "ANTA Sarit", "ANTA Hub", "ANTA Village"
        )
        spinnerStore.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            stores
        )

        btnLoadMaster.setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The wildcard type is needed for EXTRA_MIME_TYPES to apply; the extra then limits the
            // picker to CSV and Excel types.
            intent.type = "*/*"
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf(
                    "text/csv",
                    "text/comma-separated-values",
                    "application/vnd.ms-excel"
                )
            )
            startActivityForResult(intent, PICK_MASTER_FILE)
        }

        btnStart.setOnClickListener {
            // The adapter always holds nine stores, so an untouched spinner gives the first store,
            // "Babyshop Sarit".
            val selectedStore = spinnerStore.selectedItem.toString()

            // ✅ Save store name to SessionManager
            SessionManager(this).saveStocktakeStore(selectedStore)

            // ✅ Pass store and Master File URI to scanner activity
            val intent = Intent(this, StockTakeScannerActivity::class.java)
            intent.putExtra("STORE", selectedStore)
            // The extra is added only when a file was picked.
            masterUri?.let { intent.putExtra("MASTER_URI", it.toString()) }
            startActivity(intent)
            // Finishing takes setup off the back stack, so Back from the scanner does not return
            // here.
            finish()
        }
    }

    @Deprecated("This method has been deprecated in favor of using the Activity Result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker leaves any earlier masterUri and label as they were.
        if (requestCode == PICK_MASTER_FILE && resultCode == RESULT_OK && data != null) {
            val uri = data.data
            // The field is set before the null check, so a successful result with no URI clears an
            // earlier choice.
            masterUri = uri
            if (uri != null) {
                // Persist URI permission for later use
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )

                // Save to SessionManager for scanner use
                SessionManager(this).saveMasterUri(uri.toString())

                // The label changes only when a URI was actually received.
                txtMasterFile.text = "✔ Master File Selected"
            }
        }
    }
}
