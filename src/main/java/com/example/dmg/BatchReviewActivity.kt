/*
 * Shows a summary of the current stocktake: the store name saved in the session, an item total
 * from the item DAO's scan count, and a list of the bins that getAllBins returns. The data is read
 * once in onCreate inside lifecycleScope, then written to the views. Tapping a bin opens
 * BinDetailActivity with that bin's code under the "BIN_CODE" extra, which that screen reads back.
 */
package com.example.dmg

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.dmg.data.AppDatabase
import com.example.dmg.utils.SessionManager
import kotlinx.coroutines.launch

class BatchReviewActivity : AppCompatActivity() {

    private lateinit var db: AppDatabase
    private lateinit var txtStore: TextView
    private lateinit var txtItems: TextView
    private lateinit var txtBins: TextView
    private lateinit var listBins: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_review)

        db = AppDatabase.getDatabase(this)

        txtStore = findViewById(R.id.txtStore)
        txtItems = findViewById(R.id.txtItems)
        txtBins = findViewById(R.id.txtBins)
        listBins = findViewById(R.id.listBins)

        val session = SessionManager(this)
        txtStore.text = session.getStocktakeStore()

        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the views are set only after both reads have returned.
        lifecycleScope.launch {
            val totalItems = db.itemDao().getScanCount()
            val allBins = db.itemDao().getAllBins()
            txtItems.text = "Items $totalItems"
            txtBins.text = "Bins ${allBins.size}"

            // The list is built only here, so it shows fresh bins only when this activity is
            // created again.
            listBins.adapter = ArrayAdapter(this@BatchReviewActivity, android.R.layout.simple_list_item_1, allBins)

            listBins.setOnItemClickListener { _, _, position, _ ->
                val code = allBins[position]
                val intent = Intent(this@BatchReviewActivity, BinDetailActivity::class.java)
                intent.putExtra("BIN_CODE", code)
                startActivity(intent)
            }
        }
    }
}
