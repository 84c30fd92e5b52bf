package com.example.dmg.ui.license

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dmg.R
import com.example.dmg.data.models.LicenseItem
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

/**
 * Lists every document in the Firestore "licenses" collection, with summary counts. It reloads on
 * each resume, so the list refreshes when the user comes back from the detail screen.
 */
class LicenseListActivity : AppCompatActivity() {

    private lateinit var firestore: FirebaseFirestore

    private lateinit var toolbar: Toolbar
    private lateinit var rvLicenses: RecyclerView
    private lateinit var tvEmptyState: TextView
    private lateinit var emptyStateContainer: LinearLayout

    // Summary Cards
    private lateinit var tvTotalLicenses: TextView
    private lateinit var tvActiveLicenses: TextView
    private lateinit var tvExpiredLicenses: TextView

    private lateinit var adapter: LicenseListAdapter

    /**
     * onCreate only wires the views and shows the loading text. The fetch itself happens in
     * onResume, which the system calls after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_list)

        firestore = FirebaseFirestore.getInstance()

        initViews()
        setupToolbar()
        setupRecyclerView()
        showLoadingState()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        rvLicenses = findViewById(R.id.rvLicenses)
        tvEmptyState = findViewById(R.id.tvEmptyState)
        emptyStateContainer = findViewById(R.id.emptyStateContainer)

        // Summary cards
        tvTotalLicenses = findViewById(R.id.tvTotalLicenses)
        tvActiveLicenses = findViewById(R.id.tvActiveLicenses)
        tvExpiredLicenses = findViewById(R.id.tvExpiredLicenses)
    }

    private fun setupToolbar() {
        // The toolbar's navigation icon just closes this screen.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        // The adapter hands back the clicked license's key, which is its Firestore document id. It
        // reaches the detail screen under the extra "license_key".
        adapter = LicenseListAdapter { licenseKey ->
            // Open license details when license card is clicked
            val intent = Intent(this, LicenseDetailActivity::class.java)
            intent.putExtra("license_key", licenseKey)
            startActivity(intent)
        }

        rvLicenses.layoutManager = LinearLayoutManager(this)
        rvLicenses.adapter = adapter
        rvLicenses.setHasFixedSize(false)
    }

    override fun onResume() {
        super.onResume()
        // The guard keeps loadLicenses from using an unset adapter. Each resume resets the cards
        // to 0, shows the loading text and refetches the whole collection.
        if (::adapter.isInitialized) {
            showLoadingState()
            loadLicenses()
        }
    }

    /**
     * Fields are normalised while mapping. A missing status becomes "UNKNOWN", and status is
     * upper-cased so " active" matches "ACTIVE". A missing expiryTime is 0, which never counts as
     * expired, and a missing maxDevices is 1. Sorting goes by effective-status priority, then
     * later expiry first, then company name ignoring case. For example, two ACTIVE licenses
     * expiring at 2000 and 1000 are listed 2000 first.
     */
    private fun loadLicenses() {
        firestore.collection("licenses")
            .get()
            .addOnSuccessListener { snapshot: QuerySnapshot ->
                val items = snapshot.map { document: QueryDocumentSnapshot ->
                    LicenseItem(
                        licenseKey = document.id,
                        status = document.getString("status")?.trim()?.uppercase() ?: "UNKNOWN",
                        companyName = document.getString("companyName")?.trim().orEmpty(),
                        plan = document.getString("plan")?.trim().orEmpty(),
                        expiryTime = document.getLong("expiryTime") ?: 0L,
                        deviceId = document.getString("deviceId")?.trim().orEmpty(),
                        maxDevices = document.getLong("maxDevices")?.toInt() ?: 1
                    )
                }.sortedWith(
                    compareBy<LicenseItem> { getStatusPriority(it) }
                        .thenByDescending { it.expiryTime }
                        .thenBy { it.companyName.lowercase() }
                )

                // The cards are filled before the empty check, so an empty collection shows 0 for
                // all three counts.
                updateSummaryCards(items)

                if (items.isEmpty()) {
                    adapter.submitList(emptyList())
                    showEmptyState("No licenses found")
                } else {
                    showLicenseList()
                    adapter.submitList(items.toList())
                }
            }
            .addOnFailureListener { exception: Exception ->
                tvTotalLicenses.text = "0"
                tvActiveLicenses.text = "0"
                tvExpiredLicenses.text = "0"
                // Clearing the adapter means no rows from an earlier successful load stay behind
                // the error message.
                adapter.submitList(emptyList())
                showEmptyState("Failed to load licenses")
                Toast.makeText(this, "Failed to load: ${exception.message}", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Expiry overrides the stored status. With expiryTime 1000 and now 5000, the result is
     * "EXPIRED" even if the stored status is "ACTIVE". An expiryTime of 0 or below never expires.
     * A blank status such as "   " trims to empty and becomes "UNKNOWN".
     */
    private fun getEffectiveStatus(license: LicenseItem): String {
        val now = System.currentTimeMillis()
        val storedStatus = license.status.trim().uppercase()
        val isExpired = license.expiryTime > 0 && license.expiryTime <= now
        return when {
            isExpired -> "EXPIRED"
            storedStatus.isBlank() -> "UNKNOWN"
            else -> storedStatus
        }
    }

    /**
     * Lower numbers sort first. Any status not listed here, including "UNKNOWN", gets 5 and goes
     * last.
     */
    private fun getStatusPriority(license: LicenseItem): Int {
        return when (getEffectiveStatus(license)) {
            "ACTIVE" -> 0
            "SUSPENDED" -> 1
            "INACTIVE" -> 2
            "EXPIRED" -> 3
            "REVOKED" -> 4
            else -> 5
        }
    }

    /**
     * Only ACTIVE and EXPIRED get their own counts. The total can therefore exceed their sum when
     * suspended, inactive, revoked or unknown licenses exist.
     */
    private fun updateSummaryCards(licenses: List<LicenseItem>) {
        val total = licenses.size
        val active = licenses.count { getEffectiveStatus(it) == "ACTIVE" }
        val expired = licenses.count { getEffectiveStatus(it) == "EXPIRED" }

        tvTotalLicenses.text = total.toString()
        tvActiveLicenses.text = active.toString()
        tvExpiredLicenses.text = expired.toString()
    }

    /**
     * Loading reuses the empty-state container with its own text and zeroes the cards until the
     * fetch answers.
     */
    private fun showLoadingState() {
        rvLicenses.visibility = View.GONE
        emptyStateContainer.visibility = View.VISIBLE
        tvEmptyState.visibility = View.VISIBLE
        tvEmptyState.text = "Loading licenses..."

        tvTotalLicenses.text = "0"
        tvActiveLicenses.text = "0"
        tvExpiredLicenses.text = "0"
    }

    private fun showEmptyState(message: String) {
        rvLicenses.visibility = View.GONE
        emptyStateContainer.visibility = View.VISIBLE
        tvEmptyState.visibility = View.VISIBLE
        tvEmptyState.text = message
    }

    /**
     * This is the inverse of showEmptyState: it hides the message container and shows the list.
     */
    private fun showLicenseList() {
        emptyStateContainer.visibility = View.GONE
        tvEmptyState.visibility = View.GONE
        rvLicenses.visibility = View.VISIBLE
    }
}
