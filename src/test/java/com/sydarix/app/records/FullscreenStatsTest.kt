/*
 * Opens the full-screen stats screen once for each chart type key, against the records saved by
 * recordsOfEachKind. For each key the test checks the title, waits for the named series on the
 * line chart, then checks that the full-screen button finishes the screen. Each expected series is
 * a list of (day of age, value) points.
 */
package com.sydarix.app.records

import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.sydarix.app.R
import com.sydarix.app.activities.FullscreenStatsActivity
import com.sydarix.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each chart type full screen, opened as a chart's full-screen button opens it: its title and the
 * series computed from the batch's records; the button then closes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class FullscreenStatsTest {

    @Test
    fun everyChartTypeShowsItsSeriesFullScreen() {
        val dob = daysAgo(20)
        val batch = savedBatch(dob, 200)
        recordsOfEachKind(batch, dob)
        // Feeds in Kg at ages 5 and 12; every chart that includes feeds expects the same points.
        val feeds = listOf(5f to 30f, 12f to 18f)
        val water = listOf(5f to 40f, 12f to 56f)
        val weight = listOf(14f to 900f)
        // The Eggs and Hen day series are both expected to carry these points.
        val eggs = listOf(5f to 150f, 6f to 180f)
        val charts = mapOf(
            "deaths" to ("Deaths" to mapOf("Deaths" to listOf(3f to 5f, 10f to 3f))),
            "feeds" to ("Feeds intake" to mapOf("Feeds" to feeds)),
            "water" to ("Water intake" to mapOf("Water" to water)),
            "weight" to ("Body Weight" to mapOf("Body weight (gm)" to weight)),
            "eggs" to ("Egg Production" to mapOf("Eggs" to eggs, "Hen day" to eggs)),
            "feeds-water" to ("Water & Feeds intake" to mapOf("Water intake" to water, "Feeds intake" to feeds)),
            "feeds-weight" to ("Body weight & Feeds" to mapOf("Feeds intake" to feeds, "Body Weight" to weight)),
            "eggs-feeds" to ("Eggs & Feeds" to mapOf("Eggs" to eggs, "Feeds intake" to feeds)),
        )
        for ((type, chart) in charts) {
            val (title, series) = chart
            // Each chart type is started from a new host, so launched() reads only that type's
            // intent.
            val home = host()
            FullscreenStatsActivity.start(home, batch.id, type)
            val activity = launched(home, FullscreenStatsActivity::class.java)
            val lines = activity.findViewById<LineChart>(R.id.line_chart)
            assertEquals(title, activity.findViewById<TextView>(R.id.chart_title).text.toString())
            // lines.data is null until the chart is filled. filterKeys keeps only the named
            // series, so extra data sets do not fail the comparison.
            waitFor("the $type series") { lines.data?.let { lines.series().filterKeys { it in series } } == series }
            activity.findViewById<View>(R.id.full_screen).performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
