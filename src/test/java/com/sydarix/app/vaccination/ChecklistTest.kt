/*
 * One schedule with one vaccine is stored locally, and VaccinationActivity is opened with the
 * intent that the batch's start call builds. The test picks the schedule in the dialog, then ticks
 * and unticks the vaccine. Each tick is checked in a newly opened activity on the same batch with
 * the schedule id added, so the state shown must come from what was stored and not from the first
 * activity's views. A second batch on the same schedule shows that ticks are kept per batch.
 * Finally, the fragment's onEdit is called directly and the intent it starts is checked.
 */
package com.sydarix.app.vaccination

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.sydarix.app.R
import com.sydarix.app.activities.vaccination.VaccinationActivity
import com.sydarix.app.activities.vaccination.VaccinationFormActivity
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.vaccination.ScheduleDialog
import com.sydarix.app.fragments.vaccination.VaccinationFragment
import com.sydarix.app.startedBy
import com.sydarix.app.texts
import com.sydarix.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChecklistTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each call builds and sets up a fresh activity while the earlier ones stay alive, so the test
     * can keep clicking in the first one after opening others.
     */
    private fun open(intent: Intent): VaccinationActivity =
            Robolectric.buildActivity(VaccinationActivity::class.java, intent).setup().get()

    /**
     * Returns the completion checkbox of the visible row whose texts contain the disease name, or
     * null until the list has bound that row; callers poll it through waitFor.
     */
    private fun checkbox(activity: VaccinationActivity, disease: String): CheckBox? {
        val list = activity.findViewById<RecyclerView>(R.id.vaccination_list)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { disease in it.texts() }
                ?.findViewById(R.id.vaccination_complete_checkbox)
    }

    @Test
    fun chooseAScheduleThenTickAndUntickAVaccine() {
        PreferenceUtils.setFarmId("farm-checklist")
        val schedule = VaccinationSchedule(title = "Layers", description = "Layer programme", farmId = "farm-checklist")
        RepositoryUtils.getScheduleRepo(app).saveSchedule(schedule)
        val marek = Vaccination(scheduleId = schedule.id, age = 1, infection = "Marek", vaccine = "HVT", method = "Injection")
        RepositoryUtils.getVaccinationLiveRepo(app).createVaccination(marek)

        // As the batch's "Vaccination" tile starts it, for a batch with no schedule yet
        val intent = startedBy { VaccinationActivity.start(it, null, "batch-checklist", "Layers A", "2024-01-01") }
        val activity = open(intent)

        // Choose the schedule in the schedule dialog
        activity.findViewById<View>(R.id.schedule_description_text).performClick()
        // The dialog is a child fragment of one of the activity's fragments, so each fragment's
        // child manager is searched; the result is null until the dialog has a view.
        fun dialogList(): RecyclerView? = activity.supportFragmentManager.fragments
                .flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<ScheduleDialog>().firstOrNull()?.view
                ?.findViewById(R.id.vaccination_list)
        waitFor("the farm's schedules in the dialog") {
            dialogList()?.let { l -> (0 until l.childCount).any { "Layers" in l.getChildAt(it).texts() } } == true
        }
        val rows = dialogList()!!
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Layers" in it.texts() }.performClick()

        waitFor("the schedule's vaccines") { checkbox(activity, "Marek") != null }
        // Once a schedule is chosen, the add button is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vaccination_add_fab).visibility)

        // Tick: the tick is still there when the screen is opened again for the batch
        checkbox(activity, "Marek")!!.performClick()
        // The first intent carried no schedule, so reopening adds the chosen schedule's id to the
        // same batch's intent.
        val reopen = Intent(intent).putExtra(VaccinationActivity.SCHEDULE_ID_EXTRA, schedule.id)
        val again = open(reopen)
        waitFor("the tick to persist") { checkbox(again, "Marek")?.isChecked == true }
        // Another batch on the same schedule ticks it as well
        val otherBatch = startedBy { VaccinationActivity.start(it, schedule.id, "batch-other", "Layers B", "2024-01-01") }
        val other = open(otherBatch)
        waitFor("the other batch's vaccines") { checkbox(other, "Marek") != null }
        checkbox(other, "Marek")!!.performClick()

        // Untick: only this batch's tick goes
        checkbox(activity, "Marek")!!.performClick()
        val third = open(reopen)
        waitFor("the untick to persist") { checkbox(third, "Marek")?.isChecked == false }
        // A fresh activity for the other batch is opened on each poll, so the check reads the
        // stored tick.
        waitFor("the other batch's tick to stay") { checkbox(open(otherBatch), "Marek")?.isChecked == true }

        // Editing a vaccine opens the form screen on it
        (activity.supportFragmentManager.findFragmentById(R.id.vaccination_fragment) as VaccinationFragment).onEdit(marek)
        // Pending main-thread work is run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val form = shadowOf(activity).nextStartedActivity
        assertEquals(VaccinationFormActivity::class.java.name, form.component!!.className)
        assertEquals(marek.id, form.getStringExtra("vaccination_id"))
    }
}
