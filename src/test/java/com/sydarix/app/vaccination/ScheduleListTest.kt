/*
 * VaccinationScheduleActivity is opened with empty batch and schedule arguments, and one farm
 * schedule is taken through add, rename and delete. Each of these goes through
 * ScheduleInputDialog: the add button opens it for a new schedule, and a long press on a row opens
 * it for that row. Each step is judged by the rows the list shows.
 */
package com.sydarix.app.vaccination

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.activities.vaccination.VaccinationScheduleActivity
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.startedBy
import com.sydarix.app.texts
import com.sydarix.app.ui.components.ScheduleInputDialog
import com.sydarix.app.waitFor
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleListTest {

    @Test
    fun addEditAndDeleteAFarmSchedule() {
        PreferenceUtils.setFarmId("farm-schedules")
        // As the farm tab starts it: no batch, no current schedule
        val activity = Robolectric.buildActivity(VaccinationScheduleActivity::class.java,
                startedBy { VaccinationScheduleActivity.start(it, "", "") }).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.vaccination_list)

        // Waits for the dialog's view, fills only the fields given as non-null, presses the chosen
        // button and then waits until no dialog fragment remains, so the next step starts with the
        // dialog closed.
        fun submitDialog(title: String?, description: String?, button: Int) {
            waitFor("the schedule dialog") {
                activity.supportFragmentManager.fragments.any { it is ScheduleInputDialog && it.view != null }
            }
            val dialog = activity.supportFragmentManager.fragments.last { it is ScheduleInputDialog }.requireView()
            title?.let { dialog.findViewById<EditText>(R.id.schedule_title_input).setText(it) }
            description?.let { dialog.findViewById<EditText>(R.id.schedule_description_input).setText(it) }
            dialog.findViewById<View>(button).performClick()
            waitFor("the dialog to close") { activity.supportFragmentManager.fragments.none { it is ScheduleInputDialog } }
        }

        fun row(title: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { title in it.texts() }

        activity.findViewById<View>(R.id.fab).performClick()
        submitDialog("Layers 2024", "Standard layer programme", R.id.schedule_submit)
        waitFor("the new schedule in the list") { row("Layers 2024") != null }

        row("Layers 2024")!!.performLongClick()
        // A null description leaves that field as the dialog shows it for the long-pressed row.
        submitDialog("Layers 2025", null, R.id.schedule_submit)
        waitFor("the edited schedule in the list") { row("Layers 2025") != null && row("Layers 2024") == null }

        row("Layers 2025")!!.performLongClick()
        submitDialog(null, null, R.id.schedule_delete)
        waitFor("the schedule to leave the list") { row("Layers 2025") == null }
        // Neither name remains, so the rename did not leave the old schedule behind as a second
        // row.
        assertFalse(list.texts().contains("Layers 2024"))
    }
}
