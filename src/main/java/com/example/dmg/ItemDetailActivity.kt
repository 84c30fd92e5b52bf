/*
 * Shows one scanned item and lets the user change its quantity or delete it. The barcode, bin code
 * and item id arrive as intent extras; the barcode is shown at once, while the quantity is read
 * from the database in a coroutine. Edits and deletes go through the DAO by item id inside
 * lifecycleScope.
 */
package com.example.dmg

import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.dmg.data.AppDatabase
import kotlinx.coroutines.launch

class ItemDetailActivity : AppCompatActivity() {

    lateinit var db: AppDatabase

    private lateinit var txtBarcode: TextView
    private lateinit var txtQuantity: TextView
    private lateinit var btnEditQuantity: Button
    private lateinit var btnDelete: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_detail)

        // INITIALIZE DATABASE INSTANCE
        db = AppDatabase.getDatabase(this)

        txtBarcode = findViewById(R.id.txtBarcode)
        txtQuantity = findViewById(R.id.txtQuantity)
        btnEditQuantity = findViewById(R.id.btnEditQuantity)
        btnDelete = findViewById(R.id.btnDelete)

        // When the extra is missing the id is -1, and that value is passed unchanged to both the
        // update and the delete calls.
        val itemId = intent.getIntExtra("ITEM_ID", -1)
        val barcode = intent.getStringExtra("BARCODE") ?: ""
        val binCode = intent.getStringExtra("BIN_CODE") ?: ""

        // DELETE LISTENER
        btnDelete.setOnClickListener {
            confirmDelete(itemId, barcode)
        }

        // EDIT QUANTITY LISTENER
        btnEditQuantity.setOnClickListener {
            editQuantity(itemId)
        }

        // SET UI VALUES
        txtBarcode.text = barcode

        // ───── LOAD QUANTITY FROM DATABASE ─────────────────────────────────
        lifecycleScope.launch {
            // The quantity is looked up by bin and barcode, not by item id; if several rows in the
            // bin share the barcode the first is shown, and if none match the text keeps its
            // layout value.
            val items = db.itemDao().getItemsByBin(binCode)
            val item = items.firstOrNull { it.barcode == barcode }
            item?.let {
                txtQuantity.text = it.quantity.toString()
            }
        }
    }

    /**
     * Ask for a new quantity. Only a whole number above 0 is saved; anything else changes nothing.
     */
    private fun editQuantity(itemId: Int) {
        val editText = EditText(this)
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        // Prefilled with the quantity on screen, which is still the layout text if the database
        // load has not finished.
        editText.setText(txtQuantity.text)

        AlertDialog.Builder(this)
            .setTitle("Edit Quantity")
            .setView(editText)
            .setPositiveButton("Save") { _, _ ->
                val newQty = editText.text.toString().toIntOrNull()
                // toIntOrNull gives null for empty text or a value beyond Int range, so "", "0"
                // and "99999999999" save nothing, while "12" is written.
                if (newQty != null && newQty > 0) {
                    lifecycleScope.launch {
                        db.itemDao().updateQuantity(itemId, newQty)
                        // The text view changes only after the DAO update returns, in the same
                        // coroutine.
                        txtQuantity.text = newQty.toString()
                    }
                }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Show confirmation dialog before deleting a scanned item.
     * Deletes only the selected record and closes the screen.
     */
    private fun confirmDelete(itemId: Int, barcode: String) {
        AlertDialog.Builder(this)
            .setTitle("Delete Item")
            .setMessage("Delete this scanned item?\n\nBarcode: $barcode\n\nThis action cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    db.itemDao().deleteItem(itemId)
                    // Show toast and return to list
                    Toast.makeText(this@ItemDetailActivity, "Item deleted successfully", Toast.LENGTH_SHORT).show()
                    // Runs after the delete call returns, so the activity closes only once the row
                    // is gone.
                    finish()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
