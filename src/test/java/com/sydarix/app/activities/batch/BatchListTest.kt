package com.sydarix.app.activities.batch

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.TestSession.texts
import com.sydarix.app.TestSession.waitUntil
import com.sydarix.app.activities.batch.BatchTestKit.rows
import com.sydarix.app.activities.batch.BatchTestKit.saveBatch
import com.sydarix.app.data.models.ActivityLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen's Batches and Activities tabs. */
@RunWith(RobolectricTestRunner::class)
class BatchListTest {

    private val app = BatchTestKit.context

    @Before
    fun setUp() {
        TestSession.reset()
    }

    @Test
    fun listsActiveBatchesWithClosedOnesApartAndOpensOne() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm").id
        val open = saveBatch("Open Flock", user.id, farm)
        saveBatch("Old Flock", user.id, farm, status = "closed")

        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        val list = home.findViewById<RecyclerView>(R.id.batch_list)
        waitUntil { rows(list).map { texts(it)[0] }.containsAll(listOf("Open Flock", "Old Flock")) }
        val shown = rows(list).map { texts(it)[0] }
        val closed = shown.indexOf("Closed Batches")
        assertEquals("Active Batches ( ${closed - 1} )", shown[0])
        assertTrue(shown.indexOf("Open Flock") in 1 until closed)
        assertTrue(shown.indexOf("Old Flock") > closed)

        TestSession.tapRow(list, "Open Flock")
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(BatchHomeActivity::class.java.name, opened.component!!.className)
        assertEquals(open.id, opened.getStringExtra("batch_id"))
    }

    @Test
    fun activitiesTabShowsTheFarmsLogNewestFirstAndLoadsMoreOnScroll() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm").id
        val logs = FirebaseFirestore.getInstance().collection("farms").document(farm).collection("logs")
        for (minute in 0 until 35) {
            val log = ActivityLog("log-$minute", "added", "record $minute", "Ann", null, "2024-03-01 10:%02d:00".format(minute))
            log.batchName = "Flock A"
            logs.document(log.id).set(log)
        }

        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        home.findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(0).performClick()
        val list = home.findViewById<RecyclerView>(R.id.list)
        waitUntil { list.adapter!!.itemCount == 30 }
        assertEquals(listOf("Ann added record 34: Flock A", "01/03/2024 10:34 AM"), texts(rows(list)[0]))
        assertEquals("Ann added record 33: Flock A", texts(rows(list)[1])[0])

        list.scrollToPosition(29)
        waitUntil { list.adapter!!.itemCount == 35 }
        assertEquals("Ann added record 0: Flock A", texts(rows(list).last())[0])
    }
}
