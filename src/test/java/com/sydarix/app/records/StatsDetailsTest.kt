/*
 * Checks the stats details screen for each record type against the records saved by
 * recordsOfEachKind, reading the figure fields and the line chart's named series. A second test
 * uses a 60-day-old batch with its own feeds and deaths, and expects one chart point per week
 * instead of per day. details() starts each screen from a new host, so launched() picks up that
 * screen's own intent.
 */
package com.sydarix.app.records

import android.app.Activity
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.sydarix.app.R
import com.sydarix.app.activities.StatsDetailsActivity
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The details screen of each record type, opened as the record screens open it: the section's
 * figures and the series its chart gets, by day for a young batch and by week for an old one.
 */
@RunWith(RobolectricTestRunner::class)
class StatsDetailsTest {

    /**
     * Starts the details screen for one type key and returns the activity built from the intent
     * that was sent.
     */
    private fun details(batchId: String, type: String): Activity {
        val home = host()
        StatsDetailsActivity.start(home, batchId, type)
        return launched(home, StatsDetailsActivity::class.java)
    }

    private fun Activity.field(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.chart() = findViewById<LineChart>(R.id.line_chart)

    @Test
    fun eachSectionShowsItsFiguresAndSeries() {
        // A batch 20 days old is charted by day.
        val dob = daysAgo(20)
        val batch = savedBatch(dob, 200)
        recordsOfEachKind(batch, dob)

        details(batch.id, "feeds").apply {
            waitFor("the feeds figures") { field(R.id.stats_fcr) == "0.3" }
            assertEquals("48.0 Kg", field(R.id.stats_total_feeds))
            // 48 Kg for the 192 birds alive.
            assertEquals("250 gm", field(R.id.stats_avg_feeds))
            // Two data sets: the feeds themselves and the target line.
            waitFor("the feeds series") { chart().data?.dataSets?.size == 2 }
            assertEquals(listOf(5f to 30f, 12f to 18f), chart().series()["Feeds"])
            // The broiler feed aims from day 8 on.
            assertEquals(8f to 37f, chart().series()["Target (gm/bird)"]!!.first())
            // The target runs from age 8 to age 20: 20 - 8 + 1 = 13 points.
            assertEquals(13, chart().series()["Target (gm/bird)"]!!.size)
        }
        details(batch.id, "water").apply {
            waitFor("the water figures") { field(R.id.stats_avg_water) == "500 ml/bird" }
            assertEquals("96.0 Ltr", field(R.id.stats_total_water))
            waitFor("the water series") { chart().data?.dataSets?.size == 1 }
            assertEquals(listOf(5f to 40f, 12f to 56f), chart().series()["Water"])
        }
        details(batch.id, "weight").apply {
            // 900 gm average over 20 days of age gives 45 gm a day.
            waitFor("the weight figures") { field(R.id.stats_avg_daily_gain) == "45 gm" }
            assertEquals("900 gm", field(R.id.stats_avg_weight))
            assertEquals("88.9%", field(R.id.stats_weight_uniformity))
            waitFor("the weight series") { chart().data?.dataSets?.size == 2 }
            assertEquals(listOf(14f to 900f), chart().series()["Body weight (gm)"])
            // The weight target starts at age 0.
            assertEquals(0f to 42f, chart().series()["Target (gm/bird)"]!!.first())
        }
        details(batch.id, "deaths").apply {
            // 8 dead of 200 birds is 4.0%.
            waitFor("the death figures") { field(R.id.stats_mortality_rate) == "4.0%" }
            assertEquals("8", field(R.id.stats_total_deaths))
            assertEquals("192", field(R.id.stats_birds_alive))
            waitFor("the death series") { chart().data?.dataSets?.size == 1 }
            assertEquals(listOf(3f to 5f, 10f to 3f), chart().series()["Deaths"])
        }
        details(batch.id, "eggs").apply {
            // 330 good eggs over two days of 200 birds: 330 / 400 = 82.5%.
            waitFor("the egg figures") { field(R.id.stats_laying_percentage) == "82.5%" }
            // 150 + 180 good eggs plus 6 damaged = 336 eggs.
            assertEquals("336", field(R.id.stats_total_eggs))
            assertEquals("330", field(R.id.stats_good_eggs))
            assertEquals("6", field(R.id.stats_damaged_eggs))
            waitFor("the egg series") { chart().data?.dataSets?.size == 2 }
            assertEquals(listOf(5f to 150f, 6f to 180f), chart().series()["Eggs"])
            assertEquals(listOf(5f to 150f, 6f to 180f), chart().series()["Hen day"])
        }
    }

    @Test
    fun anOldBatchIsChartedByWeek() {
        // Sixty days of age: this batch is charted by week.
        val dob = daysAgo(60)
        val batch = savedBatch(dob, 100)
        val feeds = RepositoryUtils.getFeedsRepo(context)
        // Ages 5 and 6 fall in week 0 and age 20 in week 2, since age / 7 gives the week.
        listOf(5 to 10f, 6 to 20f, 20 to 30f).forEach { (age, kg) ->
            feeds.createFeeds(Feeds(batchId = batch.id, date = day(dob, age), quantity = kg, feedType = "Grower", batchCount = 100))
        }
        val deaths = RepositoryUtils.getDeathRepo(context)
        listOf(5 to 2, 6 to 3, 30 to 1).forEach { (age, birds) -> deaths.saveData(Death(batch.id, day(dob, age), birds, "Heat")) }
        waitFor("the records") {
            number("SELECT COUNT(*) FROM feeds WHERE batchId = ?", batch.id) == 3.0 &&
                number("SELECT COUNT(*) FROM deaths WHERE batchId = ?", batch.id) == 3.0
        }

        details(batch.id, "feeds").apply {
            // The mean of each week's days: (10 + 20) / 2 in week 0, 30 in week 2.
            waitFor("the weekly feeds") { chart().data?.let { chart().series()["Feeds"] } == listOf(0f to 15f, 2f to 30f) }
        }
        // Deaths of 2 and 3 at ages 5 and 6 make 5 in week 0; age 30 falls in week 4.
        details(batch.id, "deaths").apply {
            // Each week's total.
            waitFor("the weekly deaths") { chart().data?.let { chart().series()["Deaths"] } == listOf(0f to 5f, 4f to 1f) }
        }
    }
}
