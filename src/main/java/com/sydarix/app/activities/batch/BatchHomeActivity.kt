/*
 * Shows the home screen for one batch. It reads the batch id from the launching intent, gives it
 * to a BatchViewModel, and observes the batch and its count to fill the header card and track the
 * remaining birds. A TabLayout drives a ViewPager whose OldPageAdapter serves the records,
 * analysis and export pages, caching the first two fragments in fields. Taps from
 * BatchHomeFragment and toolbar items open other activities using fields of the loaded batch, so
 * most of those paths wait until mBatch has been set by the observer.
 */
package com.sydarix.app.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.google.android.material.tabs.TabLayout
import com.sydarix.app.App
import com.sydarix.app.Features
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.activities.DeathActivity
import com.sydarix.app.activities.EggsActivity
import com.sydarix.app.activities.ExpensesActivity
import com.sydarix.app.activities.SalesActivity
import com.sydarix.app.activities.WaterActivity
import com.sydarix.app.activities.WeightActivity
import com.sydarix.app.activities.farm.ExportActivity
import com.sydarix.app.activities.feeds.FeedingActivity
import com.sydarix.app.activities.vaccination.VaccinationActivity
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchCount
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.batch.BatchHomeFragment
import com.sydarix.app.fragments.export.ExportFragment
import com.sydarix.app.fragments.stats.StatisticsFragment
import com.sydarix.app.utils.DateUtils
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.BillingViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class BatchHomeActivity : BaseActivity(), BatchHomeFragment.OnFeaturesFragmentInteractionListener {

    /**
     * Falls back to "0" when the intent carries no batch_id extra, and is set once in onCreate
     * before any fragment or menu action reads it.
     */
    private var mBatchId: String = "0"
    /**
     * Assigned only by the batch observer, so callers check isInitialized before reading it.
     */
    lateinit var mBatch: Batch
    /**
     * Stays 0 until the first non-null BatchCount arrives. It is passed to the weight, feeding,
     * eggs and water screens.
     */
    private var mCount: Int = 0
    /**
     * Pager page to show on creation: 0 on a fresh start, or the index saved in
     * onSaveInstanceState after recreation.
     */
    private var position = 0
    private var featuresFragment: BatchHomeFragment? = null
    private var statisticsFragment: StatisticsFragment? = null
    private lateinit var viewModel: BatchViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Attach the billing client to this activity's lifecycle
        val app = (application as App)
        // Registering the observer ties the billing client to this activity's start and stop
        // events.
        lifecycle.addObserver(app.billingClientLifecycle)
        val factory = ViewModelFactory.BillingViewModelFactory(app.billingClientLifecycle)
        // The returned model is discarded; the call only creates or retains the BillingViewModel
        // in this activity's scope.
        ViewModelProvider(this, factory).get(BillingViewModel::class.java)

        setContentView(R.layout.app_bar_home)

        mBatchId = intent.getStringExtra("batch_id") ?: "0"
        val repo = RepositoryUtils.getStatisticsDataSource(this)
        val factory2 = ViewModelFactory.BatchViewModelFactory(repo)
        viewModel = ViewModelProvider(this, factory2).get(BatchViewModel::class.java)
        // Set before observing, so batch and batchCount both refer to this id.
        viewModel.setBatchId(mBatchId)
        if (savedInstanceState != null) {
            // Read before initViewPager runs, because that method applies position as the pager's
            // current item.
            position = savedInstanceState.getInt(POSITION)
        }
        initToolBar()
        initViewPager()
        viewModel.batch.observe(this,
                Observer<Batch?> { batch: Batch? ->
                    if (batch != null) {
                        this.mBatch = batch
                        findViewById<TextView>(R.id.batch_title).text = batch.name
                        // The non-null assertion means a batch without a date throws here.
                        findViewById<TextView>(R.id.batch_age).text = DateUtils.toAge(batch.date!!)
                        findViewById<CardView>(R.id.batch_card).setOnClickListener {
                            BatchDetailsActivity.start(this,
                                    batch.id, batch.name, batch.userId)
                        }
                    } else {
                        // A null batch closes the screen instead of showing an empty header.
                        finish()
                    }
                })
        viewModel.batchCount.observe(this,
                Observer { count: BatchCount? ->
                    if (count != null) {
                        // Null counts are ignored, keeping the last known value.
                        mCount = count.remaining
                    }
                })
    }

    private fun initViewPager() {
        // The tabs take their titles from the adapter's getPageTitle, i.e. from tabLabels.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.container_view_pager))
        findViewById<ViewPager>(R.id.container_view_pager).adapter = OldPageAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.container_view_pager).currentItem = position
    }

    private fun initToolBar() {
        // Blank title, since the batch name is shown in the batch_title view instead.
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The assertion relies on setSupportActionBar on the previous line.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the visible page so a recreated activity reopens the same tab.
        outState.putInt(POSITION, findViewById<ViewPager>(R.id.container_view_pager).currentItem)
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_batch_details -> {
                // Before the batch loads there is no name or userId to pass, so the tap is
                // consumed and does nothing.
                if (!::mBatch.isInitialized) return true
                BatchDetailsActivity.start(this,
                        mBatchId, mBatch.name, mBatch.userId)
                return true
            }
            R.id.action_edit_batch -> {
                BatchFormActivity.start(this, mBatchId)
                return true
            }
            R.id.action_batch_export -> {
                ExportActivity.starts(this, mBatchId)
            }
            R.id.action_delete_batch -> {
                deleteBatch()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onFeaturesFragmentInteraction(item: Features.FeatureItem) {
        // "Batch" is the only item that does not need mBatch. For example, tapping "Mortality"
        // before the observer fires is ignored.
        if (!::mBatch.isInitialized && item.name != "Batch") return
        // Matching is by exact name string. A name not listed here does nothing.
        when (item.name) {
            "Mortality" -> DeathActivity.start(this,
                    mBatch.id, mBatch.name, mBatch.date!!, mBatch.closeDate)
            "Body Weight" -> WeightActivity.start(this,
                    mBatch.id, mBatch.name,
                    mBatch.date!!, mCount, mBatch.closeDate, mBatch.type)
            "Feeding" -> FeedingActivity.start(this,
                    mBatch.id, mBatch.name, mBatch.date!!, mCount, mBatch.closeDate, mBatch.type)
            "Eggs" -> EggsActivity.start(this,
                    mBatch.id, mBatch.name, mCount)
            "Water" -> WaterActivity.start(this,
                    mBatch.id, mBatch.name,
                    mBatch.date!!, mCount, mBatch.closeDate)
            "Vaccination" -> VaccinationActivity.start(this,
                    mBatch.vaccinationSchedule,
                    mBatch.id, mBatch.name, mBatch.date!!)
            "Expenses" -> ExpensesActivity.start(this, mBatch.id, mBatch.name)
            "Sales" -> SalesActivity.start(this, mBatch.id, mBatch.name)
            "Batch" -> BatchListActivity.start(this)
        }
    }

    private fun deleteBatch() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm")
        builder.setMessage("Are you sure you want to delete this batch?\n\nAll the information about the batch will be lost forever.")
        // Deletes by mBatchId rather than mBatch, so it works even before the batch has loaded,
        // then closes this screen.
        builder.setPositiveButton("DELETE") { dialog, id ->
            RepositoryUtils.getBatchRepo(this).deleteBatch(mBatchId)
            finish()
        }
        builder.setNegativeButton("CANCEL") { dialog, id -> dialog.dismiss() }
        builder.create().show()
    }

    companion object {

        /**
         * Bundle key shared by onSaveInstanceState and onCreate.
         */
        private val POSITION = "position"

        /**
         * Its size (3) is the OldPageAdapter page count, and index i supplies the title of page i.
         */
        val tabLabels = arrayListOf("Records", "Analysis", "Export")

        /**
         * Callers pass the id that onCreate reads back from the batch_id extra.
         */
        fun start(context: Context, batchId: String) {
            val intent = Intent(context, BatchHomeActivity::class.java)
            intent.putExtra("batch_id", batchId)
            context.startActivity(intent)
        }
    }

    /**
     * Reuses the same fragment instance across pager requests.
     */
    private fun showFeatures(): Fragment {
        if (featuresFragment == null) {
            featuresFragment = BatchHomeFragment.newInstance()
        }
        return featuresFragment!!
    }

    /**
     * Created once, with the mBatchId current at that time. onCreate sets the id before
     * initViewPager, so the intent's id is used.
     */
    private fun showStatistics(): Fragment {
        if (statisticsFragment == null) {
            statisticsFragment = StatisticsFragment.newInstance(mBatchId)
        }
        return statisticsFragment!!
    }

    /**
     * Reports 2 items, so createFragment is only asked for positions 0 and 1.
     */
    inner class SectionsPagerAdapter : FragmentStateAdapter(this@BatchHomeActivity) {

        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> showFeatures()
                1 -> showStatistics()
                2 -> showExports()
                else -> showFeatures()
            }
        }
    }

    /**
     * Unlike the other two pages, a new ExportFragment is built on every call.
     */
    private fun showExports(): Fragment {
        return ExportFragment.newInstance(mBatchId)
    }

    inner class OldPageAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

        /**
         * With three labels, getItem is only asked for positions 0 to 2, so its else branch is not
         * reached.
         */
        override fun getCount(): Int {
            // One page per entry in tabLabels.
            return tabLabels.size
        }

        override fun getItem(pos: Int): Fragment {
            return when (pos) {
                0 -> showFeatures()
                1 -> showStatistics()
                2 -> showExports()
                else -> showFeatures()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Position must lie within 0 to 2, or the list lookup throws.
            return tabLabels[position]
        }
    }
}
