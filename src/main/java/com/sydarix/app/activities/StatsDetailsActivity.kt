/*
 * Shows statistics details for one batch, choosing the content from the "type" extra. onCreate
 * sets up the toolbar, builds a BatchViewModel from the statistics data source and gives it the
 * batch id. It then adds a StatsDetailsFragment to the details frame and, for most types, a
 * matching chart fragment to the chart frame.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.sydarix.app.R
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.stats.DeathsChart
import com.sydarix.app.fragments.stats.EggsChart
import com.sydarix.app.fragments.stats.FeedsChart
import com.sydarix.app.fragments.stats.StatsDetailsFragment
import com.sydarix.app.fragments.stats.WaterChart
import com.sydarix.app.fragments.stats.WeightChart
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class StatsDetailsActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, batchId: String, type: String) {
            val intent = Intent(context, StatsDetailsActivity::class.java)
            intent.putExtra("batch_id", batchId)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    private lateinit var viewModel: BatchViewModel
    private lateinit var mBatchId: String
    private lateinit var type: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats_details)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Details"
        }
        // A missing extra falls back to batch "0" and type "performance".
        mBatchId = intent.getStringExtra("batch_id") ?: "0"
        type = intent.getStringExtra("type") ?: "performance"
        val repo = RepositoryUtils.getStatisticsDataSource(this)
        val factory = ViewModelFactory.BatchViewModelFactory(repo)
        viewModel = ViewModelProvider(this, factory)[BatchViewModel::class.java]
        viewModel.setBatchId(mBatchId)
        // After recreation the fragment manager restores the earlier fragments, so adding them
        // again would stack duplicates. The view model still receives the batch id before this
        // return.
        if (savedInstanceState != null) return
        // commitNow adds the details fragment synchronously, before any chart transaction below.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.stats_details_frame, StatsDetailsFragment.newInstance(type))
            .commitNow()

        // "performance" and any unlisted type show no chart, only the details fragment.
        when (type) {
            "performance" -> {}
            "weight" -> {
                showFragment(WeightChart.newInstance())
            }
            "water" -> {
                showFragment(WaterChart.newInstance())
            }
            "feeds" -> {
                showFragment(FeedsChart.newInstance())
            }
            "deaths" -> {
                showFragment(DeathsChart.newInstance())
            }
            "eggs" -> {
                showFragment(EggsChart.newInstance())
            }
        }
    }

    /**
     * Charts go into stats_chart_frame, separate from the details frame, and are committed
     * synchronously.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.stats_chart_frame, fragment)
            .commitNow()
    }


    /**
     * Home closes the activity and consumes the event. Other items go to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}
