/*
 * Robolectric tests of ViewOffersActivity against TestHost's HQ server. Opening the screen syncs
 * the published offers into the stockease_offers.db database. Scanning a barcode then shows that
 * offer's prices, or a not-on-offer text. Each test starts from a deleted database and waits on
 * the sync status text rather than a fixed time. The second test stops the server to check that
 * the screen falls back on what an earlier sync saved.
 */
package com.example.dmg

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewOffersActivityTest {

    @Before
    fun pointAtStandIn() {
        TestHost.hq
        RuntimeEnvironment.getApplication().deleteDatabase("stockease_offers.db")
    }

    private fun openAndWaitFor(status: String): ViewOffersActivity {
        val offers = Robolectric.buildActivity(ViewOffersActivity::class.java).setup().get()
        // The sync answer comes over HTTP, so the status cannot be checked right after setup.
        // waitFor keeps idling the main looper until the text matches, or fails after its
        // deadline.
        TestHost.waitFor(status) { offers.shown(R.id.tvSyncStatus) == status }
        return offers
    }

    private fun ViewOffersActivity.shown(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types as a scanner does and lets the screen's short wait pass. */
    private fun ViewOffersActivity.scan(value: String): String {
        findViewById<EditText>(R.id.edtScanBarcode).setText(value)
        // 600 ms lets the screen's wait after typing pass before the details are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return shown(R.id.tvOfferDetails)
    }

    @Test
    fun syncSavesTheOffersAndScansShowTheirPrices() {
        val offers = openAndWaitFor("ONLINE • SYNC SUCCESSFUL")

        val db = OfferDatabaseHelper(offers)
        val saved = db.loadOffers()
        assertEquals(listOf("6001234500017", "6001234500024", "6001234500031", "6001234500048"), saved.keys.toList())
        assertEquals(Offer("6001234500024", "Kids Denim Jacket", "3499", "2499"), saved["6001234500024"])
        // 3 is the published version the sync stored alongside the four offers.
        assertEquals(3, db.getPublishedVersion())
        db.close()

        val details = offers.scan("6001234500017")
        assertTrue(details, details.contains("KSh 1999") && details.contains("KSh 1499"))
        // A successful scan empties the field ready for the next one.
        assertEquals("", offers.shown(R.id.edtScanBarcode))

        assertEquals("THIS PRODUCT IS NOT ON OFFER\n\nBARCODE\n6001234500055", offers.scan("6001234500055"))

        // Text that is not a barcode, submitted with the Done action, is refused with a toast and
        // the field is cleared.
        offers.findViewById<EditText>(R.id.edtScanBarcode).apply { setText("https://example.com/p") }
            .onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Invalid QR Code or unsupported format.", ShadowToast.getTextOfLatestToast())
        assertEquals("", offers.shown(R.id.edtScanBarcode))
    }

    @Test
    fun savedOffersLoadAgainWhenTheScreenReopensOffline() {
        // The first open fills the database, so the offline open that follows has offers to show.
        openAndWaitFor("ONLINE • SYNC SUCCESSFUL").finish()
        TestHost.hq.stop()
        try {
            val offers = openAndWaitFor("OFFLINE • USING SAVED OFFERS")
            assertEquals("Published version: 3", offers.shown(R.id.tvOfferVersion))
            assertEquals("Offers saved on this device: 4", offers.shown(R.id.tvLocalOfferCount))
            assertTrue(offers.scan("6001234500048").contains("KSh 999"))
        } finally {
            // Restarted in finally, on the same port, so later tests in this sandbox still reach
            // it.
            TestHost.hq.start()
        }
    }
}
