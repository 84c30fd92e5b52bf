/*
 * Robolectric test that each dashboard tile starts its own screen while the dashboard itself stays
 * open.
 */
package com.example.dmg

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @Before
    fun host() {
        TestHost.hq
    }

    @Test
    fun tilesOpenTheirScreensAndKeepTheDashboard() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        mapOf(
            R.id.btnStockTransfer to StockTransferActivity::class.java,
            R.id.btnStocktake to StockTakeActivity::class.java,
            R.id.btnViewOffers to ViewOffersActivity::class.java
        ).forEach { (tile, screen) ->
            dashboard.findViewById<android.view.View>(tile).performClick()
            // nextStartedActivity takes the oldest recorded start off the queue, so each tile is
            // checked against the start its own click produced.
            assertEquals(screen.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        }
        // No tile finishes the dashboard, so back returns to it.
        assertEquals(false, dashboard.isFinishing)
    }
}
