/*
 * Lets a user type or scan a product code and see whether it is on offer, using an in-memory map
 * of offers keyed by barcode. On creation it loads the offers saved in a local database on a
 * background thread, shows them, and then starts a network sync. The sync downloads the published
 * list as JSON, checks it, replaces the database contents and the map, and updates the status
 * labels. Input is checked by isValidSearch both after a short typing pause and on the keyboard
 * Done or Enter action, then shows either the offer details or a not-on-offer message. Background
 * threads hand results back through runOnUiThread, so offerMap is only read and written on the
 * main thread.
 */
package com.example.dmg

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class ViewOffersActivity : AppCompatActivity() {

    /**
     * Keys are trimmed barcodes. The map is only ever replaced as a whole (clear then putAll),
     * from the saved cache or from a validated download, never updated row by row.
     */
    private val offerMap = mutableMapOf<String, Offer>()

    private lateinit var card: CardView
    private lateinit var tvOfferDetails: TextView
    private lateinit var edtScanBarcode: EditText
    private lateinit var btnSyncOffers: Button
    private lateinit var rvProducts: RecyclerView

    private lateinit var tvSyncStatus: TextView
    private lateinit var tvOfferVersion: TextView
    private lateinit var tvLastSync: TextView
    private lateinit var tvLocalOfferCount: TextView
    @Volatile
    private var isSyncingOffers: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_offers)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "View Offers"
        toolbar.setTitleTextColor(Color.WHITE)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The button keeps its layout id but is relabelled and wired to a manual sync that shows a
        // success toast.
        btnSyncOffers = findViewById(R.id.btnUploadCSV)
        btnSyncOffers.text = "SYNC PUBLISHED OFFERS"
        btnSyncOffers.setOnClickListener {
            syncPublishedOffers(showSuccessMessage = true)
        }

        edtScanBarcode = findViewById(R.id.edtScanBarcode)

        rvProducts = findViewById(R.id.rvProducts)
        // Every result path keeps this list hidden and shows tvOfferDetails instead.
        rvProducts.visibility = View.GONE

        card = findViewById(R.id.cardContainer)
        tvOfferDetails = findViewById(R.id.tvOfferDetails)

        tvSyncStatus = findViewById(R.id.tvSyncStatus)
        tvOfferVersion = findViewById(R.id.tvOfferVersion)
        tvLastSync = findViewById(R.id.tvLastSync)
        tvLocalOfferCount = findViewById(R.id.tvLocalOfferCount)

        edtScanBarcode.isEnabled = true
        // Asks the soft keyboard for capitals. isValidSearch accepts either case, and map lookups
        // use the text exactly as entered.
        edtScanBarcode.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        edtScanBarcode.imeOptions = EditorInfo.IME_ACTION_DONE

        setupBarcodeInput()
        // The watchers are attached before the cache arrives. A lookup made before then finds an
        // empty map and shows the not-on-offer message.
        loadCachedOffersThenSync()
    }

    private fun setupBarcodeInput() {
        edtScanBarcode.addTextChangedListener(object : TextWatcher {
            // Each watcher holds one handler and at most one pending search, so only the latest
            // text is ever searched.
            private val handler = Handler(Looper.getMainLooper())
            private var searchRunnable: Runnable? = null

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Cancelling the previous search debounces fast input. If "1234" arrives as four
                // quick changes, only "1234" is searched, 500 ms after the last change.
                searchRunnable?.let { handler.removeCallbacks(it) }

                // Line breaks are removed so that trailing newline characters in the text do not
                // make the barcode fail the pattern check.
                val input = s?.toString()
                    ?.replace("\n", "")
                    ?.replace("\r", "")
                    ?.trim()
                    .orEmpty()

                // This return comes after the cancel above. Clearing the field, which every result
                // path does, cancels a pending search without scheduling a new one.
                if (input.isEmpty()) return

                // The text is captured when the search is scheduled, not when it runs.
                searchRunnable = Runnable {
                    if (!isValidSearch(input)) {
                        Toast.makeText(
                            this@ViewOffersActivity,
                            "Invalid QR Code or unsupported format.",
                            Toast.LENGTH_SHORT
                        ).show()
                        edtScanBarcode.text.clear()
                        edtScanBarcode.requestFocus()
                        return@Runnable
                    }

                    // lookupOffer checks the map again itself and falls back to showNoOffer, so
                    // this branch only chooses the path early.
                    if (offerMap.containsKey(input)) {
                        lookupOffer(input)
                    } else {
                        showNoOffer(input)
                    }
                }

                // Wait briefly for further input before searching.
                handler.postDelayed(searchRunnable!!, 500)
            }
        })

        // Handles the Done action or a hardware Enter key-down, and searches at once without the
        // delay. Each branch clears the field, which also cancels the delayed search for the same
        // text. Returning true consumes the event.
        edtScanBarcode.setOnEditorActionListener { _, actionId, event ->
            val enterPressed = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN

            if (actionId == EditorInfo.IME_ACTION_DONE || enterPressed) {
                // Only trimmed here, not stripped of line breaks as in the watcher.
                val input = edtScanBarcode.text.toString().trim()

                if (input.isNotEmpty()) {
                    if (!isValidSearch(input)) {
                        Toast.makeText(
                            this,
                            "Invalid QR Code or unsupported format.",
                            Toast.LENGTH_SHORT
                        ).show()
                        edtScanBarcode.text.clear()
                        edtScanBarcode.requestFocus()
                    } else if (offerMap.containsKey(input)) {
                        lookupOffer(input)
                    } else {
                        showNoOffer(input)
                    }
                }

                true
            } else {
                false
            }
        }
    }

    /**
     * Disables the sync button while the cache is read, so a manual sync cannot start before saved
     * offers are in place.
     */
    private fun loadCachedOffersThenSync() {
        btnSyncOffers.isEnabled = false
        btnSyncOffers.text = "LOADING SAVED OFFERS..."

        // Each database read has its own fallback, so one failing read does not lose the others.
        // The defaults are an empty map, version 0 (shown as "Not downloaded") and a blank time
        // (shown as "Never").
        thread(name = "load-cached-offers") {
            val db = OfferDatabaseHelper(applicationContext)
            val cachedOffers = try {
                db.loadOffers()
            } catch (_: Exception) {
                emptyMap<String, Offer>()
            }
            val cachedVersion = try {
                db.getPublishedVersion()
            } catch (_: Exception) {
                0
            }
            val cachedSyncTime = try {
                db.getLastSyncTime()
            } catch (_: Exception) {
                ""
            }
            db.close()

            runOnUiThread {
                offerMap.clear()
                offerMap.putAll(cachedOffers)

                updateOfferInformation(
                    offerVersion = cachedVersion,
                    lastSync = cachedSyncTime,
                    offerCount = cachedOffers.size
                )

                tvSyncStatus.text = if (cachedOffers.isNotEmpty()) {
                    "SAVED OFFERS READY • CHECKING CONNECTION..."
                } else {
                    "CHECKING CONNECTION..."
                }
                tvSyncStatus.setTextColor(Color.rgb(96, 125, 139))

                btnSyncOffers.isEnabled = true
                btnSyncOffers.text = "SYNC PUBLISHED OFFERS"

                if (cachedOffers.isNotEmpty()) {
                    Toast.makeText(
                        this,
                        "Offline Version $cachedVersion ready: ${cachedOffers.size} offers",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // The network sync starts only after the cached offers are in the map. A failed
                // sync can then report whether saved offers are still usable. Passing false
                // suppresses the success toast for this automatic sync.
                syncPublishedOffers(showSuccessMessage = false)
            }
        }
    }

    private fun syncPublishedOffers(showSuccessMessage: Boolean) {
        // This check and the flag set below both run on the main thread, so two clicks cannot both
        // pass it.
        if (isSyncingOffers) return

        isSyncingOffers = true
        btnSyncOffers.isEnabled = false
        btnSyncOffers.text = "SYNCING OFFERS..."

        tvSyncStatus.text = "SYNCING PUBLISHED OFFERS..."
        tvSyncStatus.setTextColor(Color.rgb(2, 136, 209))

        thread(name = "published-offers-sync") {
            var connection: HttpURLConnection? = null

            try {
                // GET request for JSON with fixed timeouts. Failures such as refused connections
                // or timeouts throw and end in the catch block.
                connection = (URL(PUBLISHED_OFFERS_URL)
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = CONNECTION_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                }

                val responseCode = connection.responseCode
                val responseText = if (responseCode in 200..299) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }
                        ?: "HTTP $responseCode"
                }

                // Any status outside 200–299 aborts the sync, with the status code in the message.
                if (responseCode !in 200..299) {
                    throw IllegalStateException("Server error: $responseCode")
                }

                val json = JSONObject(responseText)
                // A missing or false success flag aborts the sync. The server's message, or a
                // default text, becomes the toast text through the catch block.
                if (!json.optBoolean("success", false)) {
                    throw IllegalStateException(
                        json.optString("message", "Offers could not be loaded.")
                    )
                }

                // Missing fields read as -1, so they fail the check below. A version of 0 is
                // rejected as well.
                val version = json.optInt("version", -1)
                val announcedCount = json.optInt("product_count", -1)
                val offersJson = json.optJSONArray("offers")
                    ?: throw IllegalStateException("The server response has no offers list.")

                if (version <= 0 || announcedCount < 0) {
                    throw IllegalStateException("The server returned invalid version information.")
                }

                // The array length must equal product_count exactly, so a truncated list is
                // rejected rather than saved.
                if (offersJson.length() != announcedCount) {
                    throw IllegalStateException(
                        "Offer count mismatch. Expected $announcedCount but received ${offersJson.length()}."
                    )
                }

                val downloadedOffers = HashMap<String, Offer>(offersJson.length())

                for (index in 0 until offersJson.length()) {
                    val row = offersJson.getJSONObject(index)
                    val barcode = row.optString("barcode").trim()

                    // One row with a blank barcode rejects the whole download, not just that row.
                    if (barcode.isEmpty()) {
                        throw IllegalStateException("Offer row ${index + 1} has no barcode.")
                    }

                    // A repeated barcode overwrites the earlier row, which is why the unique count
                    // is checked next.
                    downloadedOffers[barcode] = Offer(
                        barcode = barcode,
                        description = row.optString("description"),
                        wasPrice = row.optString("was_price"),
                        nowPrice = row.optString("now_price")
                    )
                }

                // Example: three rows, two sharing a barcode, give a map of size 2. That does not
                // match the announced 3, so the sync fails.
                if (downloadedOffers.size != announcedCount) {
                    throw IllegalStateException(
                        "The downloaded offers contain duplicate or missing barcodes. " +
                            "Expected $announcedCount unique offers but received ${downloadedOffers.size}."
                    )
                }

                // Uses the same pattern that formatSyncTime parses, so the label can reformat this
                // value later.
                val syncedAt = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                ).format(Date())

                // The database is written before the in-memory map. If replaceOffers throws, the
                // catch path runs and the map keeps its old offers.
                val db = OfferDatabaseHelper(applicationContext)
                try {
                    db.replaceOffers(
                        offers = downloadedOffers,
                        version = version,
                        count = announcedCount,
                        publishedAt = json.optString("published_at"),
                        syncedAt = syncedAt
                    )
                } finally {
                    db.close()
                }

                // The map is replaced only after every check and the database write have
                // succeeded.
                runOnUiThread {
                    offerMap.clear()
                    offerMap.putAll(downloadedOffers)

                    updateOfferInformation(
                        offerVersion = version,
                        lastSync = syncedAt,
                        offerCount = offerMap.size
                    )

                    tvSyncStatus.text = "ONLINE • SYNC SUCCESSFUL"
                    tvSyncStatus.setTextColor(Color.rgb(46, 125, 50))
                    btnSyncOffers.text = "SYNC PUBLISHED OFFERS"

                    if (showSuccessMessage) {
                        Toast.makeText(
                            this,
                            "Published Version $version loaded: ${offerMap.size} offers and saved offline",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            } catch (e: Exception) {
                // Catches network, HTTP, JSON, validation and database errors alike. The map is
                // left untouched, so the status only reports whether saved offers remain.
                runOnUiThread {
                    btnSyncOffers.text = "SYNC PUBLISHED OFFERS"

                    tvSyncStatus.text = if (offerMap.isNotEmpty()) {
                        "OFFLINE • USING SAVED OFFERS"
                    } else {
                        "OFFLINE / SYNC FAILED • NO SAVED OFFERS"
                    }
                    tvSyncStatus.setTextColor(Color.rgb(198, 40, 40))
                    tvLocalOfferCount.text = "Offers saved on this device: ${offerMap.size}"

                    Toast.makeText(
                        this,
                        e.message ?: "Unable to download published offers.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                // The disconnect runs on the sync thread. The flag reset is posted after the
                // success or failure update, so it runs after that update on the main thread.
                connection?.disconnect()
                runOnUiThread {
                    isSyncingOffers = false
                    btnSyncOffers.isEnabled = true
                    btnSyncOffers.text = "SYNC PUBLISHED OFFERS"
                }
            }
        }
    }

    /**
     * A version of 0 or less means no published list has been saved.
     */
    private fun updateOfferInformation(
        offerVersion: Int,
        lastSync: String,
        offerCount: Int
    ) {
        tvOfferVersion.text = if (offerVersion > 0) {
            "Published version: $offerVersion"
        } else {
            "Published version: Not downloaded"
        }

        tvLastSync.text = if (lastSync.isNotBlank()) {
            "Last successful sync: ${formatSyncTime(lastSync)}"
        } else {
            "Last successful sync: Never"
        }

        tvLocalOfferCount.text = "Offers saved on this device: $offerCount"
    }

    /**
     * Parses the stored pattern and renders it as day, short month name, year and hours:minutes in
     * the device locale. Any text that cannot be parsed is returned unchanged.
     */
    private fun formatSyncTime(value: String): String {
        return try {
            val input = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            )
            val output = SimpleDateFormat(
                "dd MMM yyyy, HH:mm",
                Locale.getDefault()
            )
            input.parse(value)?.let { output.format(it) } ?: value
        } catch (_: Exception) {
            value
        }
    }

    /**
     * Shows the offer for a barcode with the current price highlighted, briefly flashes the card,
     * then clears the field for the next scan.
     */
    private fun lookupOffer(barcode: String) {
        val offer = offerMap[barcode]

        if (offer != null) {
            // trimIndent removes the shared leading indentation, so each label and value starts at
            // column zero.
            val displayText = """
                BARCODE
                ${offer.barcode}

                ${offer.description}

                WAS PRICE
                KSh ${offer.wasPrice}

                NOW PRICE
                KSh ${offer.nowPrice}
            """.trimIndent()

            val spannable = SpannableString(displayText)
            // The current price is the last value in the text, so searching from the end finds it
            // even when the old price contains the same digits. With a was price of "80" and a now
            // price of "80", the second "80" is styled. An empty now price would match at the text
            // length, which the check below skips.
            val nowIndex = displayText.lastIndexOf(offer.nowPrice)

            if (nowIndex >= 0 && offer.nowPrice.isNotEmpty()) {
                val endIndex = nowIndex + offer.nowPrice.length

                spannable.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(this, android.R.color.holo_green_dark)
                    ),
                    nowIndex,
                    endIndex,
                    0
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    nowIndex,
                    endIndex,
                    0
                )
                spannable.setSpan(
                    RelativeSizeSpan(1.5f),
                    nowIndex,
                    endIndex,
                    0
                )
            }

            tvOfferDetails.visibility = View.VISIBLE
            rvProducts.visibility = View.GONE
            tvOfferDetails.text = spannable

            // Temporary barcode-scanned animation.
            card.setCardBackgroundColor(
                ContextCompat.getColor(this, android.R.color.holo_green_light)
            )

            Handler(Looper.getMainLooper()).postDelayed({
                card.setCardBackgroundColor(
                    ContextCompat.getColor(this, android.R.color.holo_orange_light)
                )
            }, 300)

            Handler(Looper.getMainLooper()).postDelayed({
                card.setCardBackgroundColor(Color.WHITE)
            }, 600)

            // Clearing fires the watcher with empty text, which cancels any delayed search still
            // pending.
            edtScanBarcode.text.clear()
            edtScanBarcode.requestFocus()
        } else {
            showNoOffer(barcode)
        }
    }

    private fun isValidSearch(input: String): Boolean {
        val text = input.trim()

        val isLink = text.startsWith("http://", ignoreCase = true) ||
            text.startsWith("https://", ignoreCase = true) ||
            text.startsWith("www.", ignoreCase = true)

        val isQrPayload = text.startsWith("WIFI:", ignoreCase = true) ||
            text.startsWith("BEGIN:", ignoreCase = true) ||
            text.startsWith("MAILTO:", ignoreCase = true) ||
            text.startsWith("GEO:", ignoreCase = true)

        if (isLink || isQrPayload) return false

        val isNumericBarcode = "^\\d+$".toRegex().matches(text)
        val isAlphaNumericCode = "^[A-Za-z0-9-]+$".toRegex().matches(text)

        return isNumericBarcode || isAlphaNumericCode
    }

    /**
     * Shows the not-on-offer message with the entered code in black on a white card, then clears
     * the field for the next scan.
     */
    private fun showNoOffer(barcode: String) {
        tvOfferDetails.text = "THIS PRODUCT IS NOT ON OFFER\n\nBARCODE\n$barcode"
        tvOfferDetails.setTextColor(Color.BLACK)
        tvOfferDetails.visibility = View.VISIBLE
        rvProducts.visibility = View.GONE
        card.setCardBackgroundColor(Color.WHITE)

        edtScanBarcode.text.clear()
        edtScanBarcode.requestFocus()
    }

    companion object {
        /**
         * The base URL is read from a system property, with a built-in default. The endpoint path
         * is appended directly, so the base must end with a slash.
         */
        private val PUBLISHED_OFFERS_URL =
            System.getProperty("stockease.hq.url", "http://10.129.0.42/StockEase/") + "api/get_published_offers.php"
        /**
         * The connect timeout is 15 seconds and the read timeout is 60 seconds, applied to the
         * HttpURLConnection in syncPublishedOffers.
         */
        private const val CONNECTION_TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 60000
    }
}
