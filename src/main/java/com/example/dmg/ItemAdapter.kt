/*
 * Shows a fixed list of Item records in a RecyclerView, one item_row per entry. onCreateViewHolder
 * inflates a row and its holder looks up the five text views once; onBindViewHolder then copies
 * the barcode, name, quantity, store and bin of the item at that position into them.
 */
package com.example.dmg

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dmg.data.Item

class ItemAdapter(
    private val items: List<Item>
) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_row, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        holder.tvBarcode.text = item.barcode
        holder.tvName.text = item.name
        holder.tvQuantity.text = item.quantity.toString()
        holder.tvStore.text = item.store
        holder.tvBin.text = item.bin
    }

    /**
     * The row count follows the list size, so an empty list shows no rows.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Caches the view lookups, so rebinding a recycled row only sets text.
     */
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvBarcode: TextView = view.findViewById(R.id.tvBarcode)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvQuantity: TextView = view.findViewById(R.id.tvQuantity)
        val tvStore: TextView = view.findViewById(R.id.tvStore)
        val tvBin: TextView = view.findViewById(R.id.tvBin)
    }
}
