/*
 * Lists vaccination schedules in a fragment looked up from the layout and acts as that fragment's
 * listener. onCreate reads the batch id, sets up the toolbar and a fab, then initFragment builds a
 * VaccinationSchedulePresenter from the batch id, the schedule repository and the fragment.
 * Tapping a schedule opens VaccinationScheduleDetailsActivity, while choosing to use one returns
 * its id as the result and closes this screen. The fab and the Refresh menu item only delegate to
 * the fragment, so they depend on initFragment having run.
 */
package com.sydarix.app.activities.vaccination

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.data.models.VaccinationSchedule
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.vaccination.ScheduleListFragment
import com.sydarix.app.presenters.VaccinationSchedulePresenter

class VaccinationScheduleActivity : AppCompatActivity(), ScheduleListFragment.OnListFragmentInteractionListener {

    private var mBatchId: String? = null
    private var progress: ProgressBar? = null
    private var dateOfBirth: String? = null
    /**
     * Assigned only in initFragment at the end of onCreate; the fab and Refresh listeners read it,
     * and they run only on a click after onCreate has finished.
     */
    private lateinit var scheduleListFragment: ScheduleListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccination_schedule)
        // This falls back to an empty string when no batch is passed (the farm's list), so the
        // `!!` in initFragment cannot throw on a missing key.
        mBatchId = intent.getStringExtra("batch_id") ?: ""
        dateOfBirth = intent.getStringExtra("date_of_birth")

        // Nullable but set here, so showProgress relies on onCreate having run first.
        progress = findViewById(R.id.schedule_progress)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            scheduleListFragment.showAddSchedule()
        }
        // The fragment is found by id in the content view, so this call must follow
        // setContentView.
        initFragment()
    }

    override fun onListFragmentInteraction(item: VaccinationSchedule) {
        // The schedule title becomes the details screen's toolbar title.
        VaccinationScheduleDetailsActivity.start(this, item.id, item.title)
    }

    /**
     * RESULT_OK carries the id of the schedule now used under "schedule_id".
     */
    override fun onUseSchedule(schedule: VaccinationSchedule) {
        setResult(Activity.RESULT_OK, Intent().putExtra("schedule_id", schedule.id))
        finish()
    }

    override fun onRemoveSchedule(schedule: String) {
        // Sets RESULT_OK with no extras but, unlike onUseSchedule, leaves the activity open.
        setResult(Activity.RESULT_OK, Intent())
    }

    override fun updateSchedule(schedule: VaccinationSchedule) {

    }

    override fun showProgress(isLoading: Boolean) {
        // GONE rather than INVISIBLE, so the bar takes no layout space when loading ends.
        progress!!.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun initFragment() {
        // The cast throws if no fragment of this type sits under that id.
        scheduleListFragment = supportFragmentManager.findFragmentById(R.id.schedule_fragment) as ScheduleListFragment
        // The presenter is not stored in a field of this activity.
        VaccinationSchedulePresenter(mBatchId!!, RepositoryUtils.getScheduleRepo(this), scheduleListFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Refresh item is added in code rather than inflated from a menu resource, and
        // SHOW_AS_ACTION_ALWAYS keeps it in the toolbar.
        menu.add("Refresh").setIcon(R.drawable.ic_action_refresh).setOnMenuItemClickListener {
            scheduleListFragment.refresh()
            true
        }
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // After finish, the home item still falls through to the superclass, whose return value is
        // passed back.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        fun start(context: Context, farmId: String, currentSchedule: String) {
            val intent = Intent(context, VaccinationScheduleActivity::class.java)
            intent.putExtra("farm_id", farmId)
            intent.putExtra("schedule_id", currentSchedule)
            context.startActivity(intent)
        }
    }

}
