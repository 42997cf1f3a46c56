package com.sydarix.app.records

import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.tabs.TabLayout
import com.sydarix.app.R
import com.sydarix.app.activities.batch.BatchHomeActivity
import com.sydarix.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The "Analysis" tab of a batch, opened as the batch list opens a batch: every figure of the
 * dashboard is computed from the batch's records.
 */
@RunWith(RobolectricTestRunner::class)
class StatisticsDashboardTest {

    @Test
    fun theDashboardShowsFiguresComputedFromTheRecords() {
        val dob = daysAgo(20)
        val batch = savedBatch(dob, 200)
        recordsOfEachKind(batch, dob)

        val home = host()
        BatchHomeActivity.start(home, batch.id)
        val activity = launched(home, BatchHomeActivity::class.java)
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        fun shown(id: Int) = activity.findViewById<TextView>(id).text.toString()

        waitFor("the figures") { shown(R.id.feed_conversion) == "0.3" && shown(R.id.textView_total_profits) == "UGX 40" }
        // 8 of 200 birds dead, 20 of the 192 alive sold.
        assertEquals("8", shown(R.id.textView_deaths))
        assertEquals("192", shown(R.id.textView_live))
        assertEquals("4.0%", shown(R.id.textView_mortality_rate))
        assertEquals("20", shown(R.id.textView_sold))
        assertEquals("172", shown(R.id.textView_remaining_after_sale))
        assertEquals("UGX 100", shown(R.id.textView_total_sales))
        assertEquals("UGX 60", shown(R.id.textView_total_expenses))
        // 48 Kg of feeds and 96 Ltr of water for 192 birds.
        assertEquals("48 Kg", shown(R.id.total_feeds))
        assertEquals("250 gm/bird", shown(R.id.avg_total_feeds))
        assertEquals("500 ml/bird", shown(R.id.avg_total_water))
        // Weighings of 800 and 1000 gm at 20 days of age.
        assertEquals("900 gm", shown(R.id.avg_weight))
        assertEquals("88.9%", shown(R.id.weight_uniformity))
        assertEquals("45.0 gm", shown(R.id.avg_daily_gain))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.average_daily_gain).visibility)
        // A broiler batch: the cost card, not the eggs card.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cost_per_bird_card).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.eggs_stats_card).visibility)

        val pie = activity.findViewById<PieChart>(R.id.chart_mortality).data!!.dataSet.entries
        assertEquals(listOf("Alive" to 192f, "Dead & Curled" to 8f), pie.map { it.label to it.value })
    }
}
