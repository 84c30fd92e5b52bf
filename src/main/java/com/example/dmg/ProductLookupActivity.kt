/*
 * Looks up one product by barcode or style number and shows its details. The Enter key, the
 * keyboard's editor action and the search button all call performSearch. It rejects blank input
 * and drops a repeat of the same value within 800 ms, then hands off to searchProductFromServer,
 * which runs an HTTP GET on a worker thread and posts every view change back with runOnUiThread.
 * The first element of the JSON array fills the detail views, and an empty array resets them with
 * clearProductDetails.
 */
package com.example.dmg

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray

class ProductLookupActivity : AppCompatActivity() {

    companion object {
        /**
         * Takes the base URL from a JVM system property when it is set, or from the fixed default
         * otherwise, and appends the endpoint path.
         */
        private val SERVER_URL =
            System.getProperty("stockease.hq.url", "http://10.129.0.42/StockEase/") + "api/search_product.php"
    }

    private lateinit var edtProductSearch: EditText
    private lateinit var btnProductSearch: Button

    private lateinit var tvBarcode: TextView
    private lateinit var tvStyle: TextView
    private lateinit var tvConcept: TextView
    private lateinit var tvDescription: TextView
    private lateinit var tvColor: TextView
    private lateinit var tvSize: TextView
    private lateinit var tvPrice: TextView

    /**
     * Holds the last value actually sent and when it was sent. These are set only for searches
     * that pass the checks, so ignored repeats do not extend the 800 ms window.
     */
    private var lastSearchedValue: String = ""
    private var lastSearchTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_lookup)

        initializeViews()
        setupToolbar()
        setupSearch()
        // Must run after initializeViews, because using a lateinit view before it is assigned
        // throws.
        clearProductDetails()
    }

    private fun initializeViews() {
        edtProductSearch = findViewById(R.id.edtProductSearch)
        btnProductSearch = findViewById(R.id.btnProductSearch)

        tvBarcode = findViewById(R.id.tvBarcode)
        tvStyle = findViewById(R.id.tvStyle)
        tvConcept = findViewById(R.id.tvConcept)
        tvDescription = findViewById(R.id.tvDescription)
        tvColor = findViewById(R.id.tvColor)
        tvSize = findViewById(R.id.tvSize)
        tvPrice = findViewById(R.id.tvPrice)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun setupSearch() {
        edtProductSearch.requestFocus()

        // Returns true for every editor action, so the keyboard's default handling for that action
        // does not also run.
        edtProductSearch.setOnEditorActionListener { _, _, _ ->
            performSearch()
            true
        }

        edtProductSearch.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN
            ) {
                performSearch()
                true
            } else {
                false
            }
        }

        btnProductSearch.setOnClickListener {
            performSearch()
        }
    }

    private fun performSearch() {
        val value = edtProductSearch.text.toString().trim()

        if (value.isEmpty()) {
            Toast.makeText(
                this,
                "Enter or scan a barcode or style number",
                Toast.LENGTH_SHORT
            ).show()

            edtProductSearch.requestFocus()
            return
        }

        // Example: the same barcode at 1000 ms and then at 1500 ms is dropped (500 < 800). Sent
        // again at 2000 ms it goes through (1000 >= 800), because lastSearchTime stayed at 1000.
        val now = System.currentTimeMillis()

        // Ignore the same value triggered again within 800 ms (e.g. enter key plus editor action)
        if (value == lastSearchedValue &&
            now - lastSearchTime < 800
        ) {
            return
        }

        lastSearchedValue = value
        lastSearchTime = now

        searchProductFromServer(value)
    }

    private fun searchProductFromServer(query: String) {
        // Android forbids network calls on the main thread, so each search starts its own thread.
        Thread {
            var connection: HttpURLConnection? = null

            try {
                // Encodes the query for the URL, e.g. "AB 12" becomes "AB+12".
                val encodedQuery =
                    URLEncoder.encode(query, "UTF-8")

                val url =
                    URL("$SERVER_URL?q=$encodedQuery")

                connection =
                    url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                // A connect or read that takes longer than 5 seconds throws, and the catch below
                // handles it.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val responseCode =
                    connection.responseCode

                // Any status other than 200 shows the code and stops; the finally block still
                // disconnects.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Server error: $responseCode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@Thread
                }

                val response =
                    connection.inputStream
                        .bufferedReader()
                        .use { reader ->
                            reader.readText()
                        }

                // The body must be a JSON array; anything else throws JSONException, which the
                // catch reports as a connection failure.
                val products =
                    JSONArray(response)

                runOnUiThread {
                    if (products.length() == 0) {
                        clearProductDetails()

                        Toast.makeText(
                            this,
                            "Product not found",
                            Toast.LENGTH_SHORT
                        ).show()

                        return@runOnUiThread
                    }

                    // When several products come back, only the first is shown.
                    val product =
                        products.getJSONObject(0)

                    // A missing key or a JSON null shows "—", the same placeholder
                    // clearProductDetails uses.
                    fun field(key: String) = if (product.isNull(key)) "—" else product.optString(key)

                    tvBarcode.text =
                        field("item_code")

                    tvStyle.text =
                        field("style")

                    tvConcept.text =
                        field("concept")

                    tvDescription.text =
                        field("description")

                    tvColor.text =
                        field("color")

                    tvSize.text =
                        field("size")

                    tvPrice.text =
                        field("price")

                    Toast.makeText(
                        this,
                        "Product found",
                        Toast.LENGTH_SHORT
                    ).show()

                    // Clearing and refocusing the box readies it for the next scan while the found
                    // details stay visible.
                    edtProductSearch.text.clear()
                    edtProductSearch.requestFocus()
                }

            } catch (e: Exception) {
                // Every failure in the request or in parsing lands here with the same message, not
                // only connection errors.
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Unable to connect to server",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } finally {
                // Runs on every path, including the early return on a bad status.
                connection?.disconnect()
            }

        }.start()
    }

    private fun clearProductDetails() {
        tvBarcode.text = "—"
        tvStyle.text = "—"
        tvConcept.text = "—"
        // Description is the one view that gets wording instead of the dash when nothing is shown.
        tvDescription.text = "No product selected"
        tvColor.text = "—"
        tvSize.text = "—"
        tvPrice.text = "—"
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up in the toolbar just finishes this activity, returning to the screen below it in the
        // back stack.
        finish()
        return true
    }
}
