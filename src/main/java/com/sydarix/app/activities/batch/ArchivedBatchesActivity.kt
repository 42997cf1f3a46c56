/*
 * Lists a farm's closed batches. onCreate reads the farm id from the intent and finds the
 * BatchListFragment declared in the layout. It then builds a BatchListPresenter from the farm id,
 * the flag true, the batch repository and that fragment. When the fragment reports a tapped batch,
 * the activity passes it to the presenter's openBatchDetails.
 */
package com.sydarix.app.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.batch.BatchListFragment
import com.sydarix.app.presenters.BatchListPresenter

class ArchivedBatchesActivity : BaseActivity(),
    BatchListFragment.OnBatchListInteractionListener {
    internal lateinit var mPresenter: BatchListPresenter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_batches)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        // The title is set on the toolbar directly, and the same toolbar is then looked up again
        // and installed as the action bar.
        toolbar!!.title = "Closed Batches"
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val fragment = supportFragmentManager.findFragmentById(R.id.batch_list_archived)
                as BatchListFragment?
        val farmId = intent.getStringExtra(EXTRA_FARM_ID)
        val batchRepository = RepositoryUtils.getBatchRepo(this)
        mPresenter = BatchListPresenter(
            farmId, true, batchRepository,
            fragment!!
        )
    }

    /**
     * No ad is shown on this screen.
     */
    override fun showAd() {}
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBatchListFragmentInteraction(batch: Batch) {
        // A tapped batch is handed to the presenter, which decides how its details open.
        mPresenter.openBatchDetails(batch)
    }

    override fun showProgress(isLoading: Boolean) {
        val progressBar = findViewById<ProgressBar>(R.id.progress)
        // The progress bar is visible while loading and GONE otherwise, so it takes no layout
        // space when hidden.
        progressBar!!.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    companion object {
        /***********************************************************************************
         * Activity launch method and helpers.
         */
        private const val EXTRA_FARM_ID = "farm_id"
        /**
         * The farm id is the only extra this screen is launched with.
         */
        fun start(context: Context, farmId: String) {
            val starter = Intent(context, ArchivedBatchesActivity::class.java)
            starter.putExtra(EXTRA_FARM_ID, farmId)
            context.startActivity(starter)
        }
    }
}
