/*
 * Opens the closed-batches screen for a signed-in user with one open and one closed batch in the
 * same farm. It checks that only the closed batch is listed, under a header row, and that tapping
 * it starts the batch home with its id.
 */
package com.sydarix.app.activities.batch

import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.TestSession.texts
import com.sydarix.app.TestSession.waitUntil
import com.sydarix.app.activities.batch.BatchTestKit.rows
import com.sydarix.app.activities.batch.BatchTestKit.saveBatch
import com.sydarix.app.data.preferences.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The closed batches, opened as the home screen's menu opens them. */
@RunWith(RobolectricTestRunner::class)
class ArchivedBatchesActivityTest {

    private val app = BatchTestKit.context

    @Before
    fun setUp() {
        TestSession.reset()
    }

    @Test
    fun listsClosedBatchesAndOpensOne() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm").id
        saveBatch("Open Flock", user.id, farm)
        val closed = saveBatch("Old Flock", user.id, farm, status = "closed")

        val screen = TestSession.open<ArchivedBatchesActivity> { ArchivedBatchesActivity.start(it, PreferenceUtils.farmId) }
        val list = screen.findViewById<RecyclerView>(R.id.batch_list)
        // Two rows are the header plus the single closed batch; the open batch saved above must
        // not add a third.
        waitUntil { rows(list).size == 2 }
        assertEquals("Closed Batches", texts(rows(list)[0])[0])
        assertEquals("Old Flock", texts(rows(list)[1])[0])

        // Index 1 is the batch row, since index 0 is the header; its click should start
        // BatchHomeActivity with the id under "batch_id".
        rows(list)[1].performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(BatchHomeActivity::class.java.name, opened.component!!.className)
        assertEquals(closed.id, opened.getStringExtra("batch_id"))
    }
}
