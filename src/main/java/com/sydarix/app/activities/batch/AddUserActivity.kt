/*
 * Lets the user manage the users attached to one batch. onCreate requires a batch id in the intent
 * and shows the batch name as the subtitle. It takes the fragment declared in the layout as an
 * AddUserContract.View and builds an AddUserPresenter from it and the batch and user repositories.
 * Callbacks from BatchUserFragment and the add button are then routed to that presenter, which
 * onCreate must have created before any of them runs.
 */
package com.sydarix.app.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sydarix.app.R
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.batch.BatchUserFragment
import com.sydarix.app.presenters.AddUserPresenter
import com.sydarix.app.ui.AddUserContract

class AddUserActivity : AppCompatActivity(),
    BatchUserFragment.BatchUserListInteractionListener {
    /**
     * Null until onCreate assigns it; every use below dereferences it with !!.
     */
    private var mPresenter: AddUserPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Throws NullPointerException if the activity is launched without a batch id; start()
        // always puts one.
        val batchId = intent.getStringExtra(EXTRA_BATCH_ID)!!
        val batchName = intent.getStringExtra(EXTRA_BATCH_NAME)
        supportActionBar!!.subtitle = batchName
        val batchRepository = RepositoryUtils.getBatchRepo(this)
        val userRepository = RepositoryUtils.getUserRepo(this)
        // A missing fragment, or one that does not implement AddUserContract.View, makes this cast
        // throw.
        val fragment = supportFragmentManager
            .findFragmentById(R.id.add_user_fragment)
                as AddUserContract.View
        mPresenter = AddUserPresenter(
            batchId, "", batchRepository,
            userRepository, fragment
        )
        val add: FloatingActionButton = findViewById(R.id.add_batch_user_button)
        add.setOnClickListener { addUser() }
    }

    internal fun addUser() {
        // Called by the add button; all of the work happens in the presenter.
        mPresenter!!.addyEmail()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Neither callback has any effect on this screen.
     */
    override fun showHasUsers(hasUsers: Boolean) {}
    override fun onItemClick(user: BatchUser) {}
    /**
     * A role change chosen in the list is forwarded unchanged to the presenter.
     */
    override fun onUpdate(user: BatchUser, role: String) {
        mPresenter!!.changeRole(user, role)
    }

    override fun onRemove(user: BatchUser) {
        // Removal needs confirmation: only the Remove button calls the presenter, and Cancel just
        // dismisses the dialog.
        val dlg = AlertDialog.Builder(this)
            .setTitle("Remove " + user.name)
            .setMessage(
                "Do you want to remove " + user.name
                        + " from this batch?"
            )
            .setPositiveButton("Remove") { dialog, which ->
                mPresenter!!.removeUser(user)
            }
            .setNegativeButton("Cancel") { dialog, which ->
                dialog.dismiss()
            }
        dlg.show()
    }

    override fun showProgress(isShow: Boolean) {
        val progressBar = findViewById<ProgressBar>(R.id.batch_user_progress)
        // Shows the progress bar while isShow is true and removes it from the layout (GONE)
        // otherwise.
        progressBar!!.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    companion object {
        private const val EXTRA_BATCH_ID = "batch_id"
        private const val EXTRA_BATCH_NAME = "batch_name"
        fun start(context: Context, batchId: String, batchName: String) {
            val starter = Intent(context, AddUserActivity::class.java)
            starter.putExtra(EXTRA_BATCH_ID, batchId)
            starter.putExtra(EXTRA_BATCH_NAME, batchName)
            context.startActivity(starter)
        }
    }
}
