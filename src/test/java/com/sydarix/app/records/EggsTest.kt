package com.sydarix.app.records

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.activities.EggsActivity
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.waitFor
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A batch's eggs screen, opened as the batch home opens it: a record added through the form is
 * listed with its trays, damage and laying percentage, and counted in the total.
 */
@RunWith(RobolectricTestRunner::class)
class EggsTest {

    @Test
    fun addedEggsAreListed() {
        val batch = savedBatch(daysAgo(140), 200, "Layers")

        val home = host()
        EggsActivity.start(home, batch.id, batch.name, 200)
        val activity = launched(home, EggsActivity::class.java)
        val messageView = activity.findViewById<View>(R.id.message_view)
        waitFor("the empty state") { messageView.visibility == View.VISIBLE }

        activity.findViewById<View>(R.id.fab).performClick()
        val panel = activity.findViewById<ExpandableLayout>(R.id.eggs_form_panel)
        waitFor("the form") { panel.isExpanded }
        // A new record starts without a date: pick today's in the date dialog.
        activity.findViewById<View>(R.id.eggs_input_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DateUtils.today(), activity.findViewById<EditText>(R.id.eggs_input_date).text.toString())
        activity.findViewById<EditText>(R.id.eggs_input_treys).setText("6")
        activity.findViewById<EditText>(R.id.eggs_input_eggs).setText("10")
        activity.findViewById<EditText>(R.id.eggs_input_damage).setText("2")
        activity.findViewById<View>(R.id.eggs_button_save).performClick()
        // The form stays open, emptied, for the next record; Done closes it.
        activity.findViewById<View>(R.id.eggs_button_done).performClick()

        val list = activity.findViewById<RecyclerView>(R.id.eggs_list)
        waitFor("the record") { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("6 Trays, 10 Eggs", row.text(R.id.eggs_textView_treys))
        assertEquals("2 Damaged", row.text(R.id.eggs_textView_damage))
        // 190 eggs from 200 birds.
        assertEquals("95.0%", row.text(R.id.eggs_textView_percentage))
        waitFor("the total") { activity.findViewById<View>(R.id.record_summary).text(R.id.record_summary) == "Total: 192 Eggs" }
        assertEquals(View.GONE, messageView.visibility)
    }
}
