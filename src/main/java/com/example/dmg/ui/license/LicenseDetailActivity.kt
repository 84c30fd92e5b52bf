/*
 * Shows one license record from the Firestore "licenses" collection, lists its active registered
 * devices, and lets the user copy the key, remove a single device or clear all devices. onCreate
 * normalises the key from the intent and then calls loadLicenseDetails, which fills the header
 * fields and passes the registeredDevices map to renderDevices, which builds one row per device in
 * code. Both write paths, removeDevice and resetAllDevices, disable the reset button, update the
 * same document and then call loadLicenseDetails again, so the screen always redraws from what the
 * server returns. currentLicenseKey is the document id for every read and write, and
 * currentMaxDevices carries the device limit from the load step to the device counter.
 */
package com.example.dmg.ui.license

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.dmg.R
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The screen is driven by a single string extra, "license_key", and does nothing with
 * savedInstanceState, so a recreated activity reloads everything from Firestore.
 */
class LicenseDetailActivity : AppCompatActivity() {

    /**
     * Resolved on first use, which is the first call to loadLicenseDetails; a blank key finishes
     * the activity before Firestore is touched.
     */
    private val firestore by lazy {
        FirebaseFirestore.getInstance()
    }

    private lateinit var tvLicenseKey: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvCompanyName: TextView
    private lateinit var tvPlan: TextView
    private lateinit var tvMaxDevices: TextView
    private lateinit var tvExpiryTime: TextView
    private lateinit var tvCreatedAt: TextView
    private lateinit var tvUpdatedAt: TextView
    private lateinit var tvLastValidated: TextView

    private lateinit var tvDeviceCount: TextView
    private lateinit var layoutNoDevices: LinearLayout
    private lateinit var deviceListContainer: LinearLayout

    private lateinit var btnCopyLicenseKey: Button
    private lateinit var btnResetAllDevices: Button
    private lateinit var btnBack: Button

    /**
     * Trimmed and uppercased in onCreate and not changed afterwards; it is the Firestore document
     * id and also the text that is copied.
     */
    private var currentLicenseKey: String = ""
    /**
     * Stays 0 until a load succeeds, and is replaced on every reload, so the counter shows the
     * limit from the latest read.
     */
    private var currentMaxDevices: Int = 0

    /**
     * mapKey is the entry's key inside registeredDevices and is what removal deletes; deviceId is
     * only for display and falls back to mapKey when the stored value is blank.
     */
    private data class DeviceDisplayItem(
        val mapKey: String,
        val deviceId: String,
        val customName: String,
        val manufacturer: String,
        val model: String,
        val androidVersion: String,
        val sdkVersion: Int,
        val activatedAt: Long,
        val lastValidatedAt: Long
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_detail)

        /**
         * Example: " ab12-cd " becomes "AB12-CD"; Locale.ROOT keeps the case mapping the same on
         * every device locale, and a missing extra becomes "".
         */
        currentLicenseKey = intent.getStringExtra("license_key")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?: ""

        /**
         * Views and listeners are set up before the blank-key check, and they must be bound before
         * loadLicenseDetails writes to them.
         */
        bindViews()
        setupClickListeners()

        /**
         * Stops here so no Firestore request is built with an empty document id.
         */
        if (currentLicenseKey.isBlank()) {
            Toast.makeText(
                this,
                "Invalid license key",
                Toast.LENGTH_SHORT
            ).show()

            finish()
            return
        }

        loadLicenseDetails()
    }

    private fun bindViews() {
        tvLicenseKey = findViewById(R.id.tvLicenseKey)
        tvStatus = findViewById(R.id.tvStatus)
        tvCompanyName = findViewById(R.id.tvCompanyName)
        tvPlan = findViewById(R.id.tvPlan)
        tvMaxDevices = findViewById(R.id.tvMaxDevices)
        tvExpiryTime = findViewById(R.id.tvExpiryTime)
        tvCreatedAt = findViewById(R.id.tvCreatedAt)
        tvUpdatedAt = findViewById(R.id.tvUpdatedAt)
        tvLastValidated = findViewById(R.id.tvLastValidated)

        tvDeviceCount = findViewById(R.id.tvDeviceCount)
        layoutNoDevices = findViewById(R.id.layoutNoDevices)
        deviceListContainer = findViewById(R.id.deviceListContainer)

        btnCopyLicenseKey = findViewById(R.id.btnCopyLicenseKey)
        btnResetAllDevices = findViewById(R.id.btnResetAllDevices)
        btnBack = findViewById(R.id.btnBack)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnCopyLicenseKey.setOnClickListener {
            copyLicenseKey()
        }

        btnResetAllDevices.setOnClickListener {
            confirmResetAllDevices()
        }
    }

    private fun copyLicenseKey() {
        if (currentLicenseKey.isBlank()) {
            Toast.makeText(
                this,
                "No license key to copy",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        val clipboard = getSystemService(
            Context.CLIPBOARD_SERVICE
        ) as ClipboardManager

        val clip = ClipData.newPlainText(
            "StockEase License Key",
            currentLicenseKey
        )

        clipboard.setPrimaryClip(clip)

        Toast.makeText(
            this,
            "License key copied",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Runs at start-up and again after each successful remove or reset. The reset button is
     * disabled while the read is in flight; on success renderDevices sets it from the device
     * count, and on failure it is re-enabled so the user can try again.
     */
    private fun loadLicenseDetails() {
        setDeviceActionsEnabled(false)

        firestore.collection("licenses")
            .document(currentLicenseKey)
            .get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) {
                    Toast.makeText(
                        this,
                        "License not found",
                        Toast.LENGTH_SHORT
                    ).show()

                    finish()
                    return@addOnSuccessListener
                }

                // Absent fields become placeholders: "UNKNOWN" for the status, "N/A" for text
                // fields, 0 for numbers and times.
                val status = snapshot.getString("status") ?: "UNKNOWN"
                val companyName = snapshot.getString("companyName") ?: "N/A"
                val plan = snapshot.getString("plan") ?: "N/A"
                val maxDevices = snapshot.getLong("maxDevices")?.toInt() ?: 0

                val expiryTime = snapshot.getLong("expiryTime") ?: 0L
                val createdAt = snapshot.getLong("createdAt") ?: 0L
                val updatedAt = snapshot.getLong("updatedAt") ?: 0L
                val lastValidatedAt = snapshot.getLong("lastValidatedAt") ?: 0L

                currentMaxDevices = maxDevices

                tvLicenseKey.text = currentLicenseKey
                tvStatus.text = status
                tvCompanyName.text = companyName
                tvPlan.text = plan
                tvMaxDevices.text = maxDevices.toString()

                tvExpiryTime.text = formatDate(expiryTime)
                tvCreatedAt.text = formatDate(createdAt)
                tvUpdatedAt.text = formatDate(updatedAt)
                // A zero time shows "Never" here, while the other date fields show formatDate's
                // "-" for zero.
                tvLastValidated.text =
                    if (lastValidatedAt > 0L) {
                        formatDate(lastValidatedAt)
                    } else {
                        "Never"
                    }

                applyStatusColor(status)

                // Any value that is not a map, including a missing field, becomes an empty map,
                // which renders the "no devices" state.
                @Suppress("UNCHECKED_CAST")
                val registeredDevices =
                    snapshot.get("registeredDevices") as? Map<String, Any?>
                        ?: emptyMap()

                renderDevices(registeredDevices)
            }
            .addOnFailureListener { error ->
                setDeviceActionsEnabled(true)

                Toast.makeText(
                    this,
                    "Failed to load: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * Rebuilds the list from scratch. removeAllViews is required because every reload calls this
     * again, and without it rows would pile up under the old ones.
     */
    private fun renderDevices(
        registeredDevices: Map<String, Any?>
    ) {
        deviceListContainer.removeAllViews()

        // Entries whose value is not a map, or whose status is not ACTIVE after trimming and
        // uppercasing, are dropped, so " active " is kept while "REVOKED" or a missing status is
        // not. The rest are sorted by lastValidatedAt, newest first, and devices never validated
        // (0) go last.
        val devices =
            registeredDevices.entries
                .mapNotNull { entry ->
                    @Suppress("UNCHECKED_CAST")
                    val map =
                        entry.value as? Map<String, Any?>
                            ?: return@mapNotNull null

                    val status =
                        map["status"]?.toString()
                            ?.trim()
                            ?.uppercase(Locale.ROOT)
                            ?: ""

                    if (status != "ACTIVE") {
                        return@mapNotNull null
                    }

                    DeviceDisplayItem(
                        mapKey = entry.key,
                        deviceId =
                            map["deviceId"]?.toString()
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?: entry.key,
                        customName =
                            map["customName"]?.toString()
                                ?.trim()
                                .orEmpty(),
                        manufacturer =
                            map["manufacturer"]?.toString()
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?: "Unknown",
                        model =
                            map["model"]?.toString()
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?: "Unknown",
                        androidVersion =
                            map["androidVersion"]?.toString()
                                ?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?: "Unknown",
                        sdkVersion =
                            numberToLong(map["sdkVersion"]).toInt(),
                        activatedAt =
                            numberToLong(map["activatedAt"]),
                        lastValidatedAt =
                            numberToLong(map["lastValidatedAt"])
                    )
                }
                .sortedByDescending { it.lastValidatedAt }

        // Counts only the active devices kept above, against the stored limit; for example, 2 kept
        // and a limit of 5 shows "2 / 5".
        tvDeviceCount.text =
            "${devices.size} / $currentMaxDevices"

        // With nothing to reset, the reset button is disabled and dimmed, which overrides any
        // state set earlier.
        if (devices.isEmpty()) {
            layoutNoDevices.visibility = View.VISIBLE
            btnResetAllDevices.isEnabled = false
            btnResetAllDevices.alpha = 0.45f
            return
        }

        layoutNoDevices.visibility = View.GONE
        btnResetAllDevices.isEnabled = true
        btnResetAllDevices.alpha = 1f

        // position is 1-based and feeds the fallback title. A divider is added only between rows:
        // 3 devices give 3 rows and 2 dividers.
        devices.forEachIndexed { index, device ->
            val deviceView =
                createDeviceRow(
                    device = device,
                    position = index + 1
                )

            deviceListContainer.addView(deviceView)

            if (index < devices.lastIndex) {
                val divider = createDivider()
                deviceListContainer.addView(divider)
            }
        }
    }

    /**
     * Layout: a vertical container holds a header row and five detail lines. The header row holds
     * a title column (name plus status) and a fixed-height REMOVE button on the right.
     */
    private fun createDeviceRow(
        device: DeviceDisplayItem,
        position: Int
    ): View {
        val container =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(2), dp(12), dp(2), dp(12))
            }

        val headerRow =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

        val titleColumn =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 makes the title column take all the free width, which
                // pushes the button to the right edge.
                layoutParams =
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
            }

        val deviceTitle =
            TextView(this).apply {
                // Unnamed devices are labelled by their place in the sorted list, so the label can
                // change when a reload changes the order.
                text =
                    device.customName.ifBlank {
                        "DEVICE $position"
                    }

                textSize = 12f
                setTextColor(
                    Color.parseColor("#1E1E1E")
                )
                // Passing the view's current typeface keeps its font family and only adds bold.
                setTypeface(
                    typeface,
                    Typeface.BOLD
                )
                letterSpacing = 0.05f
            }

        val activeStatus =
            TextView(this).apply {
                // Fixed text, because renderDevices passes only ACTIVE devices to this method.
                text = "ACTIVE"
                textSize = 9f
                setTextColor(
                    Color.parseColor("#22C55E")
                )
                setTypeface(
                    typeface,
                    Typeface.BOLD
                )

                setPadding(
                    0,
                    dp(4),
                    0,
                    0
                )
            }

        titleColumn.addView(deviceTitle)
        titleColumn.addView(activeStatus)

        val removeButton =
            Button(this).apply {
                text = "REMOVE"

                textSize = 9f
                setTextColor(Color.WHITE)

                setTypeface(
                    typeface,
                    Typeface.BOLD
                )

                isAllCaps = true
                letterSpacing = 0.06f
                minWidth = 0
                minHeight = 0
                // Removes the default press elevation animation so the button sits flat in the
                // row.
                stateListAnimator = null

                backgroundTintList =
                    ColorStateList.valueOf(
                        Color.parseColor("#B71C1C")
                    )

                setPadding(
                    dp(12),
                    0,
                    dp(12),
                    0
                )

                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(38)
                    )

                // The click captures this row's device; the dialog shows deviceId, but deletion
                // uses mapKey.
                setOnClickListener {
                    confirmRemoveDevice(device)
                }
            }

        val modelText =
            TextView(this).apply {
                text =
                    "${device.manufacturer} ${device.model}"
                        .trim()

                textSize = 11f
                setTextColor(
                    Color.parseColor("#444444")
                )
                setTypeface(
                    typeface,
                    Typeface.BOLD
                )

                setPadding(
                    0,
                    dp(10),
                    0,
                    0
                )
            }

        val androidText =
            TextView(this).apply {
                // A zero SDK value, meaning missing or not numeric, drops the SDK part; for
                // example, version "14" with SDK 34 gives "Android 14 • SDK 34".
                text =
                    if (device.sdkVersion > 0) {
                        "Android ${device.androidVersion} • SDK ${device.sdkVersion}"
                    } else {
                        "Android ${device.androidVersion}"
                    }

                textSize = 10f
                setTextColor(
                    Color.parseColor("#777777")
                )

                setPadding(
                    0,
                    dp(4),
                    0,
                    0
                )
            }

        val deviceId =
            TextView(this).apply {
                text =
                    "ID: ${device.deviceId}"

                textSize = 10f
                setTextColor(
                    Color.parseColor("#777777")
                )
                typeface = Typeface.MONOSPACE

                setPadding(
                    0,
                    dp(7),
                    0,
                    0
                )

                // Selectable so the user can copy the ID from the row.
                setTextIsSelectable(true)
            }

        val activatedText =
            TextView(this).apply {
                text =
                    "Activated: ${formatDeviceDate(device.activatedAt)}"

                textSize = 10f
                setTextColor(
                    Color.parseColor("#777777")
                )

                setPadding(
                    0,
                    dp(8),
                    0,
                    0
                )
            }

        val validatedText =
            TextView(this).apply {
                text =
                    "Last validated: ${formatDeviceDate(device.lastValidatedAt)}"

                textSize = 10f
                setTextColor(
                    Color.parseColor("#777777")
                )

                setPadding(
                    0,
                    dp(3),
                    0,
                    0
                )
            }

        headerRow.addView(titleColumn)
        headerRow.addView(removeButton)

        container.addView(headerRow)
        container.addView(modelText)
        container.addView(androidText)
        container.addView(deviceId)
        container.addView(activatedText)
        container.addView(validatedText)

        return container
    }

    /**
     * A 1dp line with 4dp above and below, placed between device rows by renderDevices.
     */
    private fun createDivider(): View {
        return View(this).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(1)
                ).apply {
                    topMargin = dp(4)
                    bottomMargin = dp(4)
                }

            setBackgroundColor(
                Color.parseColor("#EEEEEE")
            )
        }
    }

    /**
     * Cancel does nothing; only the positive button starts the write.
     */
    private fun confirmRemoveDevice(
        device: DeviceDisplayItem
    ) {
        AlertDialog.Builder(this)
            .setTitle("Remove Device")
            .setMessage(
                "Remove this device from the license?\n\n${device.deviceId}\n\nThis will free one device slot."
            )
            .setNegativeButton(
                "CANCEL",
                null
            )
            .setPositiveButton("REMOVE") { _, _ ->
                removeDevice(device.mapKey)
            }
            .show()
    }

    /**
     * The dotted field path addresses one nested entry of registeredDevices, so only that device
     * is deleted and the other entries stay untouched; updatedAt is set from the device clock in
     * the same update.
     */
    private fun removeDevice(
        deviceMapKey: String
    ) {
        // setDeviceActionsEnabled covers only the reset button; the per-row REMOVE buttons stay
        // clickable during the write.
        setDeviceActionsEnabled(false)

        firestore.collection("licenses")
            .document(currentLicenseKey)
            .update(
                mapOf(
                    "registeredDevices.$deviceMapKey" to FieldValue.delete(),
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            .addOnSuccessListener {
                Toast.makeText(
                    this,
                    "Device removed successfully",
                    Toast.LENGTH_SHORT
                ).show()

                // The reload redraws the list and counter from the stored document and sets the
                // reset button's state again.
                loadLicenseDetails()
            }
            .addOnFailureListener { error ->
                setDeviceActionsEnabled(true)

                Toast.makeText(
                    this,
                    "Failed to remove device: ${error.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Same confirm pattern as a single removal; only RESET ALL triggers the write.
     */
    private fun confirmResetAllDevices() {
        AlertDialog.Builder(this)
            .setTitle("Reset All Devices")
            .setMessage(
                "Remove all registered devices from this license?\n\nAll device slots will become available again."
            )
            .setNegativeButton(
                "CANCEL",
                null
            )
            .setPositiveButton("RESET ALL") { _, _ ->
                resetAllDevices()
            }
            .show()
    }

    /**
     * In one update, replaces registeredDevices with an empty map, deletes the document's
     * top-level deviceId field and stamps updatedAt. After the reload the list is empty, so
     * renderDevices leaves the reset button disabled.
     */
    private fun resetAllDevices() {
        setDeviceActionsEnabled(false)

        firestore.collection("licenses")
            .document(currentLicenseKey)
            .update(
                mapOf(
                    "registeredDevices" to emptyMap<String, Any>(),
                    "deviceId" to FieldValue.delete(),
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            .addOnSuccessListener {
                Toast.makeText(
                    this,
                    "All devices reset successfully",
                    Toast.LENGTH_SHORT
                ).show()

                loadLicenseDetails()
            }
            .addOnFailureListener { error ->
                setDeviceActionsEnabled(true)

                Toast.makeText(
                    this,
                    "Reset failed: ${error.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Used around network calls. The disabled alpha here is 0.5, while renderDevices uses 0.45 for
     * the empty-list case.
     */
    private fun setDeviceActionsEnabled(
        enabled: Boolean
    ) {
        btnResetAllDevices.isEnabled = enabled
        btnResetAllDevices.alpha =
            if (enabled) {
                1f
            } else {
                0.5f
            }
    }

    /**
     * Matching ignores case and surrounding spaces; any other value, including the "UNKNOWN"
     * placeholder, gets the fallback colour.
     */
    private fun applyStatusColor(status: String) {
        val colorHex =
            when (status.trim().uppercase(Locale.ROOT)) {
                "ACTIVE" -> "#22C55E"
                "SUSPENDED" -> "#F59E0B"
                "EXPIRED" -> "#EF4444"
                else -> "#6B7280"
            }

        tvStatus.setTextColor(
            Color.parseColor(colorHex)
        )
    }

    /**
     * Coerces Firestore numbers to Long. Fractions are truncated toward zero, so 3.9 becomes 3;
     * null, strings and any other type become 0.
     */
    private fun numberToLong(value: Any?): Long {
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is Float -> value.toLong()
            is Number -> value.toLong()
            else -> 0L
        }
    }

    /**
     * A value of zero or less means unset and shows "-". Otherwise the value is read as epoch
     * milliseconds and printed as day, short month, four-digit year and a 12-hour time with an
     * AM/PM marker, in the device's default locale and time zone. A new formatter is built on each
     * call, so no SimpleDateFormat instance is shared.
     */
    private fun formatDate(timestamp: Long): String {
        if (timestamp <= 0L) {
            return "-"
        }

        val formatter =
            SimpleDateFormat(
                "dd MMM yyyy, hh:mm a",
                Locale.getDefault()
            )

        return formatter.format(Date(timestamp))
    }

    /**
     * Same rules and pattern as formatDate; it is used for the per-device activation and
     * validation times.
     */
    private fun formatDeviceDate(timestamp: Long): String {
        if (timestamp <= 0L) {
            return "-"
        }

        val formatter =
            SimpleDateFormat(
                "dd MMM yyyy, hh:mm a",
                Locale.getDefault()
            )

        return formatter.format(Date(timestamp))
    }

    /**
     * Converts dp to pixels by the screen density and truncates; at density 2.75, dp(38) is 104.5
     * and becomes 104.
     */
    private fun dp(value: Int): Int {
        val density =
            resources.displayMetrics.density

        return (value * density).toInt()
    }
}
