/*
 * Covers the home screen's batch list and activity log against data made through the app's
 * repositories and saveBatch. The list is read as the first text of each row through names, so
 * header rows appear as entries such as "Active Batches ( 1 )" or "Closed Batches". Changes made
 * on other screens (closing, editing, deleting, leaving a shared batch, switching farms) are
 * followed by waiting on the home list, and some tests sync and reopen it to check the result
 * holds. The last test writes a farm's log into Firestore and checks paging as the list scrolls.
 */
package com.sydarix.app.activities.batch

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.TestSession.texts
import com.sydarix.app.TestSession.waitUntil
import com.sydarix.app.activities.batch.BatchTestKit.farmList
import com.sydarix.app.activities.batch.BatchTestKit.rows
import com.sydarix.app.activities.batch.BatchTestKit.saveBatch
import com.sydarix.app.data.models.ActivityLog
import com.sydarix.app.data.models.Batch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        // Rows load after the screen opens, so both batch names are waited for before the whole
        // list is read once.
        waitUntil { rows(list).map { texts(it)[0] }.containsAll(listOf("Open Flock", "Old Flock")) }
        val shown = rows(list).map { texts(it)[0] }
        // The list reads as a header, the active batches, a second header, then the closed ones;
        // with one open batch the closed header sits at index 2, so the first header must read
        // "Active Batches ( 1 )".
        val closed = shown.indexOf("Closed Batches")
        assertEquals("Active Batches ( ${closed - 1} )", shown[0])
        assertTrue(shown.indexOf("Open Flock") in 1 until closed)
        assertTrue(shown.indexOf("Old Flock") > closed)

        // tapRow clicks the row whose texts include the name and idles the looper, so the click's
        // intent is recorded.
        TestSession.tapRow(list, "Open Flock")
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(BatchHomeActivity::class.java.name, opened.component!!.className)
        assertEquals(open.id, opened.getStringExtra("batch_id"))
    }

    @Test
    fun closingABatchLeavesTheOtherOneActive() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm").id
        saveBatch("Open Flock", user.id, farm)
        val closing = saveBatch("Old Flock", user.id, farm)
        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        waitUntil { names(home).containsAll(listOf("Open Flock", "Old Flock")) }

        // The close happens on a separate details screen; the home list, still open, is expected
        // to update without being reopened.
        confirmInDetails(closing, R.id.action_archive_batch)
        waitUntil { BatchTestKit.stored(closing.id)?.status == "closed" }

        val expected = listOf("Active Batches ( 1 )", "Open Flock", "Closed Batches", "Old Flock")
        waitUntil { names(home) == expected }
        // After syncAll, a newly opened list must still show the same order, so the close holds
        // after a sync.
        assertTrue(TestSession.syncAll(app))
        val relaunched = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        waitUntil { names(relaunched) == expected }
    }

    @Test
    fun anEditedBatchStaysListed() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm").id
        saveBatch("Open Flock", user.id, farm)
        val edited = saveBatch("Old Name", user.id, farm)
        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        // Three rows are the header plus the two active batches.
        waitUntil { names(home).size == 3 }

        val form = TestSession.open<BatchFormActivity> { BatchFormActivity.start(it, edited.id) }
        waitUntil { form.findViewById<EditText>(R.id.batch_input_name).text.toString() == "Old Name" }
        form.findViewById<EditText>(R.id.batch_input_name).setText("New Name")
        form.findViewById<Button>(R.id.batch_save_btn).performClick()
        // The names are compared sorted because the edited row may move; "Active Batches ( 2 )"
        // sorts before "New Name", which sorts before "Open Flock".
        val expected = listOf("Active Batches ( 2 )", "New Name", "Open Flock")
        waitUntil { names(home).sorted() == expected }
        // The sync must not bring back the old name or add a second row.
        assertTrue(TestSession.syncAll(app))
        assertEquals(expected, names(home).sorted())
    }

    @Test
    fun theListShowsOnlyTheChosenFarmsBatches() {
        val user = TestSession.newUser(app)
        // Hill Farm is created last, so newFarm leaves it as the current farm and only its flock
        // is listed at start.
        val valley = TestSession.newFarm(app, user.id, "Valley Farm").id
        saveBatch("Valley Flock", user.id, valley)
        val hill = TestSession.newFarm(app, user.id, "Hill Farm").id
        saveBatch("Hill Flock", user.id, hill)
        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        waitUntil { "Hill Flock" in names(home) }
        assertFalse("Valley Flock" in names(home))

        // From the Batches tab, then back from the Farm tab.
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav)
        // Each pass picks a farm from a different tab, first Batches and then Farm, taps it in the
        // farm list, and returns to Batches to see only that farm's flock.
        for ((tab, farm, shown) in listOf(Triple(1, "Valley Farm", "Valley Flock"), Triple(2, "Hill Farm", "Hill Flock"))) {
            tabs.getChildAt(tab).performClick()
            shadowOf(home).clickMenuItem(R.id.action_farms)
            // Two rows means both farms have loaded before one is tapped.
            waitUntil { farmList(home)?.childCount == 2 }
            TestSession.tapRow(farmList(home)!!, farm)
            tabs.getChildAt(1).performClick()
            waitUntil { names(home) == listOf("Active Batches ( 1 )", shown) }
        }
    }

    @Test
    fun aMemberSeesTheBatchSharedWithHimBesideHisOwnUntilHeLeavesIt() {
        // Ann registers last and so is signed in while her farm and batches are made; Bob is then
        // added as a Worker on one of her two batches.
        val bob = TestSession.newUser(app, "Bob")
        val ann = TestSession.newUser(app, "Ann")
        val annFarm = TestSession.newFarm(app, ann.id, "Hill Farm").id
        val shared = saveBatch("Shared Flock", ann.id, annFarm)
        saveBatch("Ann Flock", ann.id, annFarm)
        BatchTestKit.addMember(shared, bob, "Worker")
        val annHome = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        // Ann logs out through the menu, as a user would, before Bob signs in.
        shadowOf(annHome).clickMenuItem(R.id.action_logout)
        BatchTestKit.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { annHome.isFinishing }

        BatchTestKit.login(bob)
        saveBatch("Bob Flock", bob.id, TestSession.newFarm(app, bob.id, "Bob Farm").id)
        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        // Bob sees his own batch and the shared one but not Ann Flock, which gives two active
        // batches.
        waitUntil { names(home).sorted() == listOf("Active Batches ( 2 )", "Bob Flock", "Shared Flock") }

        val details = TestSession.open<BatchDetailsActivity> {
            BatchDetailsActivity.start(it, shared.id, shared.name, shared.userId)
        }
        // Waiting for two user rows makes sure the member list has loaded before leaving is tried.
        waitUntil { rows(details.findViewById(R.id.batch_user_list)).size == 2 }
        details.findViewById<Button>(R.id.leave_batch_button).performClick()
        BatchTestKit.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peekNextStartedActivity looks without consuming, so the intent is still there for the
        // builder on the next line, which opens a new list from it.
        waitUntil { shadowOf(details).peekNextStartedActivity() != null }
        val after = Robolectric.buildActivity(BatchListActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        waitUntil { names(after) == listOf("Active Batches ( 1 )", "Bob Flock") }
    }

    @Test
    fun aFarmWithoutBatchesShowsNoRowsAlsoAfterItsLastOneIsDeleted() {
        val user = TestSession.newUser(app)
        // River Farm is made first and Hill Farm last, so Hill is current and River starts with no
        // batches.
        val river = TestSession.newFarm(app, user.id, "River Farm").id
        val hill = TestSession.newFarm(app, user.id, "Hill Farm").id
        saveBatch("Hill Flock", user.id, hill)
        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        waitUntil { names(home) == listOf("Active Batches ( 1 )", "Hill Flock") }

        shadowOf(home).clickMenuItem(R.id.action_farms)
        waitUntil { farmList(home)?.childCount == 2 }
        TestSession.tapRow(farmList(home)!!, "River Farm")
        val message = home.findViewById<View>(R.id.message_view)
        // An empty farm shows message_view and no rows at all, not even a header.
        waitUntil { message.visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), names(home))

        // A batch saved while the list shows River Farm should appear without the screen being
        // reopened.
        val solo = saveBatch("River Solo", user.id, river)
        waitUntil { names(home) == listOf("Active Batches ( 1 )", "River Solo") }
        confirmInDetails(solo, R.id.action_delete_batch)
        // Deleting the farm's only batch must bring the message back and also remove the header
        // row.
        waitUntil { message.visibility == View.VISIBLE && names(home).isEmpty() }
    }

    /** Opens the batch's details screen and confirms one of its menu's actions. */
    private fun confirmInDetails(batch: Batch, action: Int) {
        val details = TestSession.open<BatchDetailsActivity> {
            BatchDetailsActivity.start(it, batch.id, batch.name, batch.userId)
        }
        val menu = details.findViewById<Toolbar>(R.id.toolbar).menu
        // The action is waited for until it is visible, because the menu can change once the
        // details screen has loaded the batch.
        waitUntil { menu.findItem(action).isVisible }
        menu.performIdentifierAction(action, 0)
        BatchTestKit.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Takes the first text of each row, which is the title for a batch row and the label for a
     * header row.
     */
    private fun names(home: BatchListActivity) = rows(home.findViewById(R.id.batch_list)).map { texts(it)[0] }

    @Test
    fun activitiesTabShowsTheFarmsLogNewestFirstAndLoadsMoreOnScroll() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm").id
        // Writes 35 entries straight to the farm's logs collection, one minute apart, so time
        // order matches number order.
        val logs = FirebaseFirestore.getInstance().collection("farms").document(farm).collection("logs")
        for (minute in 0 until 35) {
            val log = ActivityLog("log-$minute", "added", "record $minute", "Ann", null, "2024-03-01 10:%02d:00".format(minute))
            log.batchName = "Flock A"
            logs.document(log.id).set(log)
        }

        val home = TestSession.open<BatchListActivity> { BatchListActivity.start(it) }
        home.findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(0).performClick()
        val list = home.findViewById<RecyclerView>(R.id.list)
        // The first page holds 30 entries; the remaining 5 arrive only after scrolling.
        waitUntil { list.adapter!!.itemCount == 30 }
        // Newest first: record 34 at 10:34 heads the list, shown as actor, verb, description and
        // batch name, with the time given day first in 12-hour form.
        assertEquals(listOf("Ann added record 34: Flock A", "01/03/2024 10:34 AM"), texts(rows(list)[0]))
        assertEquals("Ann added record 33: Flock A", texts(rows(list)[1])[0])

        // Scrolling to the last loaded position, index 29, should load the rest, bringing the
        // count to 35 with record 0, the oldest, at the end.
        list.scrollToPosition(29)
        waitUntil { list.adapter!!.itemCount == 35 }
        assertEquals("Ann added record 0: Flock A", texts(rows(list).last())[0])
    }
}
