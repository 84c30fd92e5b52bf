/*
 * Shows the items in one bin, whose code arrives in the "BIN_CODE" extra, and lets the user open
 * an item, rename the bin or delete it. onCreate reads the code once, wires the back button and a
 * popup menu, then loads the bin's items in lifecycleScope. Renaming writes through the DAO, puts
 * the new code into this activity's own intent and calls recreate, so onCreate runs again for the
 * new bin. Deleting removes the bin through the DAO, then returns to BatchReviewActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and closes this screen.
 */
package com.example.dmg

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.dmg.data.AppDatabase
import kotlinx.coroutines.launch

class BinDetailActivity : AppCompatActivity() {
    private lateinit var btnBack: ImageButton
    private lateinit var btnMenu: ImageButton
    private lateinit var txtToolbarTitle: TextView
    private lateinit var db: AppDatabase
    private lateinit var txtBin: TextView
    private lateinit var txtItemCount: TextView
    private lateinit var listItems: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bin_detail)

        btnBack = findViewById(R.id.btnBack)
        btnMenu = findViewById(R.id.btnMenu)
        txtToolbarTitle = findViewById(R.id.txtToolbarTitle)

        db = AppDatabase.getDatabase(this)
        txtBin = findViewById(R.id.txtBin)
        txtItemCount = findViewById(R.id.txtItemCount)
        listItems = findViewById(R.id.listItems)

        // If the extra is missing, the code falls back to an empty string, which is then used for
        // the title, the query and both menu actions.
        val binCode = intent.getStringExtra("BIN_CODE") ?: ""
        txtToolbarTitle.text = binCode

        btnBack.setOnClickListener {
            finish()
        }

        btnMenu.setOnClickListener {
            // A new popup is built on each tap, anchored to the menu button.
            val popup = PopupMenu(this, btnMenu)
            popup.menuInflater.inflate(R.menu.bin_detail_menu, popup.menu)

            // Returning true marks the menu item as handled, and any other id returns false.
            popup.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {

                    R.id.actionRenameBin -> {
                        showRenameDialog(binCode)
                        true
                    }

                    R.id.actionDeleteBin -> {
                        showDeleteBinDialog(binCode)
                        true
                    }

                    else -> false
                }
            }

            popup.show()
        }

        txtBin.text = binCode

        lifecycleScope.launch {
            val items = db.itemDao().getItemsByBin(binCode)
            txtItemCount.text = "${items.size} Items"

            // The quantity is shown only when it is above 1. For example, quantity 3 gives the
            // barcode followed by "Qty 3", while quantity 1 shows just the barcode.
            val listText = items.map { item ->
                if (item.quantity > 1) {
                    "${item.barcode}      Qty ${item.quantity}"
                } else {
                    item.barcode
                }
            }

            val adapter = ArrayAdapter(this@BinDetailActivity, android.R.layout.simple_list_item_1, listText)
            listItems.adapter = adapter

            // items and listText have the same order, so a row's position picks the matching item.
            listItems.setOnItemClickListener { _, _, position, _ ->

                val item = items[position]

                val intent = Intent(this@BinDetailActivity, ItemDetailActivity::class.java)

                // The id, barcode and bin code are all passed on so ItemDetailActivity can find
                // and label the item.
                intent.putExtra("ITEM_ID", item.id)
                intent.putExtra("BARCODE", item.barcode)
                intent.putExtra("BIN_CODE", item.bin)

                startActivity(intent)
            }
        }
    }

    private fun showRenameDialog(currentBin: String) {

        // The root is null because the AlertDialog supplies the parent when setView attaches the
        // view.
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_rename_bin, null)

        val edtNewBin = dialogView.findViewById<EditText>(R.id.edtNewBin)

        edtNewBin.setText(currentBin)
        // Puts the cursor after the pre-filled current name.
        edtNewBin.setSelection(edtNewBin.text.length)

        // The Save button gets a null listener here so the dialog does not close by itself. The
        // real listener is attached after show() and decides when to dismiss.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()

        dialog.show()

        // getButton returns the button only after show(), so this must come after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener {

                // The input is trimmed and uppercased, so " a-12 " is saved as "A-12".
                val newBin = edtNewBin.text.toString().trim().uppercase()

                if (newBin.isEmpty()) {
                    // An empty name shows an error on the field and leaves the dialog open.
                    edtNewBin.error = "Enter a bin name"
                    return@setOnClickListener
                }

                lifecycleScope.launch {
                    // The rename finishes before the dialog closes and the screen reloads.
                    db.itemDao().renameBin(currentBin, newBin)
                    dialog.dismiss()
                    // reload the screen for the renamed bin
                    intent.putExtra("BIN_CODE", newBin)
                    // recreate reuses the intent just changed, so onCreate reloads the title,
                    // header and items under the new code.
                    recreate()
                }
            }
    }

    private fun showDeleteBinDialog(binCode: String) {

        // Cancel only closes the dialog. The delete runs only from the Delete button.
        AlertDialog.Builder(this)
            .setTitle("Delete Bin")
            .setMessage("Delete bin $binCode and all its items?\n\nThis action cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    // The delete finishes before the screen closes.
                    db.itemDao().deleteBin(binCode)
                    // CLEAR_TOP recreates the bins list under this screen, so it no longer shows
                    // the deleted bin.
                    val intent = Intent(this@BinDetailActivity, BatchReviewActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
