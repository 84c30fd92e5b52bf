/*
 * Drives OffersActivity through its views under Robolectric. load clicks the load button and hands
 * a CSV to the picker through PickerKit, and search types a code and clicks search. Results are
 * read from the latest toast and from list, which copies every item of the offers adapter.
 */
package com.example.dmg

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.example.dmg.PickerKit.csvUri
import com.example.dmg.PickerKit.pick
import com.example.dmg.PickerKit.toast
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OffersActivityTest {
    /**
     * JUnit builds a new test instance for each test, so each test starts with a fresh activity
     * and no offers loaded.
     */
    private val a = Robolectric.buildActivity(OffersActivity::class.java).setup().get()
    /**
     * A getter, so each read rebuilds the list from the adapter as it is at that moment.
     */
    private val list get() = a.findViewById<ListView>(R.id.listViewOffers).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } }
    private fun load(csv: String) { a.findViewById<View>(R.id.btnLoadOffers).performClick(); pick(a, csvUri(csv)) }
    private fun search(code: String) { a.findViewById<EditText>(R.id.edtBarcode).setText(code); a.findViewById<View>(R.id.btnSearch).performClick() }

    @Test
    fun searchesTheLoadedOffersCsv() {
        search("6001234500017")
        assertEquals("Please load offers first", toast())
        load("barcode,description,was,now\n6001234500017,Shirt,19.99,14.99\n6001234500024,Dress,34.99,24.99\n")
        assertEquals("Loaded 2 offers", toast())
        search("6001234500017")
        assertEquals(listOf("6001234500017 | Shirt | Was: 19.99 | Now: 14.99"), list)
        search("6001234500055")
        assertEquals("No offers found for this barcode" to emptyList<Any>(), toast() to list)
        search("  ")
        assertEquals("Please enter or scan a barcode", toast())
    }

    @Test
    fun csvRowsAreParsedByTheirFirstFourFields() {
        load("x,y,z,w\n")
        // Of the lines after the header, the blank one is skipped and 222, with only three fields,
        // is dropped; both 111 rows and 333, despite its non-numeric prices, are kept.
        load("Barcode,Desc,Was,Now\n 111 , Tea ,2.99, 1.99 ,extra\n222,short,1\n111,Tea tin,5,4\n\n333,a,b,c\n")
        assertEquals("Loaded 3 offers", toast())           // header and short rows dropped; the earlier file replaced
        // The typed code is trimmed, and both 111 rows are listed in file order, with their fields
        // trimmed at load.
        search(" 111 ")
        assertEquals(listOf("111 | Tea | Was: 2.99 | Now: 1.99", "111 | Tea tin | Was: 5 | Now: 4"), list)
        search("x")
        assertEquals("No offers found for this barcode", toast())
    }
}
