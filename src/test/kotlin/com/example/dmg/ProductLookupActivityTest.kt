/*
 * Searches ProductLookupActivity by style number and by barcode and checks the detail fields it
 * fills in. search records the toast count, clicks search and waits for a new toast, then returns
 * that toast's text. shown reads any TextView's text by id.
 */
package com.example.dmg

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProductLookupActivityTest {

    @Before
    fun pointAtStandIn() {
        TestHost.hq
    }

    private fun ProductLookupActivity.search(value: String): String? {
        val toasts = ShadowToast.shownToastCount()
        findViewById<EditText>(R.id.edtProductSearch).setText(value)
        findViewById<Button>(R.id.btnProductSearch).performClick()
        // Waiting for the toast count to rise, rather than for a given text, still works when two
        // searches in a row end with the same message.
        TestHost.waitFor("the search of '$value'") { ShadowToast.shownToastCount() > toasts }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun ProductLookupActivity.shown(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun searchShowsTheFirstMatchOrSaysWhyNot() {
        val lookup = Robolectric.buildActivity(ProductLookupActivity::class.java).setup().get()

        // The lower-case br-1001 still finds style BR-1001, and the search box is emptied after a
        // hit.
        assertEquals("Product found", lookup.search("br-1001"))
        assertEquals("6001234500017", lookup.shown(R.id.tvBarcode))
        assertEquals("BR-1001", lookup.shown(R.id.tvStyle))
        assertEquals("Baby Romper Set 3pc", lookup.shown(R.id.tvDescription))
        assertEquals("6-9M", lookup.shown(R.id.tvSize))
        assertEquals("1999", lookup.shown(R.id.tvPrice))
        assertEquals("", lookup.shown(R.id.edtProductSearch))

        assertEquals("Product not found", lookup.search("9999999999999"))
        // A miss resets the fields to their placeholders.
        assertEquals("No product selected", lookup.shown(R.id.tvDescription))
        assertEquals("—", lookup.shown(R.id.tvBarcode))

        assertEquals("Enter or scan a barcode or style number", lookup.search("  "))
    }
}
