/*
 * Shows a batch's vaccinations under its current schedule, with state held in a
 * VaccinationViewModel built from the vaccination repository. The launching intent supplies the
 * batch id, name, date of birth and an optional schedule id. The batch id is required, and the
 * schedule id decides whether the add button shows. Choosing a schedule, whether from the schedule
 * screen's result or through onUseSchedule, goes through showSchedule. Vaccination forms open in
 * VaccinationFormActivity, either from the add button or from the view model's editing value.
 */
package com.sydarix.app.activities.vaccination

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.vaccination.ScheduleListFragment
import com.sydarix.app.ui.VaccinationContract
import com.sydarix.app.viewmodels.VaccinationViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

import kotlinx.android.synthetic.main.activity_vaccination.*

class VaccinationActivity : BaseActivity(),
        VaccinationContract.View.ListInteractionListener,
        ScheduleListFragment.OnListFragmentInteractionListener {
    override fun hideFab(total: String) {

    }

    private lateinit var viewModel: VaccinationViewModel
    // These hold the launch extras; mScheduleId alone changes later, each time showSchedule runs.
    private var mScheduleId:String? = null
    private var dateOfBirth:String? = null
    private var mBatchName:String? = null
    private var mBatchId:String? = null

    override fun showProgress(isLoading: Boolean) {

    }

    override fun updateSchedule(schedule: VaccinationSchedule) {

    }

    // The same keys serve the launch intent and the schedule screen's result, which must return
    // the chosen id under SCHEDULE_ID_EXTRA.
    companion object {

        const val EXTRA_DOB = "date_of_birth"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val BATCH_ID_EXTRA = "batch_id"
        const val SCHEDULE_ID_EXTRA = "schedule_id"


        fun start(context: Context, scheduleId: String?, batchId: String, batchName:
        String, dob:
        String) {
            val starter = Intent(context, VaccinationActivity::class.java)
            starter.putExtra(EXTRA_DOB, dob)
            starter.putExtra(BATCH_NAME_EXTRA, batchName)
            starter.putExtra(BATCH_ID_EXTRA, batchId)
            starter.putExtra(SCHEDULE_ID_EXTRA, scheduleId)
            context.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider scopes the view model to this activity so it outlives rotation, and the
        // factory supplies its repository.
        viewModel = ViewModelProvider(this, ViewModelFactory.VaccinationViewModelFactory(RepositoryUtils.getVaccinationLiveRepo(this)))
                .get(VaccinationViewModel::class.java)
        setContentView(R.layout.activity_vaccination)


        dateOfBirth = intent.getStringExtra(EXTRA_DOB)
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)
        mScheduleId = intent.getStringExtra(SCHEDULE_ID_EXTRA)
        // A missing batch id extra throws here, so every launch must pass BATCH_ID_EXTRA, as start
        // does.
        viewModel.setBatchId(mBatchId!!)
        // An empty schedule id is treated as no schedule and is not passed on.
        mScheduleId?.takeIf { it.isNotEmpty() }?.let { viewModel.setScheduleId(it) }
        viewModel.editing.observe(this) { vaccination ->
            if (vaccination != null) {
                // The value is cleared before navigating so that a later re-delivery does not open
                // the same form again. The null this produces is ignored by the check above.
                viewModel.editing.value = null
                edit(vaccination.scheduleId, vaccination.id)
            }
        }

        // Without a schedule the add button is hidden, and only showSchedule shows it again.
        if (mScheduleId==null || mScheduleId!!.isEmpty()){
            vaccination_add_fab.visibility = View.GONE
        }


        vaccination_add_fab.setOnClickListener {
            // mScheduleId is non-null whenever the button is visible. An empty vaccination id is
            // passed here, as in showForm, whereas edit passes an existing one.
            VaccinationFormActivity.start(this, mScheduleId!!, "")
        }


        toolbar.title = mBatchName
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun openSchedules() {
        val starter = Intent(this, VaccinationScheduleActivity::class.java)
        starter.putExtra(EXTRA_DOB, dateOfBirth)
        starter.putExtra(BATCH_NAME_EXTRA, mBatchName)
        starter.putExtra(BATCH_ID_EXTRA, mBatchId)
        starter.putExtra(SCHEDULE_ID_EXTRA, mScheduleId)
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(starter, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val scheduleId = data?.getStringExtra(SCHEDULE_ID_EXTRA)
        // A cancelled result, another request code or a result without a schedule id leaves the
        // current schedule unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && scheduleId != null) {
            showSchedule(scheduleId)
        }
    }

    /**
     * Shows the vaccines of the schedule the batch now uses.
     */
    private fun showSchedule(scheduleId: String) {
        mScheduleId = scheduleId
        vaccination_add_fab.visibility = View.VISIBLE
        viewModel.setScheduleId(scheduleId)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_vaccination, menu);
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_remove_vaccination -> {
                val alertDialogBuilder = AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Remove vaccination schedule")
                alertDialogBuilder.setMessage("Do you want to stop using this vaccination schedule?")
                alertDialogBuilder.setPositiveButton("Remove") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Removal goes ahead only when a schedule id is set; the batch id was already
                    // required in onCreate.
                    mScheduleId?.let { viewModel.removeSchedule(mBatchId!!, it) }
                };
                alertDialogBuilder.setNegativeButton("Cancel") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                alertDialogBuilder.show()
            }
            R.id.action_schedules -> {
                openSchedules()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showForm(id: String) {
        VaccinationFormActivity.start(this, id, "")
    }

    override fun edit(scheduleId: String, vaccinationId: String) {
        VaccinationFormActivity.start(this, scheduleId, vaccinationId)
    }

    override fun onListFragmentInteraction(item: VaccinationSchedule) {
    }

    override fun onUseSchedule(schedule: VaccinationSchedule) {
        // The view model is told first, then the screen switches to the chosen schedule without
        // waiting for any result.
        viewModel.userSchedule(schedule)
        showSchedule(schedule.id)
    }

    override fun onRemoveSchedule(schedule: String) {
    }
}
