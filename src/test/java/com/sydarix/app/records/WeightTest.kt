/*
 * Two weighings are seeded for day 9 through the weight repository, and the test waits until the
 * remote holds each of them so that the screen's first load can see them. The test then drives
 * WeightActivity's form and lists by clicks. Each step is checked twice: once by the averages that
 * the summary and the day-9 row show, and once by a COUNT over the batch's rows in the local
 * weights table, which tells an edit apart from a second insert.
 */
package com.sydarix.app.records

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.activities.WeightActivity
import com.sydarix.app.data.models.Weight
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.texts
import com.sydarix.app.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A batch's body-weight screen, opened as the batch home opens it: the day's average against the
 * aim; a form with an empty weight is refused; a record is added, edited (it stays one record) and
 * deleted.
 */
@RunWith(RobolectricTestRunner::class)
class WeightTest {

    @Test
    fun weightsAreShownCheckedAddedEditedAndDeleted() {
        val dob = daysAgo(12)
        val batch = savedBatch(dob, 200)
        val repo = RepositoryUtils.getWeightRepository(context)
        val weighings = listOf(1.2f, 1.4f).map { Weight(batchId = batch.id, weight = it, date = day(dob, 9), batchCount = 200) }
        weighings.forEach { repo.createWeight(it) }
        waitFor("the weighings") { weighings.all { remoteHas("weight", it.id) } }

        val home = host()
        WeightActivity.start(home, batch.id, batch.name, batch.date!!, 200, batch.closeDate, batch.type)
        val activity = launched(home, WeightActivity::class.java)
        val summary = activity.findViewById<View>(R.id.record_summary)
        val list = activity.findViewById<RecyclerView>(R.id.weightRecyclerView)
        // This is a function, not a value, so the row view is looked up again on each call; the
        // list may rebind or replace it after every reload.
        fun dayRow() = list.row(timelinePosition(9))

        // Weighings of 1.2 and 1.4 average 1.3, which the screen shows as 1300 gm.
        waitFor("the average") { summary.text(R.id.record_summary) == "Avg: 1300 gm" }
        waitFor("the day's average") { dayRow().text(R.id.total_quantity_textView) == "Avg 1300 gm" }
        // Broiler weight aim for day 9.
        assertEquals("Aim 269 gm", dayRow().text(R.id.weight_aim_text))

        // An empty weight is refused and nothing is saved.
        activity.findViewById<View>(R.id.add_weight_fab).performClick()
        val panel = activity.findViewById<ExpandableLayout>(R.id.weight_form_panel)
        waitFor("the form") { panel.isExpanded }
        activity.findViewById<View>(R.id.weight_save).performClick()
        assertEquals("Add valid weight", activity.findViewById<TextInputLayout>(R.id.weight_label_count).error)
        assertEquals(true, panel.isExpanded)
        // The count is read as a Double, hence the 0.0 delta; it is still 2, so the refused save
        // wrote nothing.
        assertEquals(2.0, number("SELECT COUNT(*) FROM weights WHERE batchId = ?", batch.id), 0.0)

        // A weight in grams is added for day 9.
        activity.findViewById<EditText>(R.id.weight_input_date).setText(day(dob, 9))
        activity.findViewById<EditText>(R.id.weight_input_count).setText("1500")
        activity.findViewById<View>(R.id.weight_save).performClick()
        // 1367 is (1200 + 1400 + 1500) / 3 = 1366.7 rounded, so the seeded 1.2 and 1.4 count here
        // as 1200 and 1400 gm.
        waitFor("the new average") { summary.text(R.id.record_summary) == "Avg: 1367 gm" }
        waitFor("the day's new average") { dayRow().text(R.id.total_quantity_textView) == "Avg 1367 gm" }

        // Edit it to 1800 gm: still three records.
        dayRow().findViewById<View>(R.id.section_item_container).performClick()
        val entries = dayRow().findViewById<RecyclerView>(R.id.items_list)
        waitFor("the day's entries") { entries.childCount == 3 }
        (0 until entries.childCount).map { entries.getChildAt(it) }.first { it.text(R.id.death_textView_count) == "1500 gm" }
            .findViewById<View>(R.id.death_button_edit).performClick()
        val grams = activity.findViewById<EditText>(R.id.weight_input_count)
        // The edit button loads the record into the same form, and its weight comes back as the
        // float text 1500.0.
        waitFor("the record in the form") { grams.text.toString() == "1500.0" }
        grams.setText("1800")
        activity.findViewById<View>(R.id.weight_save).performClick()
        // (1200 + 1400 + 1800) / 3 = 1466.7, shown as 1467.
        waitFor("the edit") { summary.text(R.id.record_summary) == "Avg: 1467 gm" }
        // There are still 3 rows, so saving the loaded record updated it instead of adding a
        // fourth.
        assertEquals(3.0, number("SELECT COUNT(*) FROM weights WHERE batchId = ?", batch.id), 0.0)

        // Delete it through the snackbar's action.
        dayRow().findViewById<View>(R.id.section_item_container).performClick()
        // The day's entry list is fetched again after the row is reopened, rather than reusing the
        // earlier view.
        val shown = dayRow().findViewById<RecyclerView>(R.id.items_list)
        waitFor("the edited entry") { shown.texts().contains("1800 gm") }
        (0 until shown.childCount).map { shown.getChildAt(it) }.first { it.text(R.id.death_textView_count) == "1800 gm" }
            .findViewById<View>(R.id.death_button_delete).performClick()
        waitFor("the snackbar") { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // Once the 1800 gm record is gone, only the two seeded weighings remain, so the average is
        // back to 1300.
        waitFor("the deletion") { summary.text(R.id.record_summary) == "Avg: 1300 gm" }
        assertEquals(2.0, number("SELECT COUNT(*) FROM weights WHERE batchId = ?", batch.id), 0.0)
    }
}
