/*
 * Lets the user pick an offers CSV through the system chooser, parses it into an in-memory list
 * and looks up offers by exact barcode. The load button starts the chooser, and onActivityResult
 * matches the request code before passing the URI to readOffersCSV, which fills offersList and
 * sets isOffersLoaded. The search button checks that flag and the input before searchOffer filters
 * the list and shows the matches in the ListView. Nothing is persisted or saved in the instance
 * state, so a recreated activity starts with no offers loaded.
 */
package com.example.dmg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader

class OffersActivity : AppCompatActivity() {

    /**
     * Holds one parsed CSV row, with every field kept as trimmed text.
     */
    data class OfferItem(
        val barcode: String,
        val description: String,
        val wasPrice: String,
        val nowPrice: String
    )

    private lateinit var btnLoadOffers: Button
    private lateinit var edtBarcode: EditText
    private lateinit var btnSearch: Button
    private lateinit var listViewOffers: ListView
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * This request code is what lets onActivityResult recognise the chooser's result.
     */
    private val PICK_OFFERS_FILE = 102

    private var offersList = mutableListOf<OfferItem>()
    /**
     * Search is blocked until this is true, and a file is only counted as loaded after it has been
     * read to the end without error.
     */
    private var isOffersLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offers)

        btnLoadOffers = findViewById(R.id.btnLoadOffers)
        edtBarcode = findViewById(R.id.edtBarcode)
        btnSearch = findViewById(R.id.btnSearch)
        listViewOffers = findViewById(R.id.listViewOffers)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        listViewOffers.adapter = adapter

        btnLoadOffers.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "text/*"
            startActivityForResult(
                Intent.createChooser(intent, "Select Offers CSV"),
                PICK_OFFERS_FILE
            )
        }

        btnSearch.setOnClickListener {
            val barcode = edtBarcode.text.toString().trim()

            // The loaded check runs first, so empty input with no file loaded still shows the
            // "load offers first" message.
            if (!isOffersLoaded) {
                Toast.makeText(this, "Please load offers first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (barcode.isEmpty()) {
                Toast.makeText(this, "Please enter or scan a barcode", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            searchOffer(barcode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PICK_OFFERS_FILE && resultCode == RESULT_OK) {
            // A missing intent or URI ends the handling silently.
            val uri = data?.data ?: return
            readOffersCSV(uri)
        }
    }

    private fun readOffersCSV(uri: Uri) {
        try {
            val reader = BufferedReader(
                InputStreamReader(contentResolver.openInputStream(uri))
            )

            // Cleared before parsing. If reading fails partway, the offers count as not loaded.
            offersList.clear()

            // Lines are split on every comma, so a row such as "123,Tea,2.00,1.50" gives four
            // fields; extra columns are ignored, and rows with fewer than four fields are dropped.
            reader.forEachLine { line ->
                val parts = line.split(",")

                // Skip header or invalid rows
                if (parts.size >= 4 && parts[0].lowercase() != "barcode") {
                    offersList.add(
                        OfferItem(
                            barcode = parts[0].trim(),
                            description = parts[1].trim(),
                            wasPrice = parts[2].trim(),
                            nowPrice = parts[3].trim()
                        )
                    )
                }
            }

            reader.close()
            isOffersLoaded = true

            Toast.makeText(this, "Loaded ${offersList.size} offers", Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            e.printStackTrace()
            isOffersLoaded = false
            Toast.makeText(this, "Error reading offers file", Toast.LENGTH_SHORT).show()
        }
    }

    private fun searchOffer(barcode: String) {
        // The search is a linear, case-sensitive exact match, and duplicate rows for one barcode
        // each produce their own line.
        val foundOffers = offersList.filter { it.barcode == barcode }

        if (foundOffers.isEmpty()) {
            Toast.makeText(this, "No offers found for this barcode", Toast.LENGTH_SHORT).show()
            // The list is cleared on a miss so that results from an earlier search do not stay on
            // screen.
            adapter.clear()
        } else {
            val offersText = foundOffers.map {
                "${it.barcode} | ${it.description} | Was: ${it.wasPrice} | Now: ${it.nowPrice}"
            }

            adapter.clear()
            adapter.addAll(offersText)
        }

        // The input is cleared and refocused after every search, whether or not it matched.
        edtBarcode.text.clear()
        edtBarcode.requestFocus()
    }
}
