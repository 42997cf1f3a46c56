/*
 * Shows a batch's old feeds under a fixed "Old Feeds" toolbar title, with a menu item that
 * explains what old feeds are. onCreate builds a FeedsViewModel with the same repositories and
 * factory that FeedingActivity uses. It passes the "batch_id" extra to the view model when the
 * extra is present. The companion start function is what puts that extra.
 */
package com.sydarix.app.activities.feeds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.sydarix.app.R
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.viewmodels.FeedsViewModel
import com.sydarix.app.viewmodels.ViewModelFactory

class FeedsOldActivity : AppCompatActivity() {
    private lateinit var viewModel: FeedsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feeds_old)
        findViewById<Toolbar>(R.id.toolbar).title = "Old Feeds"

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // initialize viewModel
        val feedsRepo = RepositoryUtils.getFeedsRepo(this)
        val batchRepo = RepositoryUtils.getBatchRepo(this)
        val factory = ViewModelFactory.FeedsViewModelFactory(feedsRepo, batchRepo)
        viewModel = ViewModelProvider(this, factory)[FeedsViewModel::class.java]

        // The safe call skips a missing extra instead of throwing, so the view model then gets no
        // batch id.
        intent.getStringExtra("batch_id")?.let {
            viewModel.setBatchId(it)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_feeds_old, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home calls finish but does not return, so it still reaches the super call below.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Opens a dialog whose text comes from old_feeds_description; its single button only
        // dismisses it.
        if (item.itemId == R.id.action_why_old) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Why old feeds")
            builder.setMessage(getString(R.string.old_feeds_description))
            builder.setPositiveButton("Okay") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * The "batch_id" key is a literal here; it is the same string as
         * FeedingActivity.BATCH_ID_EXTRA.
         */
        fun start(context: Context, batchId: String) {
            val intent = Intent(context, FeedsOldActivity::class.java).apply {
                putExtra("batch_id", batchId)
            }
            context.startActivity(intent)
        }
    }
}
