/*
 * Drives the batch details screen and the add-user screen under Robolectric, checking both what
 * the people list shows and what Room holds for each member through BatchTestKit.storedUsers.
 * Every test makes its own accounts, farm and batch after setUp, so the tests do not depend on
 * each other's order. Adding a person takes two dialogs: addByEmail fills and confirms the email
 * dialog, waits for the next dialog, and pickRole then clicks a role in it. Checks on stored data
 * go through waitUntil, because those writes land on another thread after the click returns.
 */
package com.sydarix.app.activities.batch

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.TestSession.texts
import com.sydarix.app.TestSession.waitUntil
import com.sydarix.app.activities.batch.BatchTestKit.latestDialog
import com.sydarix.app.activities.batch.BatchTestKit.rows
import com.sydarix.app.activities.batch.BatchTestKit.saveBatch
import com.sydarix.app.activities.batch.BatchTestKit.storedUsers
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.User
import com.sydarix.app.ui.components.RoleTextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The people of a batch, on the details screen and on the add-user screen. */
@RunWith(RobolectricTestRunner::class)
class BatchUsersTest {

    /**
     * The Robolectric application, passed to TestSession when it makes users and farms.
     */
    private val app = BatchTestKit.context

    @Before
    fun setUp() {
        // Runs before each test; each test then builds its own users and batch from this starting
        // point.
        TestSession.reset()
    }

    /** Types the email into the add dialog, then picks the role in the dialog that follows. */
    private fun addByEmail(email: String, role: String) {
        // Kept so the wait below can tell when a different dialog, the role picker, has replaced
        // it.
        val emailDialog = latestDialog()
        emailDialog.findViewById<EditText>(R.id.dialog_input)!!.setText(email)
        emailDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // This compares identity: until the screen has handled the email, the email dialog is
        // still the latest one, and picking a role then would click the wrong dialog.
        waitUntil { latestDialog() !== emailDialog }
        pickRole(role)
    }

    /**
     * The position clicked is the role's index in BatchUser.ROLES, so the picker is expected to
     * list roles in that order; "Worker" and "Guest" must both be entries there.
     */
    private fun pickRole(role: String) {
        latestDialog().listView.performItemClick(null, BatchUser.ROLES.indexOf(role), 0)
    }

    /**
     * Gives null when the user has no stored row for the batch; singleOrNull also gives null if
     * two rows match, so a duplicate row fails any wait that expects a role.
     */
    private fun roleOf(batchId: String, user: User) =
        storedUsers(batchId).singleOrNull { it.userId == user.id }?.role

    @Test
    fun ownerAddsAPersonChangesTheRoleAndRemovesThem() {
        // Ann owns the batch; Bob is made first but is only added later, by email, through the
        // dialogs.
        val bob = TestSession.newUser(app, "Bob")
        val ann = TestSession.newUser(app, "Ann")
        val batch = saveBatch("Flock A", ann.id, TestSession.newFarm(app, ann.id, "Hill Farm").id)
        val screen = TestSession.open<BatchDetailsActivity> {
            BatchDetailsActivity.start(it, batch.id, batch.name, batch.userId)
        }
        val list = screen.findViewById<RecyclerView>(R.id.batch_user_list)
        // With only the owner on the batch, the people card is expected to stay hidden and no
        // leave button is shown.
        waitUntil { screen.findViewById<View>(R.id.users_card).visibility == View.GONE }
        assertEquals(View.GONE, screen.findViewById<Button>(R.id.leave_batch_button).visibility)

        val menu = screen.findViewById<Toolbar>(R.id.toolbar).menu
        // The add item is waited for before it is triggered, since it only shows once the screen
        // has loaded.
        waitUntil { menu.findItem(R.id.action_add_person).isVisible }
        menu.performIdentifierAction(R.id.action_add_person, 0)
        addByEmail(bob.email, "Worker")
        // Ann's owner row comes first and Bob's second, and the header counts both, giving "2
        // People".
        waitUntil { rows(list).size == 2 }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.users_card).visibility)
        assertEquals("2 People", screen.findViewById<TextView>(R.id.user_count_text).text.toString())
        assertEquals(listOf("Ann", ann.email, "Owner"), texts(rows(list)[0]))
        assertEquals(listOf("Bob", bob.email, "Worker"), texts(rows(list)[1]))
        // The people listeners rewrite the batch's rows on the disk thread just after an add.
        waitUntil { roleOf(batch.id, bob) == "Worker" }

        // Tapping the role label of Bob's row opens the same role picker that adding used.
        rows(list)[1].findViewById<RoleTextView>(R.id.batch_user_role_text).performClick()
        pickRole("Guest")
        // Both the stored role and the last text of Bob's row must read Guest before the test goes
        // on.
        waitUntil { roleOf(batch.id, bob) == "Guest" && texts(rows(list)[1]).last() == "Guest" }

        // A long press asks to remove Bob; confirming drops his stored row and shrinks the list to
        // Ann alone.
        rows(list)[1].performLongClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { roleOf(batch.id, bob) == null && rows(list).size == 1 }
    }

    @Test
    fun aMemberLeavesTheBatch() {
        val ann = TestSession.newUser(app, "Ann")
        val batch = saveBatch("Flock A", ann.id, TestSession.newFarm(app, ann.id, "Hill Farm").id)
        val bob = TestSession.newUser(app, "Bob")
        // Bob joins through the repository before the screen opens, so the list starts with two
        // rows.
        BatchTestKit.addMember(batch, bob, "Worker")

        val screen = TestSession.open<BatchDetailsActivity> {
            BatchDetailsActivity.start(it, batch.id, batch.name, batch.userId)
        }
        waitUntil { rows(screen.findViewById(R.id.batch_user_list)).size == 2 }
        val leave = screen.findViewById<Button>(R.id.leave_batch_button)
        // Unlike the owner test, this batch has a second member, and the leave button is expected
        // to show.
        assertEquals(View.VISIBLE, leave.visibility)
        leave.performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil { roleOf(batch.id, bob) == null }
        // After leaving, the screen is expected to start the batch list.
        assertEquals(BatchListActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun addUserScreenAddsAPerson() {
        val bob = TestSession.newUser(app, "Bob")
        val ann = TestSession.newUser(app, "Ann")
        val batch = saveBatch("Flock A", ann.id, TestSession.newFarm(app, ann.id, "Hill Farm").id)
        // Started with the batch's id and name; the name is expected as the action bar's subtitle.
        val screen = TestSession.open<AddUserActivity> { AddUserActivity.start(it, batch.id, batch.name) }
        assertEquals("Flock A", screen.supportActionBar!!.subtitle)

        screen.findViewById<FloatingActionButton>(R.id.add_batch_user_button).performClick()
        addByEmail(bob.email, "Worker")
        waitUntil { roleOf(batch.id, bob) == "Worker" }
        val list = screen.findViewById<RecyclerView>(R.id.batch_user_list)
        // Only Bob is listed on this screen; Ann, the owner, is not among its rows, unlike on the
        // details screen.
        waitUntil { rows(list).map { texts(it).first() } == listOf("Bob") }
    }
}
