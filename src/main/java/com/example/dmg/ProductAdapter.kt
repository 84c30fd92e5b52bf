/*
 * Shows Product records as rows built from item_product, one row per list entry.
 * onCreateViewHolder inflates a row and caches its six text views in ProductViewHolder, and
 * onBindViewHolder fills them from the product at the given position. update swaps the list
 * contents in place and redraws every row.
 */
package com.example.dmg

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ProductAdapter(
    private val products: MutableList<Product>
) : RecyclerView.Adapter<ProductAdapter.ProductViewHolder>() {

    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtDescription: TextView = view.findViewById(R.id.txtDescription)
        val txtStyle: TextView = view.findViewById(R.id.txtStyle)
        val txtItemCode: TextView = view.findViewById(R.id.txtItemCode)
        val txtColour: TextView = view.findViewById(R.id.txtColour)
        val txtSize: TextView = view.findViewById(R.id.txtSize)
        val txtPrice: TextView = view.findViewById(R.id.txtPrice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_product, parent, false)

        return ProductViewHolder(view)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = products[position]

        holder.txtDescription.text = product.description
        holder.txtStyle.text = "Style : ${product.style}"
        holder.txtItemCode.text = "Item Code : ${product.itemCode}"
        holder.txtColour.text = "Colour : ${product.color}"
        holder.txtSize.text = "Size : ${product.size}"
        // Description is shown bare, the price gets only a currency prefix, and the other fields
        // get a label, e.g. style 1042 shows as "Style : 1042".
        holder.txtPrice.text = "KSh ${product.price}"
    }

    fun update(newProducts: List<Product>) {
        products.clear()
        products.addAll(newProducts)
        // Redraws every row, because no per-item change information is kept.
        notifyDataSetChanged()
    }
}
