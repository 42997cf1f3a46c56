/*
 * Runs one scenario against SalesActivity for a farm id made unique with a UUID, with one batch
 * saved first so sales can be tied to it. The screen is built from the intent that
 * SalesActivity.start leaves on a bare host. The local add helper fills and saves the form without
 * waiting, and rowWith finds a shown row by a piece of its text. Each step then polls with
 * waitFor, because saving, listing and totalling happen asynchronously.
 */
package com.sydarix.app.money

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.activities.SalesActivity
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.texts
import com.sydarix.app.ui.components.BatchEditText
import com.sydarix.app.ui.components.FilterDialog
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The farm's sales, opened as the farm tab opens them: sales of a batch's produce are added, edited
 * and deleted, and a farm filter shows them with their total.
 */
@RunWith(RobolectricTestRunner::class)
class SalesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun salesAreAddedEditedTotalledAndDeleted() {
        val farmId = "farm-" + UUID.randomUUID()
        PreferenceUtils.setFarmId(farmId)
        val batch = Batch("2024-01-01", "Flock S", "Hatchery", 500, 1.5, "Layers", "1", "user-1", farmId)
        saveBatch(context, batch)

        // Started as the farm tab starts it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SalesActivity.start(host, "0", "Farm")
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(SalesActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.sales_list)
        val panel = activity.findViewById<ExpandableLayout>(R.id.sales_form_panel)
        // The message view is visible while the farm has no sales.
        waitFor("the empty message") { activity.findViewById<View>(R.id.message_view).visibility == View.VISIBLE }

        // Every sale is tied to the one batch and dated today, so all of them fall inside the farm
        // filter's range later.
        fun add(item: String, quantity: String, rate: String) {
            activity.findViewById<View>(R.id.sales_add_fab).performClick()
            waitFor("the form") { panel.isExpanded }
            activity.findViewById<BatchEditText>(R.id.sales_input_batch).setBatchId(batch.id)
            activity.findViewById<EditText>(R.id.sales_input_item).setText(item)
            activity.findViewById<EditText>(R.id.sales_input_date).setText(DateUtils.today())
            activity.findViewById<EditText>(R.id.sales_input_quantity).setText(quantity)
            activity.findViewById<EditText>(R.id.sales_input_rate).setText(rate)
            activity.findViewById<View>(R.id.sales_save).performClick()
        }
        // Scans only the child views currently laid out, not the whole adapter, and returns the
        // first row whose texts contain the given text, or null.
        fun rowWith(text: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { v -> v.texts().any { text in it } }

        add("Eggs", "10", "500")
        waitFor("the eggs sale") { list.adapter!!.itemCount == 1 }
        add("Chicken", "2", "15000")
        // The second wait also checks that the panel has closed, so the rows are read only after
        // the form is done.
        waitFor("the chicken sale") { list.adapter!!.itemCount == 2 && !panel.isExpanded }
        // Rows show the quantity with a unit, eggs as "10 Treys" and chicken as "2 Chicken", so
        // both rows are awaited by those texts.
        waitFor("the rows") { rowWith("10 Treys") != null && rowWith("2 Chicken") != null }
        // The row total is quantity times rate, 10 × 500 = 5000, shown as "UGX 5,000".
        assertTrue("UGX 5,000" in rowWith("10 Treys")!!.texts())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.message_view).visibility)

        // Edit: the row's edit button fills the form; saving changes the quantity and the total.
        rowWith("10 Treys")!!.findViewById<View>(R.id.sales_button_edit).performClick()
        val quantity = activity.findViewById<EditText>(R.id.sales_input_quantity)
        waitFor("the sale in the form") { quantity.text.toString() == "10" }
        // The rate is stored as a float, so the form shows "500.0" while the quantity shows "10".
        assertEquals("500.0", activity.findViewById<EditText>(R.id.sales_input_rate).text.toString())
        quantity.setText("12")
        activity.findViewById<View>(R.id.sales_save).performClick()
        // 12 × 500 = 6000, so the edited row reads "UGX 6,000". The count stays at two, so the
        // edit replaced the sale.
        waitFor("the edited sale") { rowWith("12 Treys")?.texts()?.contains("UGX 6,000") == true }
        assertEquals(2, list.adapter!!.itemCount)

        // A farm filter over the last 30 days shows both with their total.
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        waitFor("the filter dialog") {
            (activity.supportFragmentManager.findFragmentByTag("filter_sales") as FilterDialog?)?.view != null
        }
        val dialog = activity.supportFragmentManager.findFragmentByTag("filter_sales") as FilterDialog
        assertTrue(dialog.requireView().findViewById<CheckBox>(R.id.farm_check).isChecked)
        dialog.requireView().findViewById<View>(R.id.apply_filter_button).performClick()
        val total = activity.findViewById<TextView>(R.id.sales_textView_total)
        // The farm total sums both sales: 6,000 for the eggs plus 2 × 15,000 = 30,000 for the
        // chicken gives "UGX 36,000".
        waitFor("the total") { total.visibility == View.VISIBLE && total.text.toString() == "UGX 36,000" }

        // Delete asks first; confirming removes the sale and its share of the total.
        waitFor("the chicken row") { rowWith("2 Chicken") != null }
        rowWith("2 Chicken")!!.findViewById<View>(R.id.sales_button_delete).performClick()
        waitFor("the confirmation") {
            activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null
        }
        activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // Removing the chicken sale leaves only the eggs, so the total drops by 30,000 to "UGX
        // 6,000".
        waitFor("the deletion") { list.adapter!!.itemCount == 1 && total.text.toString() == "UGX 6,000" }
    }
}
