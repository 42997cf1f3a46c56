/*
 * Drives the feeding screen under Robolectric, from a saved batch and one saved feeds record. The
 * screen is started from a plain host activity, and after each UI action the test waits for the
 * summary or the day's row before it queries the database with number(). The steps build on each
 * other: the add, the edit and the delete each start from the totals the previous step left. The
 * day's row is fetched again through dayRow() for each check, so it is the view holder bound at
 * that position at that moment.
 */
package com.sydarix.app.records

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.activities.feeds.FeedingActivity
import com.sydarix.app.activities.feeds.FeedsOldActivity
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.models.Feeds
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.texts
import com.sydarix.app.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A batch's feeding screen, opened as the batch home opens it: the day's average and aim, then a
 * record added from the day's row, edited (it stays one record) and deleted; the old-feeds screen
 * lists the batch's legacy feeding rows.
 */
@RunWith(RobolectricTestRunner::class)
class FeedingTest {

    @Test
    fun feedsAreShownAddedEditedAndDeleted() {
        val dob = daysAgo(12)
        // 200 birds: the day's per-bird averages below divide the day's total by this count.
        val batch = savedBatch(dob, 200)
        // Age 9 of the batch; 20 Kg over 200 birds is 20000 gm / 200 = 100 gm, the first average
        // checked below.
        val first = Feeds(batchId = batch.id, date = day(dob, 9), quantity = 20f, feedType = "Starter", batchCount = 200)
        RepositoryUtils.getFeedsRepo(context).createFeeds(first)
        // Waits until the record is in the remote feeding collection, so the screen opens with it
        // already saved.
        waitFor("the first feeds") { remoteHas("feeding", first.id) }

        val home = host()
        FeedingActivity.start(home, batch.id, batch.name, batch.date!!, 200, batch.closeDate, batch.type)
        val activity = launched(home, FeedingActivity::class.java)
        val summary = activity.findViewById<View>(R.id.record_summary)
        val list = activity.findViewById<RecyclerView>(R.id.feeds_list)
        // timelinePosition(9) = (9 / 7) * 8 + 1 + 9 % 7 = 8 + 1 + 2 = 11: the second week's header
        // sits at 8, then ages 7, 8 and 9.
        fun dayRow() = list.row(timelinePosition(9))

        waitFor("the total") { summary.text(R.id.record_summary) == "Total: 20.0 Kg" }
        waitFor("the day's average") { dayRow().text(R.id.total_quantity_textView) == "Avg 100 gm" }
        // The label is one more than the age: the record at age 9 shows as Day 10.
        assertEquals("Day 10", dayRow().text(R.id.day_textView))
        // Broiler feed aim for day 9, per bird.
        assertEquals("Aim 43 gm", dayRow().text(R.id.weight_aim_text))

        // Add from the day's row: the form opens on that day.
        dayRow().findViewById<View>(R.id.new_entry).performClick()
        val panel = activity.findViewById<ExpandableLayout>(R.id.feeds_form_panel)
        waitFor("the form") { panel.isExpanded }
        // The form's date comes from the row that was clicked, not from a dialog.
        assertEquals(day(dob, 9), activity.findViewById<EditText>(R.id.feeds_input_date).text.toString())
        activity.findViewById<EditText>(R.id.feeds_input_count).setText("10")
        activity.findViewById<EditText>(R.id.feeds_input_item).setText("Grower")
        activity.findViewById<View>(R.id.feeds_save).performClick()
        // 20 + 10 = 30 Kg.
        waitFor("the second record") { summary.text(R.id.record_summary) == "Total: 30.0 Kg" }
        // number() returns a Double, so counts are compared with a delta of 0.0.
        assertEquals(2.0, number("SELECT COUNT(*) FROM feeds WHERE batchId = ?", batch.id), 0.0)
        // 30 Kg over 200 birds: 30000 / 200 = 150 gm.
        waitFor("the new average") { dayRow().text(R.id.total_quantity_textView) == "Avg 150 gm" }
        assertEquals("30.0 Kg", dayRow().text(R.id.timeline_item_total))

        // Edit the new record from the day's list: it stays one record with the new quantity.
        dayRow().findViewById<View>(R.id.section_item_container).performClick()
        val entries = dayRow().findViewById<RecyclerView>(R.id.items_list)
        // Day 9 now holds the starter record and the grower record.
        waitFor("the day's entries") { entries.childCount == 2 }
        // Entries are picked by their quantity text rather than by position, because the test does
        // not check their order.
        fun entry(quantity: String) = (0 until entries.childCount).map { entries.getChildAt(it) }
            .first { it.text(R.id.death_textView_count) == quantity }
        entry("10.0 Kg").findViewById<View>(R.id.death_button_edit).performClick()
        val count = activity.findViewById<EditText>(R.id.feeds_input_count)
        // The form shows the stored float, so 10 appears as "10.0".
        waitFor("the record in the form") { count.text.toString() == "10.0" }
        assertEquals("Grower", activity.findViewById<EditText>(R.id.feeds_input_item).text.toString())
        count.setText("15")
        activity.findViewById<View>(R.id.feeds_save).performClick()
        // 20 + 15 = 35 Kg. The count below stays 2, so the save replaced the record instead of
        // adding one.
        waitFor("the edit") { summary.text(R.id.record_summary) == "Total: 35.0 Kg" }
        assertEquals(2.0, number("SELECT COUNT(*) FROM feeds WHERE batchId = ?", batch.id), 0.0)
        assertEquals(15.0, number("SELECT feeds FROM feeds WHERE batchId = ? AND type = 'Grower'", batch.id), 0.0)

        // Delete it through the snackbar's action.
        dayRow().findViewById<View>(R.id.section_item_container).performClick()
        // Waits until the nested list, bound again after the edit, shows the new quantity before
        // the entry is searched for.
        waitFor("the edited entry") { dayRow().findViewById<RecyclerView>(R.id.items_list).texts().contains("15.0 Kg") }
        val edited = dayRow().findViewById<RecyclerView>(R.id.items_list)
        (0 until edited.childCount).map { edited.getChildAt(it) }.first { it.text(R.id.death_textView_count) == "15.0 Kg" }
            .findViewById<View>(R.id.death_button_delete).performClick()
        waitFor("the snackbar") { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        // The deletion runs from the snackbar's action; 35 - 15 leaves 20 Kg.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitFor("the deletion") { summary.text(R.id.record_summary) == "Total: 20.0 Kg" }
        assertEquals(1.0, number("SELECT COUNT(*) FROM feeds WHERE batchId = ?", batch.id), 0.0)

        // The old-feeds screen lists the batch's legacy records.
        RepositoryUtils.getFeedingRepo(context).saveData(Feeding(batch.id, day(dob, 4), 250f, "Broiler mash"))
        // The menu item starts FeedsOldActivity, whose intent launched() then reads from the
        // feeding screen.
        shadowOf(activity).clickMenuItem(R.id.action_old_feeds)
        val old = launched(activity, FeedsOldActivity::class.java)
        val oldList = old.findViewById<RecyclerView>(R.id.feeds_list)
        waitFor("the old feeds") { oldList.childCount == 1 }
        assertEquals("Broiler mash", oldList.getChildAt(0).text(R.id.death_textView_reason))
        // Legacy quantities are shown in grams, so 250f reads as "250.0 gm".
        assertEquals("250.0 gm", oldList.getChildAt(0).text(R.id.death_textView_count))
    }
}
