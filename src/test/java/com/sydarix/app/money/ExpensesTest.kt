/*
 * Runs one long scenario against ExpensesActivity for a farm id made unique with a random UUID, so
 * the farm starts with no expenses. A batch is saved through saveBatch before the screen opens.
 * The screen is built from the intent that ExpensesActivity.start leaves on a bare host activity.
 * Each later step acts on views and then polls with waitFor, because saving, loading and filtering
 * finish asynchronously. The local add helper drives the form, and openFilter fetches the filter
 * dialog by its tag.
 */
package com.sydarix.app.money

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.sydarix.app.R
import com.sydarix.app.activities.ExpensesActivity
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.texts
import com.sydarix.app.ui.components.BatchEditText
import com.sydarix.app.ui.components.ExpenseCategoryEditText
import com.sydarix.app.ui.components.FilterDialog
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The farm's expenses, opened as the farm tab opens them: an empty amount is refused; expenses are
 * added, edited and deleted; the list holds the farm's own, a filter the whole farm's or one batch's,
 * with their total.
 */
@RunWith(RobolectricTestRunner::class)
class ExpensesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun expensesAreAddedEditedFilteredAndDeleted() {
        val farmId = "farm-" + UUID.randomUUID()
        PreferenceUtils.setFarmId(farmId)
        // The batch belongs to the same farm id, which lets the farm filter later count its
        // expense alongside the farm's own.
        val batch = Batch("2024-01-01", "Flock E", "Hatchery", 500, 1.5, "Broilers", "1", "user-1", farmId)
        saveBatch(context, batch)

        // Started as the farm tab starts it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The host only records the intent. nextStartedActivity hands it back, so the screen under
        // test gets exactly the extras "0" and "Farm" passed here.
        ExpensesActivity.start(host, "0", "Farm")
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(ExpensesActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.expenses_list)
        val total = activity.findViewById<TextView>(R.id.expense_textView_total)
        // The message view turns visible while the farm has no expenses to list.
        waitFor("the empty message") { activity.findViewById<View>(R.id.message_view).visibility == View.VISIBLE }

        // Opens the form with the add button, waits for the panel to expand, fills every field and
        // presses save. A null batchId leaves the batch field untouched. The helper does not wait
        // for the result, so each caller waits for what it expects.
        fun add(batchId: String?, description: String, amount: String) {
            activity.findViewById<View>(R.id.expenses_add_fab).performClick()
            waitFor("the form") { activity.findViewById<ExpandableLayout>(R.id.expenses_form_panel).isExpanded }
            batchId?.let { activity.findViewById<BatchEditText>(R.id.expense_input_batch).setBatchId(it) }
            // Today's date keeps every expense inside the last 30 days that the farm filter covers
            // later.
            activity.findViewById<EditText>(R.id.expense_input_date).setText(DateUtils.today())
            activity.findViewById<EditText>(R.id.expense_input_category).setText("Feeds")
            activity.findViewById<EditText>(R.id.expense_input_description).setText(description)
            activity.findViewById<EditText>(R.id.expense_input_amount).setText(amount)
            activity.findViewById<View>(R.id.expense_save).performClick()
        }

        // An empty amount is refused and the form stays open.
        add(null, "Layer mash", "")
        assertNotNull(activity.findViewById<TextInputLayout>(R.id.expense_label_amount).error)
        assertEquals(true, activity.findViewById<ExpandableLayout>(R.id.expenses_form_panel).isExpanded)
        // Backing out of the category picker closes it for good, so it is gone from the screen.
        fun picker() = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }
                .filterIsInstance<ExpenseCategoryEditText.ExpenseCategoryDialog>().firstOrNull()
        // picker searches top-level fragments and their child fragments alike, so the dialog is
        // found whichever manager shows it.
        activity.findViewById<View>(R.id.expense_input_category).performClick()
        waitFor("the category picker") { picker()?.dialog?.isShowing == true }
        picker()!!.dialog!!.cancel()
        waitFor("the picker to close") { picker() == null }
        // The back press closes the still-open form, so the refused empty-amount attempt is
        // dropped.
        activity.onBackPressed()
        waitFor("the form to close") { !activity.findViewById<ExpandableLayout>(R.id.expenses_form_panel).isExpanded }

        // A farm expense and one for the batch; the list holds the farm's own.
        add(null, "Layer mash", "1500")
        // Only one row after this save confirms that the refused attempt added nothing.
        waitFor("the farm expense") { list.adapter!!.itemCount == 1 }
        // This expense carries the batch's id, so it belongs to the batch and is left out of the
        // farm's own list, keeping the count at one.
        add(batch.id, "Chicks", "700")
        waitFor("the form to close") { !activity.findViewById<ExpandableLayout>(R.id.expenses_form_panel).isExpanded }
        // RecyclerView lays out rows after the adapter changes, so the view holder for position 0
        // is awaited before it is read.
        waitFor("the row") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.message_view).visibility)

        // Edit: the row's edit button fills the form; saving changes the amount.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue("Layer mash" in row.texts())
        row.findViewById<View>(R.id.expense_button_edit).performClick()
        val amount = activity.findViewById<EditText>(R.id.expense_input_amount)
        // The form shows the stored amount with a thousands separator, 1500 as "1,500", which
        // tells the test that the record has loaded.
        waitFor("the expense in the form") { amount.text.toString() == "1,500" }
        amount.setText("2000")
        activity.findViewById<View>(R.id.expense_save).performClick()
        // The row shows the amount with the UGX prefix and grouping, so 2000 appears as "UGX
        // 2,000". The count stays at one, so the edit replaced the record rather than adding one.
        waitFor("the edited amount") { list.getChildAt(0)?.texts()?.contains("UGX 2,000") == true }
        assertEquals(1, list.adapter!!.itemCount)

        // A farm filter over the last 30 days holds the farm's and the batch's, with their total.
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        // The farm box is checked by default. Applying it counts both expenses: 2000 for the farm
        // plus 700 for the batch gives "UGX 2,700".
        var dialog = openFilter(activity)
        assertTrue(dialog.requireView().findViewById<CheckBox>(R.id.farm_check).isChecked)
        dialog.requireView().findViewById<View>(R.id.apply_filter_button).performClick()
        waitFor("the farm's expenses and total") {
            list.adapter!!.itemCount == 2 && total.visibility == View.VISIBLE && total.text.toString() == "UGX 2,700"
        }

        // A batch filter holds only that batch's expense.
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        dialog = openFilter(activity)
        // Checking the batch box and setting the batch narrows the list to the batch's single 700
        // expense. The filter name then shows the batch's name.
        dialog.requireView().findViewById<CheckBox>(R.id.batch_check).performClick()
        dialog.requireView().findViewById<BatchEditText>(R.id.filter_batch_selector).setBatchId(batch.id)
        dialog.requireView().findViewById<View>(R.id.apply_filter_button).performClick()
        waitFor("the batch total") { total.text.toString() == "UGX 700" && list.adapter!!.itemCount == 1 }
        assertEquals("Flock E", activity.findViewById<TextView>(R.id.expense_filter_name).text.toString())

        // Delete asks first; confirming removes it.
        waitFor("the batch row") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.expense_button_delete).performClick()
        waitFor("the confirmation") {
            activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null
        }
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // With the batch's only expense gone, the filtered list is empty and the total falls to
        // "UGX 0".
        waitFor("the deletion") { list.adapter!!.itemCount == 0 && total.text.toString() == "UGX 0" }
    }

    /**
     * Polls until the fragment tagged "filter_expenses" has a view, because the menu click shows
     * it asynchronously. It then returns the dialog so the caller can work its checkboxes and
     * apply button.
     */
    private fun openFilter(activity: ExpensesActivity): FilterDialog {
        waitFor("the filter dialog") {
            (activity.supportFragmentManager.findFragmentByTag("filter_expenses") as FilterDialog?)?.view != null
        }
        return activity.supportFragmentManager.findFragmentByTag("filter_expenses") as FilterDialog
    }
}
