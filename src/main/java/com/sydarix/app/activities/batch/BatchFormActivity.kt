/*
 * Hosts the batch form for both creating and updating a batch. A missing batch id extra means a
 * new batch and any id means an update; that choice sets the title and the last argument to
 * BatchFromPresenter. The presenter gets the form fragment and the repository and is not stored,
 * so this activity keeps no reference to it.
 */
package com.sydarix.app.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.batch.BatchFormFragment
import com.sydarix.app.presenters.BatchFromPresenter

class BatchFormActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_batch_form)
        // The close icon replaces the default up arrow. Pressing it takes the home branch below,
        // which only finishes the activity.
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_action_close)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val form = supportFragmentManager.findFragmentById(R.id.batch_form_fragment) as BatchFormFragment
        val mBatchId = intent.getStringExtra(EXTRA_BATCH_ID)
        // For example, start(context, null) leaves the extra null, so the title is "New Batch" and
        // the presenter gets false.
        title = if (mBatchId == null) "New Batch" else "Update Batch"
        val batchRepo = RepositoryUtils.getBatchRepo(this)
        BatchFromPresenter(mBatchId, batchRepo, form, mBatchId != null)

    }

    companion object {
        private const val EXTRA_BATCH_ID = "batch_id"

        fun start(context: Context, batchId: String?) {

            val intent = Intent(context, BatchFormActivity::class.java)
            intent.putExtra(EXTRA_BATCH_ID, batchId)
            context.startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
