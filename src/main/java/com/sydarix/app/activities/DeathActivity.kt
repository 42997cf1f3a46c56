/*
 * Shows the mortality records of one batch through a list fragment and a form fragment, each
 * driven by its own presenter built from extras of the launching intent. The activity listens to
 * both views. It routes list taps and the add button into the form presenter's startEditing. It
 * tracks through isEditing whether the form is open, so the back key closes the form and the add
 * button stays hidden meanwhile. The return button sends the list to the batch's current age in
 * weeks, derived from its date of birth.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.deaths.DeathFormFragment
import com.sydarix.app.fragments.deaths.DeathListFragment
import com.sydarix.app.presenters.DeathFormPresenter
import com.sydarix.app.presenters.DeathListPresenter
import com.sydarix.app.ui.DeathFormContract
import com.sydarix.app.ui.DeathListContract
import com.sydarix.app.ui.animation.Shake
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.KeyBoard

class DeathActivity : BaseActivity(), DeathFormContract.View.FormInteractionListener,
    DeathListContract.View.ListInteractionListener {
    /**
     * Set by onStartEditing and cleared by onDoneEditing; it gates edit, the back key and the
     * shake on the total.
     */
    private var isEditing = false
    private lateinit var listPresenter: DeathListPresenter
    private var mFormPresenter: DeathFormContract.Presenter? = null
    private lateinit var mBatchId: String
    private lateinit var mBatchName: String
    private lateinit var mDateOfBirth: String
    private var mCloseDate: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_death_list)
        findViewById<TextView>(R.id.recordType).text = getString(R.string.mortality)
        // The first three extras are forced with !!, so a launch missing any of them throws here;
        // only the close date may be null.
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA)!!
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)!!
        mDateOfBirth = intent.getStringExtra(DATE_OF_BIRTH)!!
        mCloseDate = intent.getStringExtra(CLOSE_DATE)
        // The presenters need the batch id and birth date just read, and must exist before any
        // button listener below can run.
        initList()
        initForm()
        initToolBar()

        findViewById<FloatingActionButton>(R.id.add_death_fab)
            .setOnClickListener {
                // A null id starts a new record dated today.
                mFormPresenter!!.startEditing(null, DateUtils.today())
            }

        findViewById<FloatingActionButton>(R.id.return_fab)
            .setOnClickListener {
                // Jumps the list to the week matching the batch's present age, then swaps the
                // buttons back and expands the app bar.
                listPresenter.goToWeek(DateUtils.ageWeeksFromDate(mDateOfBirth))
                findViewById<FloatingActionButton>(R.id.return_fab).visibility = View.INVISIBLE
                findViewById<FloatingActionButton>(R.id.add_death_fab).visibility = View.VISIBLE
                findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
            }

        findViewById<ImageButton>(R.id.button_chart_details)
            .setOnClickListener {
                StatsDetailsActivity.start(this, mBatchId, "deaths")
            }
    }

    private fun initToolBar() {
        // The title goes on the toolbar before it becomes the action bar, which then shows the up
        // arrow.
        findViewById<Toolbar>(R.id.toolbar).title = mBatchName
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    internal fun edit(date: String) {
        // Ignores the request while the form is open, so a second tap cannot restart an edit in
        // progress.
        if (!isEditing) {
            mFormPresenter!!.startEditing(null, date)
        }
    }

    override fun onDoneEditing() {
        isEditing = false
        KeyBoard.hideSoftKeyboard(this)
        findViewById<FloatingActionButton>(R.id.add_death_fab).show()
    }

    override fun onStartEditing() {
        isEditing = true
        findViewById<FloatingActionButton>(R.id.add_death_fab).hide()
    }

    /**
     * Opens the form on the existing record with this id.
     */
    override fun showForm(id: String, date: String) {
        mFormPresenter!!.startEditing(id, date)
    }

    override fun add(date: String) {
        edit(date)
    }

    override fun showTotal(total: String) {
        findViewById<TextView>(R.id.record_summary).text = "Total: $total Birds"
        // While the form is open, a changed total is also shaken to draw attention to it.
        if (isEditing) {
            findViewById<TextView>(R.id.record_summary).startAnimation(Shake.run(this))
        }
    }

    override fun showEmpty(isVisible: Boolean) {
        if (isVisible) {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message_title).text = getString(R.string.no_deaths_found)
            findViewById<ImageView>(R.id.message_image)
                .setImageResource(R.drawable.no_deaths)
            findViewById<TextView>(R.id.message_description)
                .text = getText(R.string.tap_to_add_deaths)
        } else {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
        }
    }

    override fun showProgress(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.death_progress)
            .visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onBackPressed() {
        // While editing, back closes the form through the presenter instead of leaving the
        // activity.
        if (isEditing) {
            mFormPresenter!!.stopEditing()
        } else super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow finishes the activity, but the item still goes to the superclass, whose
        // result is returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initList() {
        // The list fragment comes from the layout; the nullable cast is forced with !! below, so a
        // missing fragment fails during onCreate.
        val fragment = supportFragmentManager.findFragmentById(R.id.death_list_fragment)
                as DeathListFragment?
        val repo = RepositoryUtils.getDeathRepo(this)
        val batchRepo = RepositoryUtils.getBatchRepo(this)

        listPresenter = DeathListPresenter(
            mBatchId, mDateOfBirth, repo, batchRepo, fragment!!
        )
    }

    private fun initForm() {
        // A non-null cast, so this throws if the layout lacks the form fragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.death_form_fragment)
                as DeathFormFragment
        val mDeathRepository = RepositoryUtils.getDeathRepo(this)
        // The form presenter gets a null first argument and shares only the batch id and a death
        // repository with the list.
        mFormPresenter = DeathFormPresenter(null, mBatchId, mDeathRepository, fragment)
    }

    override fun applyPermissions(role: String) {}

    companion object {
        const val BATCH_ID_EXTRA = "batch_id"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val DATE_OF_BIRTH = "date_of_birth"
        const val CLOSE_DATE = "close_date"

        /**
         * Stores every value onCreate reads; a null closeDate is stored as such.
         */
        fun start(context: Context, batchId: String, batchName: String,
                  dateOfBirth: String, closeDate: String?) {
            val intent = Intent(context, DeathActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            intent.putExtra(DATE_OF_BIRTH, dateOfBirth)
            intent.putExtra(CLOSE_DATE, closeDate)
            context.startActivity(intent)
        }
    }
}
