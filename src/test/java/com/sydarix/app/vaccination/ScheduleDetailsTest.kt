/*
 * The test drives VaccinationScheduleDetailsActivity and the VaccinationFormActivity it starts,
 * with one controller for each. The details screen starts the form, and the test builds the form
 * from that started intent and acts on it. It then checks that the form is finishing before
 * resuming the details screen so that its list reloads. The same list view is kept throughout and
 * polled for vaccine names. A second schedule, whose vaccine exists only in Firestore, checks that
 * opening it stores that vaccine in the local vaccinations table without touching the first
 * schedule's row.
 */
package com.sydarix.app.vaccination

import android.app.Application
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.sydarix.app.R
import com.sydarix.app.activities.vaccination.VaccinationFormActivity
import com.sydarix.app.activities.vaccination.VaccinationScheduleDetailsActivity
import com.sydarix.app.data.models.Vaccination
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.records.number
import com.sydarix.app.startedBy
import com.sydarix.app.texts
import com.sydarix.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScheduleDetailsTest {

    @Test
    fun addEditAndDeleteAVaccineOfASchedule() {
        val app: Application = RuntimeEnvironment.getApplication()
        PreferenceUtils.setFarmId("farm-details")
        val schedule = VaccinationSchedule(title = "Broilers", description = "Broiler programme", farmId = "farm-details")
        RepositoryUtils.getScheduleRepo(app).saveSchedule(schedule)

        // As a schedule row starts it
        val details = Robolectric.buildActivity(VaccinationScheduleDetailsActivity::class.java,
                startedBy { VaccinationScheduleDetailsActivity.start(it, schedule.id, schedule.title) }).setup()
        val list = details.get().findViewById<RecyclerView>(R.id.vaccination_list)

        // Takes the intent that the details screen started last, checks that it targets the form,
        // and sets up that form; the click that opens a form must come before this call.
        fun openForm(): ActivityController<VaccinationFormActivity> {
            val started = shadowOf(details.get()).nextStartedActivity
            assertEquals(VaccinationFormActivity::class.java.name, started.component!!.className)
            return Robolectric.buildActivity(VaccinationFormActivity::class.java, started).setup()
        }

        fun field(form: VaccinationFormActivity, id: Int) = form.findViewById<EditText>(id)

        // Pausing and resuming the details screen gives it the same lifecycle calls as a return
        // from the closed form, which is what makes it refresh the list.
        fun backToDetails(form: VaccinationFormActivity) {
            assertTrue(form.isFinishing)
            details.pause().resume()
        }

        // Delete on a new vaccine's form only closes it
        details.get().findViewById<View>(R.id.vaccination_add_fab).performClick()
        val unsaved = openForm().get()
        shadowOf(unsaved).clickMenuItem(R.id.action_delete_batch)
        backToDetails(unsaved)

        // Add: an empty disease is refused, then a full form saves
        details.get().findViewById<View>(R.id.vaccination_add_fab).performClick()
        val add = openForm().get()
        field(add, R.id.vaccination_input_age).setText("2")
        field(add, R.id.vaccination_input_method).setText("Drinking water")
        field(add, R.id.vaccination_input_vaccine).setText("Lasota")
        add.findViewById<View>(R.id.vaccination_save_btn).performClick()
        assertEquals("Please add a disease.", add.findViewById<TextInputLayout>(R.id.vaccination_label_disease).error)
        // The refusal leaves the form open with its fields kept, so the second save reuses the
        // age, method and vaccine already entered.
        assertFalse(add.isFinishing)
        field(add, R.id.vaccination_input_diease).setText("Newcastle")
        add.findViewById<View>(R.id.vaccination_save_btn).performClick()
        backToDetails(add)
        waitFor("the new vaccine in the schedule") { "Newcastle" in list.texts() }

        // Edit
        list.getChildAt(0).performClick()
        val edit = openForm().get()
        // The form loads the vaccine after setup, so the field is polled before it is changed.
        waitFor("the form to load the vaccine") { field(edit, R.id.vaccination_input_diease).text.toString() == "Newcastle" }
        field(edit, R.id.vaccination_input_diease).setText("Gumboro")
        edit.findViewById<View>(R.id.vaccination_save_btn).performClick()
        backToDetails(edit)
        // Both checks together show that the edit replaced the vaccine rather than adding a second
        // one.
        waitFor("the edited vaccine") { "Gumboro" in list.texts() && "Newcastle" !in list.texts() }

        // Opening another schedule, whose vaccine is stored on the server only, stores that one
        // and keeps this schedule's vaccine
        val layers = VaccinationSchedule(title = "Layers", description = "Layer programme", farmId = "farm-details")
        RepositoryUtils.getScheduleRepo(app).saveSchedule(layers)
        val marek = Vaccination(scheduleId = layers.id, age = 1, infection = "Marek", vaccine = "HVT", method = "Injection")
        // Written straight to Firestore, so the local table has no row for this vaccine until the
        // screen fetches it.
        FirebaseFirestore.getInstance().collection("vaccination_schedules").document(layers.id)
                .collection("vaccinations").document(marek.id).set(marek)
        Robolectric.buildActivity(VaccinationScheduleDetailsActivity::class.java,
                startedBy { VaccinationScheduleDetailsActivity.start(it, layers.id, layers.title) }).setup()
        // Counts the local vaccinations rows for one schedule; number gives a Double.
        fun stored(scheduleId: String) = number("SELECT COUNT(*) FROM vaccinations WHERE scheduleId = ?", scheduleId)
        waitFor("the other schedule's vaccine to be stored") { stored(layers.id) == 1.0 }
        // The first schedule's single edited vaccine is still stored after the other schedule's
        // fetch.
        assertEquals(1.0, stored(schedule.id), 0.0)

        // Delete
        list.getChildAt(0).performClick()
        val delete = openForm().get()
        shadowOf(delete).clickMenuItem(R.id.action_delete_batch)
        backToDetails(delete)
        waitFor("the vaccine to leave the schedule") { "Gumboro" !in list.texts() }
    }
}
