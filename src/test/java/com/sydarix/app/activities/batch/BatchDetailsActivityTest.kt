/*
 * Opens the batch details screen the way the batch home does, through its start helper with id,
 * name and owner id, and waits for the name field to fill before any check. One test closes a
 * batch through the toolbar menu and confirms the dialog, then reopens it with the in-page button,
 * reading the stored row back after each step. The other signs in first as a member and then as
 * the owner. It checks that only the owner sees delete, and that using it finishes the screen and
 * removes the Firestore document.
 */
package com.sydarix.app.activities.batch

import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.TestSession.waitUntil
import com.sydarix.app.activities.batch.BatchTestKit.latestDialog
import com.sydarix.app.activities.batch.BatchTestKit.saveBatch
import com.sydarix.app.activities.batch.BatchTestKit.stored
import com.sydarix.app.data.models.Batch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The details of a batch, opened as the batch home's header card opens them. */
@RunWith(RobolectricTestRunner::class)
class BatchDetailsActivityTest {

    private val app = BatchTestKit.context

    @Before
    fun setUp() {
        TestSession.reset()
    }

    private fun open(batch: Batch): BatchDetailsActivity {
        val screen = TestSession.open<BatchDetailsActivity> {
            BatchDetailsActivity.start(it, batch.id, batch.name, batch.userId)
        }
        // The name text being set marks the batch as loaded; fields read before this could still
        // be empty.
        waitUntil { screen.findViewById<TextView>(R.id.batch_name_textView).text.isNotEmpty() }
        return screen
    }

    private fun BatchDetailsActivity.menu() = findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun showsTheBatchAndClosesAndReopensIt() {
        val user = TestSession.newUser(app)
        val batch = saveBatch("Flock A", user.id, TestSession.newFarm(app, user.id, "Hill Farm").id)

        val screen = open(batch)
        // The expected texts match the batch saveBatch builds when given only a name, a user and a
        // farm.
        assertEquals("500", screen.findViewById<TextView>(R.id.batch_quantity_textView).text.toString())
        assertEquals("Hatchery", screen.findViewById<TextView>(R.id.batch_supplier_textView).text.toString())
        assertEquals("Broilers", screen.findViewById<TextView>(R.id.batch_breed_textView).text.toString())
        assertEquals("01/03/2024", screen.findViewById<TextView>(R.id.batch_date_textView).text.toString())
        // The archive item is waited for before its title is read, because the menu can change
        // after the batch loads.
        waitUntil { screen.menu().findItem(R.id.action_archive_batch).isVisible }
        assertEquals("Close Batch", screen.menu().findItem(R.id.action_archive_batch).title)

        screen.menu().performIdentifierAction(R.id.action_archive_batch, 0)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The stored status is polled rather than read once, because the close is written off the
        // main thread.
        waitUntil { stored(batch.id)?.status == "closed" }
        assertEquals("Batch has been closed", ShadowToast.getTextOfLatestToast())
        // After a close, the screen starts the batch list.
        assertEquals(BatchListActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // A fresh screen on the now-closed batch titles the same menu item Re-open Batch; the page
        // button then sets the status back to normal.
        val again = open(stored(batch.id)!!)
        waitUntil { again.menu().findItem(R.id.action_archive_batch).title == "Re-open Batch" }
        again.findViewById<Button>(R.id.button_close_batch).performClick()
        waitUntil { stored(batch.id)?.status == "normal" }
        assertEquals(again.getString(R.string.re_open_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyTheOwnerMayDeleteTheBatch() {
        // Bob registers first and Ann last, and newUser leaves the new account signed in, so Ann's
        // farm and batch are created under her account before Bob is added as a Guest.
        val bob = TestSession.newUser(app, "Bob")
        val ann = TestSession.newUser(app, "Ann")
        val batch = saveBatch("Flock A", ann.id, TestSession.newFarm(app, ann.id, "Hill Farm").id)
        BatchTestKit.addMember(batch, bob, "Guest")

        // Signed in as a Guest member, Bob must not see the delete item.
        BatchTestKit.login(bob)
        val guestView = open(batch)
        waitUntil { guestView.findViewById<TextView>(R.id.batch_name).text == "Flock A" }
        assertFalse(guestView.menu().findItem(R.id.action_delete_batch).isVisible)

        BatchTestKit.login(ann)
        val ownerView = open(batch)
        waitUntil { ownerView.menu().findItem(R.id.action_delete_batch).isVisible }
        ownerView.menu().performIdentifierAction(R.id.action_delete_batch, 0)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil { ownerView.isFinishing }
        assertEquals("Batch has been deleted", ShadowToast.getTextOfLatestToast())
        // Each pass makes a fresh get, because the screen can finish before the document is gone
        // from Firestore.
        waitUntil {
            val remote = FirebaseFirestore.getInstance().collection("batches").document(batch.id).get()
            remote.isComplete && !remote.result!!.exists()
        }
    }
}
