/*
 * Drives the water screen under Robolectric, from a saved batch and one saved water record at age
 * 9. Each add, edit and delete goes through the form or the day's nested list. The test then waits
 * for the summary total and checks the stored row count with number(). The steps build on each
 * other's totals. The last step shows that after an edit the form saves a new record rather than
 * overwriting the edited one.
 */
package com.sydarix.app.records

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.activities.WaterActivity
import com.sydarix.app.data.models.Water
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.texts
import com.sydarix.app.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A batch's water screen, opened as the batch home opens it: the day's average per bird and the
 * total, then a record added, edited (it stays one record) and deleted.
 */
@RunWith(RobolectricTestRunner::class)
class WaterTest {

    @Test
    fun waterIsShownAddedEditedAndDeleted() {
        val dob = daysAgo(12)
        val batch = savedBatch(dob, 200)
        // 40 Ltr at age 9 over 200 birds: 40000 ml / 200 = 200 ml, the first average checked.
        val first = Water(batchId = batch.id, date = day(dob, 9), quantity = 40f, batchCount = 200)
        RepositoryUtils.getWaterRepository(context).createWater(first)
        // Waits until the record is in the remote water collection before the screen opens.
        waitFor("the first water") { remoteHas("water", first.id) }

        val home = host()
        WaterActivity.start(home, batch.id, batch.name, batch.date!!, 200, batch.closeDate)
        val activity = launched(home, WaterActivity::class.java)
        val summary = activity.findViewById<View>(R.id.record_summary)
        val list = activity.findViewById<RecyclerView>(R.id.waterList)
        // Position 11: the second week's header at 8, then ages 7, 8 and 9.
        fun dayRow() = list.row(timelinePosition(9))

        waitFor("the total") { summary.text(R.id.record_summary) == "Total: 40.0 Ltr" }
        // 40 litres for 200 birds.
        waitFor("the day's average") { dayRow().text(R.id.total_quantity_textView) == "Avg 200 ml" }
        // Age 9 shows as Day 10.
        assertEquals("Day 10", dayRow().text(R.id.day_textView))

        // Add a second record for the same day with the add button.
        activity.findViewById<View>(R.id.add_water_fab).performClick()
        val panel = activity.findViewById<ExpandableLayout>(R.id.water_form_panel)
        waitFor("the form") { panel.isExpanded }
        // The date is typed in, so the record falls on the same day row as the first one.
        activity.findViewById<EditText>(R.id.water_input_date).setText(day(dob, 9))
        activity.findViewById<EditText>(R.id.water_input_quantity).setText("20")
        activity.findViewById<View>(R.id.water_save).performClick()
        // 40 + 20 = 60 Ltr.
        waitFor("the second record") { summary.text(R.id.record_summary) == "Total: 60.0 Ltr" }
        // 60 Ltr over 200 birds: 60000 / 200 = 300 ml.
        waitFor("the new average") { dayRow().text(R.id.total_quantity_textView) == "Avg 300 ml" }
        assertEquals("60.0 Ltr", dayRow().text(R.id.timeline_item_total))

        // Edit it: still two records, with the new quantity.
        dayRow().findViewById<View>(R.id.section_item_container).performClick()
        val entries = dayRow().findViewById<RecyclerView>(R.id.items_list)
        // Both records of age 9 are listed under the expanded row.
        waitFor("the day's entries") { entries.childCount == 2 }
        (0 until entries.childCount).map { entries.getChildAt(it) }.first { it.text(R.id.death_textView_count) == "20.0 Ltr" }
            .findViewById<View>(R.id.death_button_edit).performClick()
        val quantity = activity.findViewById<EditText>(R.id.water_input_quantity)
        // The stored float shows as "20.0".
        waitFor("the record in the form") { quantity.text.toString() == "20.0" }
        quantity.setText("30")
        activity.findViewById<View>(R.id.water_save).performClick()
        // 40 + 30 = 70 Ltr with the count still 2, so the edit replaced the 20 Ltr record.
        waitFor("the edit") { summary.text(R.id.record_summary) == "Total: 70.0 Ltr" }
        assertEquals(2.0, number("SELECT COUNT(*) FROM water WHERE batchId = ?", batch.id), 0.0)

        // Delete the first record through the snackbar's action.
        dayRow().findViewById<View>(R.id.section_item_container).performClick()
        val shown = dayRow().findViewById<RecyclerView>(R.id.items_list)
        // Waits until the rebound nested list shows both current quantities before the 40 Ltr
        // entry is searched for.
        waitFor("the day's entries again") { shown.texts().containsAll(listOf("40.0 Ltr", "30.0 Ltr")) }
        (0 until shown.childCount).map { shown.getChildAt(it) }.first { it.text(R.id.death_textView_count) == "40.0 Ltr" }
            .findViewById<View>(R.id.death_button_delete).performClick()
        waitFor("the snackbar") { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // 70 - 40 leaves 30 Ltr.
        waitFor("the deletion") { summary.text(R.id.record_summary) == "Total: 30.0 Ltr" }
        assertEquals(1.0, number("SELECT COUNT(*) FROM water WHERE batchId = ?", batch.id), 0.0)

        // A record added after the edit is a new one; the edited record stays.
        activity.findViewById<View>(R.id.add_water_fab).performClick()
        waitFor("the form again") { panel.isExpanded }
        activity.findViewById<EditText>(R.id.water_input_date).setText(day(dob, 9))
        activity.findViewById<EditText>(R.id.water_input_quantity).setText("5")
        activity.findViewById<View>(R.id.water_save).performClick()
        // 30 + 5 = 35 Ltr with two rows, so the edited 30 Ltr record was kept alongside the new
        // one.
        waitFor("the record after the edit") { summary.text(R.id.record_summary) == "Total: 35.0 Ltr" }
        assertEquals(2.0, number("SELECT COUNT(*) FROM water WHERE batchId = ?", batch.id), 0.0)
    }
}
