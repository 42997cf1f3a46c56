package com.sydarix.app.records

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.activities.DeathActivity
import com.sydarix.app.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A batch's mortality screen, opened as the batch home opens it: empty at first, a form without a
 * count refused, then a death added, edited and deleted, with the total following.
 */
@RunWith(RobolectricTestRunner::class)
class DeathTest {

    @Test
    fun deathsAreAddedEditedAndDeleted() {
        val dob = daysAgo(7)
        val batch = savedBatch(dob, 100)

        val home = host()
        DeathActivity.start(home, batch.id, batch.name, batch.date!!, batch.closeDate)
        val activity = launched(home, DeathActivity::class.java)
        val summary = activity.findViewById<View>(R.id.record_summary)
        val messageView = activity.findViewById<View>(R.id.message_view)
        val count = activity.findViewById<EditText>(R.id.death_input_count)
        val save = activity.findViewById<View>(R.id.death_save)
        val list = activity.findViewById<RecyclerView>(R.id.death_list)
        // Today is day 7 of age: open it in the timeline and give its death rows.
        fun todaysDeaths(): RecyclerView {
            val today = list.row(timelinePosition(7))
            if (!today.findViewById<ExpandableLayout>(R.id.details_expansion).isExpanded) {
                today.findViewById<View>(R.id.section_item_container).performClick()
            }
            val entries = today.findViewById<RecyclerView>(R.id.items_list)
            waitFor("today's deaths") { entries.childCount > 0 }
            return entries
        }
        waitFor("the empty state") { messageView.visibility == View.VISIBLE }

        // A form without a count is refused with its error.
        activity.findViewById<View>(R.id.add_death_fab).performClick()
        val panel = activity.findViewById<ExpandableLayout>(R.id.death_form_panel)
        waitFor("the form") { panel.isExpanded }
        save.performClick()
        assertEquals("Please add how many died.", activity.findViewById<TextInputLayout>(R.id.death_label_count).error)

        count.setText("5")
        activity.findViewById<EditText>(R.id.death_input_reason).setText("Coccidiosis")
        save.performClick()
        waitFor("the total") { summary.text(R.id.record_summary) == "Total: 05 Birds" }
        assertEquals(View.GONE, messageView.visibility)
        val added = todaysDeaths().getChildAt(0)
        assertEquals("05", added.text(R.id.death_textView_count))
        assertEquals("Cause: Coccidiosis", added.text(R.id.death_textView_reason))

        // Edit it: the form opens with the record, and it stays one record.
        added.findViewById<View>(R.id.death_button_edit).performClick()
        waitFor("the record in the form") { count.text.toString() == "5" }
        count.setText("7")
        save.performClick()
        waitFor("the edit") { summary.text(R.id.record_summary) == "Total: 07 Birds" }
        assertEquals("07", todaysDeaths().getChildAt(0).text(R.id.death_textView_count))
        assertEquals(1.0, number("SELECT COUNT(*) FROM deaths WHERE batchId = ?", batch.id), 0.0)

        // Delete it through the snackbar's action.
        todaysDeaths().getChildAt(0).findViewById<View>(R.id.death_button_delete).performClick()
        waitFor("the snackbar") { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor("the empty state again") { messageView.visibility == View.VISIBLE }
        assertEquals(0.0, number("SELECT COUNT(*) FROM deaths WHERE batchId = ?", batch.id), 0.0)
    }
}
