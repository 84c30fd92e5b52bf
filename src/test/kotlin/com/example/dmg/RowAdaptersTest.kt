/*
 * Binds single rows of ItemAdapter and ProductAdapter without a RecyclerView. row creates a holder
 * inside a bare FrameLayout, binds one position and reads the given TextViews by id in order. The
 * tests check each field's text, including the labels and KSh prefix ProductAdapter adds, and that
 * update swaps out the whole list.
 */
package com.example.dmg

import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dmg.data.Item
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RowAdaptersTest {

    private fun <VH : RecyclerView.ViewHolder> row(adapter: RecyclerView.Adapter<VH>, position: Int, vararg ids: Int): List<String> {
        // A new holder for every call, so no text from an earlier bind can carry over into what is
        // read.
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, position)
        return ids.map { holder.itemView.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun itemAdapterBindsItemRows() {
        val adapter = ItemAdapter(listOf(
            Item(barcode = "6001234500017", name = "Shirt", quantity = 1, store = "Max Sarit", bin = "MS-001"),
            Item(barcode = "6001234500024", name = "Dress", quantity = 7, store = "Max Village", bin = "MV-002")
        ))
        assertEquals(2, adapter.itemCount)
        // Position 1 binds the second item; its Int quantity 7 is shown as the text 7.
        assertEquals(listOf("6001234500024", "Dress", "7", "Max Village", "MV-002"),
            row(adapter, 1, R.id.tvBarcode, R.id.tvName, R.id.tvQuantity, R.id.tvStore, R.id.tvBin))
    }

    @Test
    fun productAdapterBindsProductRowsAndUpdateReplacesTheList() {
        val ids = intArrayOf(R.id.txtDescription, R.id.txtStyle, R.id.txtItemCode, R.id.txtColour, R.id.txtSize, R.id.txtPrice)
        val adapter = ProductAdapter(mutableListOf(Product("Max", "100", "BR-1001", "Shirt", "Blue", "M", "1999")))
        assertEquals(listOf("Shirt", "Style : BR-1001", "Item Code : 100", "Colour : Blue", "Size : M", "KSh 1999"),
            row(adapter, 0, *ids))

        adapter.update(listOf(
            Product("Max", "200", "KD-2040", "Dress", "Red", "S", "3499"),
            Product("Anta", "300", "AN-7788", "Shoe", "Black", "42", "2500")
        ))
        // Two items after update where there was one before, and position 0 now shows the first
        // new product, so update replaced the list rather than appending to it.
        assertEquals(2, adapter.itemCount)
        assertEquals(listOf("Dress", "Style : KD-2040", "Item Code : 200", "Colour : Red", "Size : S", "KSh 3499"),
            row(adapter, 0, *ids))
    }
}
