/*
 * Home screen with three rows. Each row starts the stock transfer, stocktake or offers activity
 * with a plain intent and no extras. The dashboard is not finished, so it stays under the new
 * screen and Back returns to it.
 */
package com.example.dmg

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class DashboardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // Stock transfer button
        findViewById<LinearLayout>(R.id.btnStockTransfer)
            .setOnClickListener {
                startActivity(Intent(this, StockTransferActivity::class.java))
            }

        // Stock take button
        findViewById<LinearLayout>(R.id.btnStocktake)
            .setOnClickListener {
                startActivity(Intent(this, StockTakeActivity::class.java))
            }

        // View offers button
        findViewById<LinearLayout>(R.id.btnViewOffers)
            .setOnClickListener {
                startActivity(Intent(this, ViewOffersActivity::class.java))
            }
    }
}
