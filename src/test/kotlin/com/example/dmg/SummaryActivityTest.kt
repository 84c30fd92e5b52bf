/*
 * Robolectric tests of SummaryActivity. It shows the storeNo, binNo and barcodeCount extras as
 * labelled texts. Confirm sets RESULT_OK and Cancel sets RESULT_CANCELED, and both finish the
 * screen. With no extras it shows N/A and 0.
 */
package com.example.dmg

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SummaryActivityTest {

    @Before
    fun host() {
        // Reading TestHost.hq starts its HQ server once and sets the app's URL system properties
        // before any activity is built.
        TestHost.hq
    }

    /**
     * Sets the component on the given intent so its extras reach the activity. The default empty
     * Intent covers the no-extras case.
     */
    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(
        SummaryActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), SummaryActivity::class.java)
    ).setup().get()

    private fun texts(s: Activity) = listOf(R.id.txtStore, R.id.txtBin, R.id.txtTotal)
        .map { s.findViewById<TextView>(it).text.toString() }

    @Test
    fun showsTheExtrasAndConfirmOrCancelGiveTheirResults() {
        val extras = Intent().putExtra("storeNo", "Max Sarit").putExtra("binNo", "MS-007").putExtra("barcodeCount", 42)
        // Each activity gets its own copy of the extras, because open() sets the component on the
        // intent it is given.
        val confirm = open(Intent(extras))
        assertEquals(listOf("Store: Max Sarit", "Bin: MS-007", "Total Barcodes: 42"), texts(confirm))
        confirm.findViewById<TextView>(R.id.btnConfirm).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)
        assertTrue(confirm.isFinishing)

        val cancel = open(Intent(extras))
        cancel.findViewById<TextView>(R.id.btnCancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).resultCode)
        assertTrue(cancel.isFinishing)
    }

    @Test
    fun absentExtrasShowNotAvailableAndZero() {
        assertEquals(listOf("Store: N/A", "Bin: N/A", "Total Barcodes: 0"), texts(open()))
    }
}
