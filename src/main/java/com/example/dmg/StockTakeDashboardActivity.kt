/*
 * Shows a stocktake summary screen. Store name and current bin come from SessionManager, and the
 * scan and bin counts are read from the item DAO in a coroutine once the views are bound. Continue
 * closes the screen and batch review opens another activity. Export writes every scanned row to a
 * CSV and, if the user confirms, uploads the batch, clears the table and returns to the scanner.
 * New store wipes both the table and the session before reopening setup. In both of these
 * resetting paths the table is cleared before the next activity starts.
 */
package com.example.dmg

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.dmg.data.AppDatabase
import com.example.dmg.utils.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StockTakeDashboardActivity : AppCompatActivity() {

    /**
     * Not private, and assigned at the start of onCreate, before any listener or coroutine can
     * read it.
     */
    lateinit var db: AppDatabase

    private lateinit var txtStore: TextView
    private lateinit var txtCurrentBin: TextView
    private lateinit var txtScans: TextView
    private lateinit var txtClosedBins: TextView

    private lateinit var btnContinue: Button
    private lateinit var btnBatchReview: Button
    private lateinit var btnExport: Button
    private lateinit var btnNewStore: Button

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_stock_take_dashboard)

        db = AppDatabase.getDatabase(this)

        txtStore = findViewById(R.id.txtStore)
        txtCurrentBin = findViewById(R.id.txtCurrentBin)
        txtScans = findViewById(R.id.txtScans)
        txtClosedBins = findViewById(R.id.txtClosedBins)

        val session = SessionManager(this)

        txtStore.text = "Store : ${session.getStocktakeStore()}"

        val currentBin = session.getCurrentBin()

        txtCurrentBin.text = "Current Bin : $currentBin"

        // The two counts arrive asynchronously, so these views keep their layout text until both
        // DAO calls return. The closed-bin figure is simply the number of entries getAllBins
        // returns.
        lifecycleScope.launch {

            val scans = db.itemDao().getScanCount()

            val bins = db.itemDao().getAllBins()

            txtScans.text = "Scans : $scans"

            txtClosedBins.text = "Closed Bins : ${bins.size}"
        }

        btnContinue = findViewById(R.id.btnContinue)

        btnBatchReview = findViewById(R.id.btnBatchReview)

        btnExport = findViewById(R.id.btnExport)

        btnNewStore = findViewById(R.id.btnNewStore)

        btnNewStore.setOnClickListener {

            // Choosing NO dismisses the dialog and changes nothing.
            AlertDialog.Builder(this)
                .setTitle("Start New Store")
                .setMessage(
                    "This will clear the current stocktake session.\n\n" +
                            "You will need to:\n" +
                            "• Select a new store\n" +
                            "• Load a new Master File\n\n" +
                            "Continue?"
                )
                .setPositiveButton("YES") { _, _ ->

                    lifecycleScope.launch {

                        // The table is cleared before the session, and both finish before setup
                        // opens. finish() then drops this dashboard so its old counts are not
                        // shown again on back.
                        db.itemDao().clearAll()

                        session.clearStocktakeSession()

                        Toast.makeText(
                            this@StockTakeDashboardActivity,
                            "Ready for a New Store",
                            Toast.LENGTH_SHORT
                        ).show()

                        val intent = Intent(
                            this@StockTakeDashboardActivity,
                            StockTakeSetupActivity::class.java
                        )

                        startActivity(intent)

                        finish()
                    }
                }
                .setNegativeButton("NO", null)
                .show()
        }

        btnContinue.setOnClickListener {

            // Nothing is saved or changed here. Finishing just returns to the activity below this
            // one on the back stack, if there is one.
            finish()
        }

        btnBatchReview.setOnClickListener {

            val intent = Intent(this, BatchReviewActivity::class.java)

            startActivity(intent)
        }

        btnExport.setOnClickListener {

            lifecycleScope.launch {

                val allScans = db.itemDao().getAll()

                // Leaves before the bin list is read, so no file is named or written when there is
                // nothing to export.
                if (allScans.isEmpty()) {

                    Toast.makeText(
                        this@StockTakeDashboardActivity,
                        "No scans to export",
                        Toast.LENGTH_SHORT
                    ).show()

                    return@launch
                }

                val bins = db.itemDao().getAllBins()

                // Only the first and last entries of getAllBins are used, so the label depends on
                // the order the DAO returns. For example, bins "A-01" … "C-12" become "A01" and
                // "C12", giving the label "A01-C12".
                val firstBin = bins.first().replace("-", "")

                val lastBin = bins.last().replace("-", "")

                val storeName = session.getStocktakeStore()

                val fileLabel = "${firstBin}-${lastBin}"

                // A store named "Main Street" with that label produces "Main_Street_A01-C12.csv".
                val formattedStore = storeName.replace(" ", "_")

                val fileName = "${formattedStore}_$fileLabel.csv"

                val uri = ExportManager.exportToCsv(
                    this@StockTakeDashboardActivity,
                    fileName,
                    allScans
                )

                // A null URI from ExportManager is the only failure signal checked here.
                if (uri != null) {

                    // Not cancelable, so the dialog can only be closed with YES or NO. NO leaves
                    // the exported data and session as they are.
                    AlertDialog.Builder(this@StockTakeDashboardActivity)
                        .setTitle("Export Completed")
                        .setMessage(
                            "Your batch has been exported successfully.\n\n" +
                                    "File:\n$fileName\n\n" +
                                    "Would you like to begin the next batch?"
                        )
                        .setCancelable(false)
                        .setPositiveButton("YES") { _, _ ->

                            // UPLOAD FIRST
                            lifecycleScope.launch {

                                Toast.makeText(
                                    this@StockTakeDashboardActivity,
                                    "Uploading batch...",
                                    Toast.LENGTH_SHORT
                                ).show()

                                // The upload runs on the IO dispatcher, and its Boolean result is
                                // read back on the main coroutine.
                                val uploadSuccess = withContext(Dispatchers.IO) {

                                    UploadManager.uploadCurrentBatch(
                                        this@StockTakeDashboardActivity
                                    )
                                }

                                // On failure the table and current bin are left intact, so the
                                // same batch can be exported and uploaded again from this screen.
                                if (!uploadSuccess) {

                                    Toast.makeText(
                                        this@StockTakeDashboardActivity,
                                        "Upload Failed",
                                        Toast.LENGTH_LONG
                                    ).show()

                                    return@launch
                                }

                                Toast.makeText(
                                    this@StockTakeDashboardActivity,
                                    "Upload Successful",
                                    Toast.LENGTH_LONG
                                ).show()

                                // CLEAR DATABASE
                                db.itemDao().clearAll()

                                // Only the current bin is overwritten here; the stocktake store
                                // stays set, so the next batch continues in the same store.
                                session.saveCurrentBin("")

                                // GO BACK TO THE SCANNER
                                val intent = Intent(
                                    this@StockTakeDashboardActivity,
                                    StockTakeScannerActivity::class.java
                                )

                                // CLEAR_TOP removes any activities above an existing scanner
                                // instance in the task. The dashboard itself is then finished, so
                                // the scanner starts the next batch with an empty table and a
                                // blank bin.
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP

                                startActivity(intent)

                                finish()
                            }
                        }
                        .setNegativeButton("NO", null)
                        .show()

                } else {

                    Toast.makeText(
                        this@StockTakeDashboardActivity,
                        "Export Failed",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
