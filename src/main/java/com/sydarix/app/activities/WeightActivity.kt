/*
 * Shows the weight records screen for one batch. onCreate reads the batch id, name and date of
 * birth from the launch intent. It builds a WeightViewModel and a BatchViewModel through their
 * factories and gives both the batch id, then wires up the toolbar, the floating buttons and the
 * average-weight summary. The view model's isFormOpen LiveData drives the add button and is copied
 * into a field so the back key can close the form instead of leaving the screen. The companion
 * start() is the launch entry that packs the extras onCreate reads.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.ViewModelFactory
import com.sydarix.app.viewmodels.WeightViewModel
import java.util.UUID

class WeightActivity : AppCompatActivity() {

    /*
     * The view model for this activity.
     */
    private lateinit var viewModel: WeightViewModel
    private lateinit var batchViewModel: BatchViewModel

    /**
     * Local copy of the view model's isFormOpen value, written only by the observer in onCreate
     * and read by onBackPressed; it stays false until the first value is delivered.
     */
    private var isFormOpen = false
    private lateinit var batchId: String
    private lateinit var batchName: String
    private lateinit var dateOfBirth: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val weightRepository = RepositoryUtils.getWeightRepository(this)
        val batchRepo = RepositoryUtils.getBatchRepo(this)
        val modelFactory = ViewModelFactory.WeightViewModelFactory(
                weightRepository, batchRepo)
        viewModel = ViewModelProvider(this, modelFactory)
                .get(WeightViewModel::class.java)
        val batchStatistics = RepositoryUtils.getStatisticsDataSource(this)
        val batchModelFactory =
                ViewModelFactory.BatchViewModelFactory(batchStatistics)
        batchViewModel = ViewModelProvider(this, batchModelFactory)
                .get(BatchViewModel::class.java)
        setContentView(R.layout.activity_weight)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Missing extras fall back to defaults: the name and date of birth become empty strings
        // and the batch id becomes "0".
        batchName = intent.getStringExtra(BATCH_NAME_EXTRA) ?: ""
        batchId = intent.getStringExtra(BATCH_ID_EXTRA) ?: "0"
        dateOfBirth = intent.getStringExtra(DOB_EXTRA) ?: ""
        // Both view models get the same id, so the record list and the average shown in the
        // summary refer to one batch.
        viewModel.setBatchId(batchId)
        batchViewModel.setBatchId(batchId)
        viewModel.setDateOfBirth(dateOfBirth)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.title = batchName
        }

        // Show or hide the add button based on whether we're adding a record.
        viewModel.isFormOpen.observe(this,
                { b: Boolean ->
                    isFormOpen = b
                    // While the form is open the add button is hidden, and it is shown again when
                    // the form closes.
                    if (b) findViewById<FloatingActionButton>(R.id.add_weight_fab).hide() else findViewById<FloatingActionButton>(R.id.add_weight_fab).show()
                })
        val recordType: TextView = findViewById(R.id.recordType)
        recordType.text = getString(R.string.body_weight)

        // Handle adding a new record.
        val addButton: FloatingActionButton = findViewById(R.id.add_weight_fab)
        // Tapping add only passes today's date from DateUtils to the view model; this listener
        // does nothing else.
        addButton.setOnClickListener { viewModel.setDate(DateUtils.today()) }

        // Hide the return button and show the add button again.
        val returnButton: FloatingActionButton = findViewById(R.id.weight_return_fab)
        returnButton.setOnClickListener {
            // Each tap posts a new random UUID string to goTo; postValue hands it to the main
            // thread later, so observers receive it after this listener returns.
            viewModel.goTo.postValue(UUID.randomUUID().toString())
            // INVISIBLE hides the return button but keeps its layout space, unlike GONE.
            findViewById<View>(R.id.weight_return_fab).visibility = View.INVISIBLE
            findViewById<View>(R.id.add_weight_fab).visibility = View.VISIBLE
            val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
            // The app bar is expanded again so the toolbar header is fully visible after
            // returning.
            appBarLayout.setExpanded(true)
        }
        val statsDetailsButton: ImageButton = findViewById(R.id.button_chart_details)
        statsDetailsButton.setOnClickListener {
            // Opens the statistics details for this batch with the fixed record type "weight".
            StatsDetailsActivity.start(this, batchId, "weight")
        }
        batchViewModel.avgWeight.observe(this,
                { weight: Float? ->
                    val summary: TextView = findViewById(R.id.record_summary)
                    // %.0f rounds to whole grams, so an average of 1234.6 is shown as "Avg: 1235
                    // gm".
                    summary.text = String.format("Avg: %.0f gm", weight)
                })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow finishes this activity directly, and the call still falls through to
            // super, whose result is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // While the form is open, back only asks the view model to close it, and the activity
        // stays.
        if (isFormOpen) {
            viewModel.closeForm()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        const val BATCH_ID_EXTRA = "batch_id"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val DOB_EXTRA = "date_of_birth"
        const val BATCH_COUNT_EXTRA = "batch_count"
        const val CLOSE_DATE_EXTRA = "close_date"
        const val BATCH_TYPE = "batch_type"
        /**
         * All six extras are put on the intent; closeDate may be null and is stored as such.
         */
        fun start(context: Context, batchId: String,
                  batchName: String, dateOfBirth: String,
                  batchCount: Int, closeDate: String?,
                  batchType: String) {
            val intent = Intent(context, WeightActivity::class.java)
            intent.putExtra(BATCH_ID_EXTRA, batchId)
            intent.putExtra(BATCH_NAME_EXTRA, batchName)
            intent.putExtra(DOB_EXTRA, dateOfBirth)
            intent.putExtra(BATCH_COUNT_EXTRA, batchCount)
            intent.putExtra(CLOSE_DATE_EXTRA, closeDate)
            intent.putExtra(BATCH_TYPE, batchType)
            context.startActivity(intent)
        }
    }
}
