/*
 * Opens a batch's home screen with the batch id and checks its header, its three tabs, the six
 * record tiles and where each leads, the Export page, and the header card. Each tile click and the
 * card click are checked through the next started activity. That activity must be the expected
 * screen and must carry the same batch id under "batch_id".
 */
package com.sydarix.app.activities.batch

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.TestSession.texts
import com.sydarix.app.TestSession.waitUntil
import com.sydarix.app.activities.DeathActivity
import com.sydarix.app.activities.EggsActivity
import com.sydarix.app.activities.WaterActivity
import com.sydarix.app.activities.WeightActivity
import com.sydarix.app.activities.batch.BatchTestKit.rows
import com.sydarix.app.activities.batch.BatchTestKit.saveBatch
import com.sydarix.app.activities.feeds.FeedingActivity
import com.sydarix.app.activities.vaccination.VaccinationActivity
import com.sydarix.app.fragments.stats.StatisticsFragment
import com.sydarix.app.utils.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A batch's home, opened as a row of the batch list opens it. */
@RunWith(RobolectricTestRunner::class)
class BatchHomeActivityTest {

    private val app = BatchTestKit.context

    @Before
    fun setUp() {
        TestSession.reset()
    }

    @Test
    fun showsTheHeaderTheRecordTilesAndTheTabs() {
        val user = TestSession.newUser(app)
        val batch = saveBatch("Flock A", user.id, TestSession.newFarm(app, user.id, "Hill Farm").id)

        val home = TestSession.open<BatchHomeActivity> { BatchHomeActivity.start(it, batch.id) }
        waitUntil { home.findViewById<TextView>(R.id.batch_title).text == "Flock A" }
        // The age is compared with DateUtils.toAge on the same date string, so the check does not
        // depend on today's date.
        assertEquals(DateUtils.toAge("2024-03-01"), home.findViewById<TextView>(R.id.batch_age).text.toString())
        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Records", "Analysis", "Export"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val tiles = home.findViewById<RecyclerView>(R.id.features_list)
        // Six tiles, with the first reading Mortality and 500 Birds, means the batch's bird count
        // has reached the tiles.
        waitUntil { rows(tiles).size == 6 && texts(rows(tiles)[0]) == listOf("Mortality", "500 Birds") }
        // The map's insertion order is the expected tile order, and each entry also names the
        // screen its tile should start.
        val screens = mapOf(
            "Mortality" to DeathActivity::class.java,
            "Feeding" to FeedingActivity::class.java,
            "Water" to WaterActivity::class.java,
            "Body Weight" to WeightActivity::class.java,
            "Vaccination" to VaccinationActivity::class.java,
            "Eggs" to EggsActivity::class.java
        )
        assertEquals(screens.keys.toList(), rows(tiles).map { texts(it)[0] })
        // Each click's intent is consumed before the next tile is tapped, so nextStartedActivity
        // always belongs to the tile just tapped.
        rows(tiles).forEach { tile ->
            tile.performClick()
            val opened = shadowOf(home).nextStartedActivity
            assertEquals(screens.getValue(texts(tile)[0]).name, opened.component!!.className)
            assertEquals(batch.id, opened.getStringExtra("batch_id"))
        }

        // The Analysis page's fragment is attached from the start; moving the pager to index 2
        // brings up Export, whose button is waited for until it is on screen.
        assertTrue(home.supportFragmentManager.fragments.any { it is StatisticsFragment })
        home.findViewById<ViewPager>(R.id.container_view_pager).currentItem = 2
        waitUntil { home.findViewById<View>(R.id.export_batch_button)?.isShown == true }

        home.findViewById<View>(R.id.batch_card).performClick()
        val details = shadowOf(home).nextStartedActivity
        assertEquals(BatchDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(batch.id, details.getStringExtra("batch_id"))
    }
}
