/*
 * Lets an admin create, look up, unbind and expire license records kept as documents in a
 * Firestore "licenses" collection, each stored under its license code as the document ID. onCreate
 * binds the form views and attaches an action to each button. Each Firestore action reads the code
 * from the same text field, stops early if it is blank, makes one asynchronous call, and reports
 * the result in both the status text view and a toast. The expiry field holds yyyy-MM-dd text,
 * typed by hand or filled by the date picker, and is only turned into epoch milliseconds when a
 * license is saved.
 */
package com.example.dmg.ui.admin

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.dmg.R
import com.example.dmg.ui.license.LicenseListActivity
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

class AdminLicenseActivity : AppCompatActivity() {

    private val firestore = FirebaseFirestore.getInstance()
    /**
     * All four Firestore actions use this collection, and the license code is the document ID, so
     * the same code always points to the same record.
     */
    private val LICENSE_COLLECTION = "licenses"

    /**
     * These lateinit views are assigned in onCreate after setContentView; reading any of them
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var edtLicenseCode: EditText
    private lateinit var edtExpiryDate: EditText
    private lateinit var edtCustomer: EditText
    private lateinit var edtPlan: EditText
    private lateinit var edtMaxDevices: EditText

    private lateinit var btnCreateLicense: Button
    private lateinit var btnViewLicense: Button
    private lateinit var btnResetDevice: Button
    private lateinit var btnDisableLicense: Button
    private lateinit var btnGenerateKey: Button
    private lateinit var btnViewAll: Button
    private lateinit var btnPickDate: Button

    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_license)

        edtLicenseCode = findViewById(R.id.edtLicenseCode)
        edtExpiryDate = findViewById(R.id.edtExpiryDate)
        edtCustomer = findViewById(R.id.edtCustomer)
        edtPlan = findViewById(R.id.edtPlan)
        edtMaxDevices = findViewById(R.id.edtMaxDevices)

        btnCreateLicense = findViewById(R.id.btnCreateLicense)
        btnViewLicense = findViewById(R.id.btnViewLicense)
        btnResetDevice = findViewById(R.id.btnResetDevice)
        btnDisableLicense = findViewById(R.id.btnDisableLicense)
        btnGenerateKey = findViewById(R.id.btnGenerateKey)
        btnViewAll = findViewById(R.id.btnViewAll)
        btnPickDate = findViewById(R.id.btnPickDate)

        tvStatus = findViewById(R.id.tvStatus)

        btnPickDate.setOnClickListener {
            showDatePicker()
        }

        btnGenerateKey.setOnClickListener {
            generateLicenseKey()
        }

        btnCreateLicense.setOnClickListener {
            createOrUpdateLicense()
        }

        btnViewLicense.setOnClickListener {
            viewLicense()
        }

        btnViewAll.setOnClickListener {
            // Opens the list screen without extras, so it does not depend on the code currently
            // typed here.
            val intent = Intent(this, LicenseListActivity::class.java)
            startActivity(intent)
        }

        btnResetDevice.setOnClickListener {
            resetDeviceBinding()
        }

        btnDisableLicense.setOnClickListener {
            disableLicense()
        }
    }

    private fun generateLicenseKey() {
        // The first 8 characters of a UUID string are its first hex group and contain no dash, so
        // the key is always "SEW-" plus 8 uppercase hex digits, e.g. "3f9a1c2e-…" becomes
        // "SEW-3F9A1C2E". Firestore is not checked for an existing document with that ID.
        val uuid = UUID.randomUUID().toString()
        val shortKey = uuid.substring(0, 8).uppercase()
        val generatedKey = "SEW-$shortKey"
        edtLicenseCode.setText(generatedKey)
        showMessage("Generated: $generatedKey")
    }

    private fun createOrUpdateLicense() {
        val licenseCode = edtLicenseCode.text.toString().trim()
        val expiryDateStr = edtExpiryDate.text.toString().trim()
        val customerName = edtCustomer.text.toString().trim()
        // An empty plan becomes "basic". The device count is not trimmed, so " 5" or "abc" fails
        // toIntOrNull and becomes 3; zero and negative numbers are kept as entered.
        val plan = edtPlan.text.toString().trim().ifEmpty { "basic" }
        val maxDevices = edtMaxDevices.text.toString().toIntOrNull() ?: 3

        // Checks run in the order code, expiry, customer; only the first missing field is
        // reported, and nothing is written.
        if (licenseCode.isEmpty()) {
            showMessage("Enter license code")
            return
        }

        if (expiryDateStr.isEmpty()) {
            showMessage("Enter expiry date")
            return
        }

        if (customerName.isEmpty()) {
            showMessage("Enter customer name")
            return
        }

        // Falls back to one year from now when the date can't be parsed
        val expiryTimestamp = try {
            // Parses as local midnight in the default time zone. SimpleDateFormat is lenient by
            // default, so a month of 13 rolls over into the next year instead of failing. Both the
            // null and exception paths add 365 days, i.e. 31,536,000,000 ms, to the current time.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.parse(expiryDateStr)?.time ?: (System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000)
        } catch (e: Exception) {
            System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000
        }

        // An empty deviceId marks the license as not yet bound to a device. createdAt, updatedAt
        // and lastValidatedAt each read the clock separately, so they can differ by a millisecond.
        val licenseData = hashMapOf(
            "licenseKey" to licenseCode,
            "companyName" to customerName,
            "plan" to plan,
            "maxDevices" to maxDevices,
            "status" to "ACTIVE",
            "expiryTime" to expiryTimestamp,
            "createdAt" to System.currentTimeMillis(),
            "updatedAt" to System.currentTimeMillis(),
            "deviceId" to "",
            "lastValidatedAt" to System.currentTimeMillis()
        )

        // set without merge replaces the whole document, so saving an existing code also clears
        // its deviceId, resets status to ACTIVE and sets createdAt to now.
        firestore.collection(LICENSE_COLLECTION)
            .document(licenseCode)
            .set(licenseData)
            .addOnSuccessListener {
                // Shows the expiry text as typed, not the stored timestamp, so the two differ when
                // the one-year fallback was used.
                tvStatus.text = """
                    ✅ License saved successfully
                    
                    License: $licenseCode
                    Customer: $customerName
                    Plan: $plan
                    Max Devices: $maxDevices
                    Expiry: $expiryDateStr
                    Status: ACTIVE
                    Device ID: Not assigned
                """.trimIndent()

                showMessage("License saved successfully")
            }
            .addOnFailureListener { e ->
                tvStatus.text = "❌ Failed: ${e.message}"
                showMessage("Failed to save license")
            }
    }

    /**
     * The picker opens on the date already in the field if it parses, and otherwise on today; a
     * parse failure is ignored.
     */
    private fun showDatePicker() {
        val today = Calendar.getInstance()

        val enteredDate = edtExpiryDate.text.toString().trim()
        if (enteredDate.isNotEmpty()) {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdf.parse(enteredDate)?.let { today.time = it }
            } catch (e: Exception) {
            }
        }

        val year = today.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so it is passed
        // through unchanged.
        val month = today.get(Calendar.MONTH)
        val day = today.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            this,
            { _, selectedYear, selectedMonth, selectedDay ->
                val selectedCalendar = Calendar.getInstance()
                // The fields not set keep the current time of day, which is harmless because only
                // the date part is formatted.
                selectedCalendar.set(selectedYear, selectedMonth, selectedDay)

                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                edtExpiryDate.setText(sdf.format(selectedCalendar.time))
            },
            year,
            month,
            day
        )

        // This limits only the dialog; a past date typed straight into the field is still accepted
        // by createOrUpdateLicense.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    private fun viewLicense() {
        val licenseCode = edtLicenseCode.text.toString().trim()

        if (licenseCode.isEmpty()) {
            showMessage("Enter license code")
            return
        }

        firestore.collection(LICENSE_COLLECTION)
            .document(licenseCode)
            .get()
            .addOnSuccessListener { document ->
                if (!document.exists()) {
                    tvStatus.text = "❌ License not found"
                    showMessage("License not found")
                    return@addOnSuccessListener
                }

                // Missing fields fall back to defaults, so a partly written document still
                // displays instead of failing.
                val status = document.getString("status") ?: "UNKNOWN"
                val deviceId = document.getString("deviceId") ?: ""
                val expiryTime = document.getLong("expiryTime") ?: 0L
                val customerName = document.getString("companyName") ?: ""
                val plan = document.getString("plan") ?: ""
                // Firestore stores whole numbers as 64-bit integers, so the Int saved for
                // maxDevices is read back with getLong and narrowed.
                val maxDevices = document.getLong("maxDevices")?.toInt() ?: 0
                val createdAt = document.getLong("createdAt") ?: 0L

                // A zero timestamp, which is also the default for a missing field, is shown as
                // "N/A" rather than the 1970 epoch.
                val expiryText = if (expiryTime > 0) {
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiryTime))
                } else {
                    "N/A"
                }

                val createdText = if (createdAt > 0) {
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(createdAt))
                } else {
                    "N/A"
                }

                tvStatus.text = """
                    ✅ License Found
                    
                    License: $licenseCode
                    Customer: $customerName
                    Plan: $plan
                    Max Devices: $maxDevices
                    Status: $status
                    Created: $createdText
                    Expiry: $expiryText
                    Device ID: ${if (deviceId.isEmpty()) "Not assigned" else deviceId}
                """.trimIndent()
            }
            .addOnFailureListener { e ->
                tvStatus.text = "❌ Failed: ${e.message}"
                showMessage("Failed to view license")
            }
    }

    private fun resetDeviceBinding() {
        val licenseCode = edtLicenseCode.text.toString().trim()

        if (licenseCode.isEmpty()) {
            showMessage("Enter license code")
            return
        }

        // update fails on a document that does not exist, so an unknown code ends in the failure
        // listener rather than creating a record. The other fields are kept.
        firestore.collection(LICENSE_COLLECTION)
            .document(licenseCode)
            .update(
                "deviceId", "",
                "lastValidatedAt", System.currentTimeMillis()
            )
            .addOnSuccessListener {
                tvStatus.text = """
                    ✅ Device binding reset
                    
                    License: $licenseCode
                    Device ID: Not assigned
                """.trimIndent()

                showMessage("Device reset successfully")
            }
            .addOnFailureListener { e ->
                tvStatus.text = "❌ Failed: ${e.message}"
                showMessage("Failed to reset device")
            }
    }

    private fun disableLicense() {
        val licenseCode = edtLicenseCode.text.toString().trim()

        if (licenseCode.isEmpty()) {
            showMessage("Enter license code")
            return
        }

        // Disabling reuses the "EXPIRED" status and leaves expiryTime unchanged; saving the same
        // code again through createOrUpdateLicense makes it ACTIVE again.
        firestore.collection(LICENSE_COLLECTION)
            .document(licenseCode)
            .update(
                "status", "EXPIRED",
                "updatedAt", System.currentTimeMillis()
            )
            .addOnSuccessListener {
                tvStatus.text = """
                    ✅ License disabled
                    
                    License: $licenseCode
                    Status: EXPIRED
                """.trimIndent()

                showMessage("License disabled")
            }
            .addOnFailureListener { e ->
                tvStatus.text = "❌ Failed: ${e.message}"
                showMessage("Failed to disable license")
            }
    }

    /**
     * Called both directly from click handlers and from Firestore listeners, which run on the main
     * thread by default, so the toast is shown from the UI thread.
     */
    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
