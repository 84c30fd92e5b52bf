/*
 * Shows license records in a RecyclerView, one inflated row per item, and reports the tapped row's
 * license key to the caller. submitList swaps in a whole new list and redraws every row.
 * onBindViewHolder hands each item to the view holder, which fills five text fields, substituting
 * placeholder text for blank values, and colours the status label. The status shown is worked out
 * at bind time from the stored status and from the expiry timestamp checked against the current
 * clock.
 */
package com.example.dmg.ui.license

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.dmg.R
import com.example.dmg.data.models.LicenseItem

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LicenseListAdapter(
    private val onItemClick: (licenseKey: String) -> Unit
) : RecyclerView.Adapter<LicenseListAdapter.LicenseViewHolder>() {

    /**
     * Only ever replaced as a whole by submitList. Starts empty, so getItemCount returns 0 before
     * the first submit.
     */
    private var licenses: List<LicenseItem> = emptyList()

    fun submitList(newList: List<LicenseItem>) {
        licenses = newList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_license, parent, false)
        return LicenseViewHolder(view)
    }

    override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
        val item = licenses[position]
        holder.bind(item)

        // The listener is set again on every bind because recycled rows are reused for other
        // positions. It captures this item's key, so a tap always reports the license the row
        // currently shows.
        holder.itemView.setOnClickListener {
            onItemClick(item.licenseKey)
        }
    }

    override fun getItemCount(): Int = licenses.size

    class LicenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvLicenseKey: TextView = itemView.findViewById(R.id.tvLicenseKey)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val tvCompany: TextView = itemView.findViewById(R.id.tvCompany)
        private val tvPlan: TextView = itemView.findViewById(R.id.tvPlan)
        private val tvExpiry: TextView = itemView.findViewById(R.id.tvExpiry)

        fun bind(license: LicenseItem) {
            val nowMillis = System.currentTimeMillis()

            val rawStatus = license.status
                .trim()
                .uppercase(Locale.ROOT)

            // An expiryTime of 0 or less means the license never expires. A positive time at or
            // before now counts as expired: expiryTime 1000 with now 2000 is expired.
            val isExpiredByDate =
                license.expiryTime > 0L && license.expiryTime <= nowMillis

            // Date expiry overrides any stored status, so a REVOKED license past its expiry shows
            // as EXPIRED. The value stays uppercase so it matches the keys in applyStatusStyle.
            val displayStatus = when {
                isExpiredByDate -> "EXPIRED"
                rawStatus.isBlank() -> "UNKNOWN"
                else -> rawStatus
            }

            tvLicenseKey.text = if (license.licenseKey.isBlank()) {
                "-"
            } else {
                license.licenseKey
            }

            tvStatus.text = displayStatus

            tvCompany.text = if (license.companyName.isBlank()) {
                "Unassigned Company"
            } else {
                license.companyName
            }

            tvPlan.text = if (license.plan.isBlank()) {
                "Not specified"
            } else {
                formatPlanName(license.plan)
            }

            tvExpiry.text = formatDate(license.expiryTime)

            applyStatusStyle(tvStatus, displayStatus)
        }

        /**
         * Statuses not listed here, including UNKNOWN, fall through to the grey-blue else style. A
         * new rounded drawable is built on each bind, so rows never share one background instance.
         */
        private fun applyStatusStyle(
            textView: TextView,
            status: String
        ) {
            val textColor: String
            val backgroundColor: String

            when (status) {
                "ACTIVE" -> {
                    textColor = "#2E7D32"
                    backgroundColor = "#E8F5E9"
                }

                "SUSPENDED" -> {
                    textColor = "#B26A00"
                    backgroundColor = "#FFF3E0"
                }

                "EXPIRED" -> {
                    textColor = "#B71C1C"
                    backgroundColor = "#FDECEC"
                }

                "REVOKED" -> {
                    textColor = "#C62828"
                    backgroundColor = "#FFEBEE"
                }

                "INACTIVE" -> {
                    textColor = "#546E7A"
                    backgroundColor = "#ECEFF1"
                }

                else -> {
                    textColor = "#607D8B"
                    backgroundColor = "#ECEFF1"
                }
            }

            textView.setTextColor(Color.parseColor(textColor))

            val background = GradientDrawable()
            background.shape = GradientDrawable.RECTANGLE
            // Converts to pixels using the screen density, so 14 dp becomes 28 px at density 2.0.
            background.cornerRadius = dpToPx(textView, 14f)
            background.setColor(Color.parseColor(backgroundColor))

            textView.background = background
        }

        /**
         * Lowercases the whole trimmed plan and then capitalises only its first character, so "
         * PREMIUM plus" becomes "Premium plus".
         */
        private fun formatPlanName(rawPlan: String): String {
            val plan = rawPlan.trim().lowercase(Locale.ROOT)

            return plan.replaceFirstChar { char ->
                if (char.isLowerCase()) char.titlecase(Locale.ROOT)
                else char.toString()
            }
        }

        /**
         * Timestamps of zero or less print "No expiry", matching how bind treats them as never
         * expiring. Other values use a day, short month and four-digit year pattern in the device
         * locale and default time zone.
         */
        private fun formatDate(timestamp: Long): String {
            if (timestamp <= 0L) {
                return "No expiry"
            }

            val formatter = SimpleDateFormat(
                "dd MMM yyyy",
                Locale.getDefault()
            )

            return formatter.format(
                Date(timestamp)
            )
        }

        private fun dpToPx(view: View, dp: Float): Float {
            return dp * view.resources.displayMetrics.density
        }
    }
}
