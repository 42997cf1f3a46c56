/*
 * Shows one statistics chart full screen for a batch. The batch id and the chart type come from
 * the intent extras written by start(). A BatchViewModel bound to this activity is given the batch
 * id. The chart type string then selects which chart fragment to place in the frame.
 */
package com.sydarix.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.sydarix.app.R
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.stats.DeathsChart
import com.sydarix.app.fragments.stats.EggsChart
import com.sydarix.app.fragments.stats.EggsFeedsChart
import com.sydarix.app.fragments.stats.FeedsChart
import com.sydarix.app.fragments.stats.WaterChart
import com.sydarix.app.fragments.stats.WaterFeedsChart
import com.sydarix.app.fragments.stats.WeightChart
import com.sydarix.app.fragments.stats.WeightFeedsChart
import com.sydarix.app.viewmodels.BatchViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class FullscreenStatsActivity : AppCompatActivity() {

    private var mBatchId: String = "0"
    private lateinit var type: String
    private lateinit var viewModel: BatchViewModel


    companion object {
        fun start(context: Context, batchId: String, type: String) {
            val intent = Intent(context, FullscreenStatsActivity::class.java)
            intent.putExtra("batch_id", batchId)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_stats)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing batch id becomes "0", and a missing type becomes "performance". That type
        // matches no branch below, so the frame stays empty.
        mBatchId = intent.getStringExtra("batch_id") ?: "0"
        type = intent.getStringExtra("type") ?: "performance"

        //Initialize ViewModel
        val repository = RepositoryUtils.getStatisticsDataSource(this)
        val viewModelFactory = ViewModelFactory.BatchViewModelFactory(repository)
        viewModel = ViewModelProvider(this, viewModelFactory)[BatchViewModel::class.java]

        // The batch id is set on every creation, including recreation, before any chart fragment
        // is added.
        viewModel.setBatchId(mBatchId)

        // Fragments are added only on first creation, because the fragment manager restores the
        // existing chart after recreation; adding again would stack a second chart in the frame.
        if (savedInstanceState == null) when (type) {
            "deaths" -> {
                showFragment(DeathsChart.newInstance())
            }


            "weight" -> {
                showFragment(WeightChart.newInstance())
            }



            "feeds-water" -> {
                showFragment(WaterFeedsChart.newInstance())
            }


            "feeds-weight" -> {
                showFragment(WeightFeedsChart.newInstance())
            }



            "eggs-feeds" -> {
                showFragment(EggsFeedsChart.newInstance())
            }



            "eggs" -> {
                showFragment(EggsChart.newInstance())
            }



            "feeds" -> {
                showFragment(FeedsChart.newInstance())
            }



            "water" -> {
                showFragment(WaterChart.newInstance())
            }

        }
    }


    private fun showFragment(fragment: Fragment) {
        // commitNow applies the transaction at once, so the chart is attached before onCreate
        // returns.
        supportFragmentManager.beginTransaction().add(R.id.charts_frame, fragment).commitNow()
    }
}
