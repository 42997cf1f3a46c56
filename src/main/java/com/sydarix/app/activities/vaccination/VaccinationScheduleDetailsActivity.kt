/*
 * Shows the vaccinations of one schedule, with the schedule's name as the toolbar title. onCreate
 * reads the schedule id and name from the intent, and initVaccinationFragment passes the id, both
 * repositories and the details fragment from the layout to a VaccinationPresenter. The fragment
 * calls back through showForm and edit, which open VaccinationFormActivity, as does the fab. A
 * RESULT_OK result with request code 1 switches the presenter to the returned schedule and
 * restarts it.
 */
package com.sydarix.app.activities.vaccination

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.vaccination.VaccinationScheduleDetailsFragment
import com.sydarix.app.presenters.VaccinationPresenter
import com.sydarix.app.ui.VaccinationContract

class VaccinationScheduleDetailsActivity : BaseActivity(), VaccinationContract.View.ListInteractionListener {

    private var mPresenter: VaccinationPresenter? = null
    private var mScheduleId: String? = null
    private var mScheduleName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccination_schedule_details)

        mScheduleId = intent.getStringExtra(EXTRA_SCHEDULE_ID)
        mScheduleName = intent.getStringExtra(SCHEDULE_NAME_EXTRA)

        val fab = findViewById<FloatingActionButton>(R.id.vaccination_add_fab)!!
        // The empty vaccination id makes the form open as a new vaccination; mScheduleId is
        // asserted when the button is clicked, not at setup.
        fab.setOnClickListener { view -> VaccinationFormActivity.start(this, mScheduleId!!, "") }

        findViewById<Toolbar>(R.id.toolbar).title = mScheduleName
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        initVaccinationFragment()
    }

    private fun initVaccinationFragment() {
        // The fragment is declared in the layout set above, so this lookup must follow
        // setContentView.
        val vaccinationFragment = supportFragmentManager
            .findFragmentById(R.id.vaccination_fragment) as VaccinationScheduleDetailsFragment
        mPresenter = VaccinationPresenter(
            mScheduleId, "", RepositoryUtils.getVaccinationRepo(this),
            RepositoryUtils.getScheduleRepo(this),
            vaccinationFragment
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // data is asserted non-null, and the key matches the "schedule_id" extra
            // VaccinationScheduleActivity puts when a schedule is used.
            mScheduleId = data!!.getStringExtra(EXTRA_SCHEDULE_ID)
            // setSchedule comes before start so the restart loads the new schedule.
            mPresenter!!.setSchedule(mScheduleId!!)
            mPresenter!!.start()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_edit_batch) {
            return true
        } else if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The id given here goes to the form as the schedule id, with an empty vaccination id, so the
     * form opens as new.
     */
    override fun showForm(id: String) {
        VaccinationFormActivity.start(this, id, "")
    }

    /**
     * A non-empty vaccinationId opens the form in edit mode.
     */
    override fun edit(scheduleId: String, vaccinationId: String) {
        VaccinationFormActivity.start(this, scheduleId, vaccinationId)
    }

    override fun hideFab(total: String) {

    }

    companion object {
        /**
         * Public so that the result key in onActivityResult and the launch key share one value.
         */
        const val EXTRA_SCHEDULE_ID = "schedule_id"
        const val SCHEDULE_NAME_EXTRA = "scheduleF_name"

        /**
         * A null scheduleName leaves the toolbar with no title.
         */
        fun start(context: Context, scheduleId: String, scheduleName: String?) {
            val intent = Intent(context, VaccinationScheduleDetailsActivity::class.java)
            intent.putExtra(EXTRA_SCHEDULE_ID, scheduleId)
            intent.putExtra(SCHEDULE_NAME_EXTRA, scheduleName)
            context.startActivity(intent)
        }
    }
}
