/*
 * Shows one batch's water consumption records and their total. onCreate builds two view models,
 * reads the batch extras from the launching intent, passes the batch id and date of birth into
 * them, and then wires observers and buttons. The add button's visibility follows both the
 * form-open LiveData and the user role. isFormOpen mirrors the form state so that Back closes an
 * open form instead of leaving the screen. The companion start method packs the extras that
 * onCreate requires.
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
import com.sydarix.app.viewmodels.WaterViewModel
import java.util.UUID

class WaterActivity : AppCompatActivity() {

    private lateinit var viewModel: WaterViewModel
    private lateinit var batchViewModel: BatchViewModel
    private lateinit var batchName: String
    private lateinit var batchId: String
    private lateinit var dateOfBirth: String
    private var closeDate: String? = null
    /**
     * Local copy of viewModel.isFormOpen, kept current by the observer below and read by
     * onBackPressed.
     */
    private var isFormOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize ViewModel
        viewModel = ViewModelProvider(
            this,
            ViewModelFactory.WaterViewModelFactory(
                RepositoryUtils.getWaterRepository(this),
                RepositoryUtils.getBatchRepo(this)
            )
        )[WaterViewModel::class.java]

        // This second view model exists only to supply the totalWater summary, which it draws from
        // the statistics data source.
        batchViewModel = ViewModelProvider(
            this,
            ViewModelFactory.BatchViewModelFactory(
                RepositoryUtils.getStatisticsDataSource(this)
            )
        )[BatchViewModel::class.java]

        setContentView(R.layout.water_activity)
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // The non-null assertions make a launch without a batch id, name or date of birth throw;
        // start always supplies these three.
        batchName = intent.getStringExtra(BATCH_NAME_EXTRA)!!
        batchId = intent.getStringExtra(BATCH_ID_EXTRA)!!
        dateOfBirth = intent.getStringExtra(DOB_EXTRA)!!
        closeDate = intent.getStringExtra(CLOSE_DATE_EXTRA)

        supportActionBar?.title = batchName
        // The batch id is set on each view model separately, so both must receive the same id.
        viewModel.setBatchId(batchId)
        viewModel.setDateOfBirth(dateOfBirth)
        batchViewModel.setBatchId(batchId)


        // Observe form state
        viewModel.isFormOpen.observe(this) { open ->
            isFormOpen = open
            // The add button is hidden while the form is open and shown again when it closes.
            if (open)
                findViewById<FloatingActionButton>(R.id.add_water_fab).hide()
            else
                findViewById<FloatingActionButton>(R.id.add_water_fab).show()
        }

        // Observe user role
        viewModel.userRole.observe(this) { role ->
            val fab = findViewById<FloatingActionButton>(R.id.add_water_fab)
            // A "Guest" role uses GONE, so the button is removed from the layout entirely rather
            // than just hidden.
            fab.visibility = if (role == "Guest") View.GONE else View.VISIBLE
        }

        // Show summary
        batchViewModel.totalWater.observe(this){totalWater ->
            totalWater?.let {
                val recordSummary: TextView = findViewById(R.id.record_summary)
                // Formats to one decimal place, e.g. 12.345 becomes "Total: 12.3 Ltr". The default
                // locale may use a comma as separator. A null total leaves the text unchanged.
                recordSummary.text = "Total: ${String.format("%.1f", it)} Ltr"
            }
        }


        val title: TextView = findViewById(R.id.recordType)
        title.text = getString(R.string.water_consumption)

        // Add button
        findViewById<FloatingActionButton>(R.id.add_water_fab).setOnClickListener {
            // Setting today's date on the view model is the only thing this click does to start a
            // new entry.
            val today = DateUtils.today()
            viewModel.setDate(today)

        }
        // Return button
        findViewById<FloatingActionButton>(R.id.water_return_fab).setOnClickListener {
            // A fresh random UUID is posted on each tap, so every tap carries a different value.
            viewModel.gotTo.postValue(UUID.randomUUID().toString())

            findViewById<FloatingActionButton>(R.id.water_return_fab).visibility =
                View.INVISIBLE
            // This repeats the Guest rule from the role observer so the return path doesn't show
            // the add button to guests.
            findViewById<FloatingActionButton>(R.id.add_water_fab).visibility =
                if (viewModel.userRole.value == "Guest") View.GONE else View.VISIBLE

            findViewById<AppBarLayout>(R.id.app_bar).apply {
                setExpanded(true)
            }
        }
        findViewById<ImageButton>(R.id.button_chart_details).setOnClickListener {
            StatsDetailsActivity.start(
                this@WaterActivity,
                batchId,
                "water"
            )
        }
    }

    override fun onBackPressed() {
        // While a form is open, Back only closes it; the activity finishes on a second press.
        if (isFormOpen) {
            viewModel.closeForm()
        }
        else super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes the activity, but the superclass result is still returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun start(
            context: Context,
            batchId: String,
            batchName: String,
            dateOfBirth: String,
            batchCount: Int,
            closeDate: String?
        ) {
            val starter = Intent(context, WaterActivity::class.java).apply {
                putExtra(BATCH_ID_EXTRA, batchId)
                putExtra(BATCH_NAME_EXTRA, batchName)
                putExtra(DOB_EXTRA, dateOfBirth)
                putExtra(BATCH_COUNT_EXTRA, batchCount)
                putExtra(CLOSE_DATE_EXTRA, closeDate)
            }
            context.startActivity(starter)
        }

        /**
         * These keys are shared by start and onCreate, so renaming one changes both sides
         * together.
         */
        const val BATCH_ID_EXTRA = "batch_id"
        const val BATCH_NAME_EXTRA = "batch_name"
        const val BATCH_COUNT_EXTRA = "batch_count"
        const val DOB_EXTRA = "date_of_birth"
        const val CLOSE_DATE_EXTRA = "close_date"
    }
}
