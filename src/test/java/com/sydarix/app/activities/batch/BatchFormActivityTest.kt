/*
 * Opens the batch form through its start helper, with a null id for a new batch or an id to edit
 * one, fills its fields and presses save. The first test checks that an empty name and quantity
 * keep the form open, with errors on those two fields only. The second creates a batch and reads
 * it back from the Room database off the main thread through io. It then closes the batch directly
 * through the batch repository, edits its name in the form, and checks that the other stored
 * fields survive the save.
 */
package com.sydarix.app.activities.batch

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.TestSession
import com.sydarix.app.TestSession.waitUntil
import com.sydarix.app.activities.batch.BatchTestKit.io
import com.sydarix.app.activities.batch.BatchTestKit.stored
import com.sydarix.app.data.local.db.BManagerDatabase
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.ui.components.BatchTypePicker
import com.sydarix.app.ui.components.DatePickerEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The batch form, opened as the home screen's new-batch button and the details menu open it. */
@RunWith(RobolectricTestRunner::class)
class BatchFormActivityTest {

    private val app = BatchTestKit.context

    @Before
    fun setUp() {
        TestSession.reset()
    }

    /**
     * Fills every field with valid values except the two passed in, so a test can blank just the
     * name and quantity; the date is typed as yyyy-MM-dd.
     */
    private fun BatchFormActivity.fill(name: String, quantity: String) {
        findViewById<EditText>(R.id.batch_input_name).setText(name)
        findViewById<DatePickerEditText>(R.id.batch_input_date).setText("2024-03-01")
        findViewById<EditText>(R.id.batch_input_supplier).setText("Hatchery")
        findViewById<EditText>(R.id.batch_input_quantity).setText(quantity)
        findViewById<EditText>(R.id.batch_input_rate).setText("1.5")
        findViewById<BatchTypePicker>(R.id.batch_input_type).setText("Layers")
        findViewById<EditText>(R.id.batch_input_age).setText("3")
    }

    @Test
    fun refusesAFormWithoutNameOrQuantity() {
        val user = TestSession.newUser(app)
        TestSession.newFarm(app, user.id, "Hill Farm")
        val form = TestSession.open<BatchFormActivity> { BatchFormActivity.start(it, null) }
        form.fill("", "")
        form.findViewById<Button>(R.id.batch_save_btn).performClick()

        assertFalse(form.isFinishing)
        assertNotNull(form.findViewById<TextInputLayout>(R.id.batch_label_name).error)
        assertNotNull(form.findViewById<TextInputLayout>(R.id.batch_label_quantity).error)
        // Rate was filled with 1.5, so a null error here shows that validation marks only the
        // empty fields.
        assertNull(form.findViewById<TextInputLayout>(R.id.batch_label_rate).error)
    }

    @Test
    fun createsABatchAndEditsIt() {
        val user = TestSession.newUser(app)
        val farm = TestSession.newFarm(app, user.id, "Hill Farm").id
        val form = TestSession.open<BatchFormActivity> { BatchFormActivity.start(it, null) }
        assertEquals("New Batch", form.title)
        form.fill("Flock A", "500")
        form.findViewById<Button>(R.id.batch_save_btn).performClick()

        // The form finishes after saving, but the row reaches Room on another thread, so the DAO
        // is polled for it separately.
        waitUntil { form.isFinishing }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val dao = BManagerDatabase.getInstance(app).batchDao()
        waitUntil { io { dao.getAllBatches(farm) }.isNotEmpty() }
        // single() also proves that one save made exactly one row.
        val created = io { dao.getAllBatches(farm) }.single()
        assertEquals("Flock A", created.name)
        // The quantity typed as the text "500" is stored as the number 500.
        assertEquals(500, created.quantity)
        assertEquals("Layers", created.type)
        assertEquals(user.id, created.userId)

        // A closed batch keeps its close date through an edit
        created.status = "closed"
        created.closeDate = "2024-04-01"
        // The close goes through the repository instead of the form, so the edit below must carry
        // over a close date the form itself was never given.
        RepositoryUtils.getBatchRepo(app).updateBatch(created)
        waitUntil { stored(created.id)?.closeDate == "2024-04-01" }

        val edit = TestSession.open<BatchFormActivity> { BatchFormActivity.start(it, created.id) }
        assertEquals("Update Batch", edit.title)
        // The fields fill only after the stored batch loads, so the name is waited for before it
        // is changed; a change made earlier could be overwritten by the load.
        waitUntil { edit.findViewById<EditText>(R.id.batch_input_name).text.toString() == "Flock A" }
        assertEquals("500", edit.findViewById<EditText>(R.id.batch_input_quantity).text.toString())
        edit.findViewById<EditText>(R.id.batch_input_name).setText("Flock B")
        edit.findViewById<Button>(R.id.batch_save_btn).performClick()

        waitUntil { edit.isFinishing && stored(created.id)?.name == "Flock B" }
        // Only the name was changed; quantity, farm, member list and close date must come through
        // the save unchanged.
        assertEquals(500, stored(created.id)!!.quantity)
        assertEquals(farm, stored(created.id)!!.farmId)
        assertEquals(listOf(user.id), stored(created.id)!!.users)
        assertEquals("2024-04-01", stored(created.id)!!.closeDate)
    }
}
