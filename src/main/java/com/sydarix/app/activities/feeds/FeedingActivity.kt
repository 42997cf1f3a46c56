/*
 * Shows the feeding records screen for one batch, using a FeedsViewModel for the records and entry
 * form and a BatchViewModel for the batch's total feed. onCreate builds both view models first,
 * then reads the launch extras and hands the batch id and date of birth to them. It then observes
 * their LiveData: isFormOpen switches editing mode on or off, isLoading drives the progress bar,
 * userRole shows or hides the add button, and totalFeeds fills the summary line. The companion
 * start function puts every extra that onCreate reads.
 */
package com.sydarix.app.activities.feeds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.activities.StatsDetailsActivity
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.utils.KeyBoard
import com.sydarix.app.utils.UserRoles
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.FeedsViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

import java.util.UUID

class FeedingActivity : BaseActivity() {
    private lateinit var viewModel: FeedsViewModel
    private lateinit var batchViewModel: BatchViewModel
    /**
     * Mirrors the last isFormOpen value; edit and onBackPressed read it to decide what to do.
     */
    private var isEditing = false
    private var mBatchId: String? = null
    private var mBatchName: String? = null
    private var mDateOfBirth: String? = null
    private var mCloseDate:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val feedsRepo = RepositoryUtils.getFeedsRepo(this)
        val batchRepo = RepositoryUtils.getBatchRepo(this)
        val factory = ViewModelFactory.FeedsViewModelFactory(feedsRepo, batchRepo)
        viewModel = ViewModelProvider(this, factory)[FeedsViewModel::class.java]

        setContentView(R.layout.activity_feeding_list)

        val dataSource = RepositoryUtils.getStatisticsDataSource(this)
        val batchFactory = ViewModelFactory.BatchViewModelFactory(dataSource)
        batchViewModel = ViewModelProvider(this, batchFactory)[BatchViewModel::class.java]

        findViewById<TextView>(R.id.recordType).text = getString(R.string.feeding)

        // The batch id and date of birth are unwrapped with !!, so launching without those extras
        // throws in onCreate; start always supplies both, since its dateOfBirth parameter is
        // non-null.
        mBatchId = intent.getStringExtra(BATCH_ID_EXTRA).also {
            viewModel.setBatchId(it!!)
        }
        mBatchName = intent.getStringExtra(BATCH_NAME_EXTRA)
        mDateOfBirth = intent.getStringExtra(DATE_OF_BIRTH)
        mCloseDate = intent.getStringExtra(CLOSE_DATE)

        viewModel.setDateOfBirth(mDateOfBirth!!)

        batchViewModel.setBatchId(mBatchId!!)

        initToolBar()

        findViewById<FloatingActionButton>(R.id.add_feeds_fab).setOnClickListener {
            edit()
        }
        findViewById<FloatingActionButton>(R.id.feeds_return_fab).setOnClickListener {
            // A fresh random UUID gives goTo a value that differs from the previous one on every
            // tap.
            viewModel.goTo.postValue(UUID.randomUUID().toString())
            findViewById<FloatingActionButton>(R.id.feeds_return_fab).visibility = View.INVISIBLE
            // Uses "Guest" when no role has loaded yet, so the add button reappears only if that
            // role may create records.
            applyPermissions(viewModel.userRole.value ?: "Guest")
            findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true)
        }
        findViewById<ImageButton>(R.id.button_chart_details).setOnClickListener {
            StatsDetailsActivity.start(this, mBatchId!!,"feeds")
        }


        viewModel.isLoading.observe(this) {
            showProgress(it)
        }
        // true hides the add button; false shows it again and hides the soft keyboard.
        viewModel.isFormOpen.observe(this) {
            when {
                it -> onStartEditing()
                else -> onDoneEditing()
            }
        }
        viewModel.userRole.observe(this) {
            applyPermissions(it ?: "Guest")
        }
        batchViewModel.totalFeeds.observe(this) {
            // A null total leaves the summary unchanged. For example, 12.34 shows as "Total: 12.3
            // Kg". String.format uses the default locale, so the decimal separator may be a comma.
            it ?: return@observe
            findViewById<TextView>(R.id.record_summary).text =
                String.format("Total: %.1f Kg", it)
        }
    }

    private fun initToolBar() {
        findViewById<Toolbar>(R.id.toolbar).title = mBatchName
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * Asks for a new record by setting today's date on the view model. While a form is open it
     * does nothing, so repeated taps are ignored.
     */
    private fun edit() {
        if (!isEditing) {
            viewModel.setDate(DateUtils.today())
        }
    }

    /**
     * Called when isFormOpen becomes false; it clears the editing flag that onBackPressed checks.
     */
    fun onDoneEditing() {
        isEditing = false
        KeyBoard.hideSoftKeyboard(this)
        findViewById<FloatingActionButton>(R.id.add_feeds_fab).show()
    }

    fun onStartEditing() {
        isEditing = true
        findViewById<FloatingActionButton>(R.id.add_feeds_fab).hide()
    }

    fun showProgress(isLoading: Boolean) {
        findViewById<ProgressBar>(R.id.feeding_progress).visibility =
            if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Uses View.GONE rather than INVISIBLE, so the button takes no space when the role may not
     * create records.
     */
    fun applyPermissions(role: String) {
        findViewById<FloatingActionButton>(R.id.add_feeds_fab).visibility =
            if (UserRoles.canCreate(role)) View.VISIBLE else View.GONE
    }

    /**
     * Passes both values to the view model as given; either may be null.
     */
    fun showForm(feedsId: String?, date: String?) {
        viewModel.setDate(date)
        viewModel.setFeedsId(feedsId)
    }

    /**
     * Fills the shared message view with the feeds-specific title, image and hint only when
     * showing it. Hiding just collapses the view.
     */
    fun showEmpty(isVisible: Boolean) {
        if (isVisible) {
            findViewById<LinearLayout>(R.id.message_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.message_title).text = getString(R.string.no_feeds_found)
            findViewById<ImageView>(R.id.message_image).setImageResource(R.drawable.no_feeds)
            findViewById<TextView>(R.id.message_description).text =
                getString(R.string.tap_to_add_feeds)
        } else findViewById<LinearLayout>(R.id.message_view).visibility = View.GONE
    }

    override fun onBackPressed() {
        // While a form is open, back clears the date on the view model instead of leaving the
        // screen.
        if (isEditing) viewModel.setDate(null)
        else super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_feeds, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes and consumes the event. The old-feeds item opens FeedsOldActivity for the
        // same batch but still falls through to super.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.action_old_feeds) {
            FeedsOldActivity.start(this, mBatchId!!)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * BATCH_NAME_EXTRA is private, so other classes can only set the name through start.
     */
    companion object {
        const val BATCH_ID_EXTRA = "batch_id"
        const val BATCH_TYPE = "batch_type"
        private const val BATCH_NAME_EXTRA = "batch_name"
        const val DATE_OF_BIRTH = "date_of_birth"
        const val BATCH_COUNT = "batch_count"
        const val CLOSE_DATE = "close_date"

        /**
         * closeDate may be null and is stored as a null string extra; batchCount is stored as an
         * Int extra.
         */
        fun start(
            context: Context, batchId: String, batchName: String,
            dateOfBirth: String, batchCount: Int, closeDate: String?, batchType: String
        ) {
            val intent = Intent(context, FeedingActivity::class.java).apply {
                putExtra(BATCH_ID_EXTRA, batchId)
                putExtra(BATCH_NAME_EXTRA, batchName)
                putExtra(DATE_OF_BIRTH, dateOfBirth)
                putExtra(BATCH_COUNT, batchCount)
                putExtra(CLOSE_DATE, closeDate)
                putExtra(BATCH_TYPE, batchType)
            }
            context.startActivity(intent)
        }
    }
}
