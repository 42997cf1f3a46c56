/*
 * Shows one batch's details and its member list by wiring two layout fragments to two presenters,
 * which onCreate builds from the batch id and owner id intent extras. The details fragment reports
 * the batch's status and the current user's role back through the listener callbacks. Those values
 * are kept in status and role, which gate the buttons and the options menu, so no admin action
 * works until onApplyPermissions has run. Closing, re-opening and deleting go through
 * BatchDetailsPresenter, while member changes and adding a person go through AddUserPresenter.
 */
package com.sydarix.app.activities.batch

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.sydarix.app.R
import com.sydarix.app.activities.BaseActivity
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.utils.RepositoryUtils
import com.sydarix.app.fragments.batch.BatchDetailsFragment
import com.sydarix.app.fragments.batch.BatchUserFragment
import com.sydarix.app.presenters.AddUserPresenter
import com.sydarix.app.presenters.BatchDetailsPresenter

class BatchDetailsActivity : BaseActivity(),
        BatchDetailsFragment.OnBatchDetailsFragmentInteractionListener,
        BatchUserFragment.BatchUserListInteractionListener {
    private var mBatchId: String? = null
    private var mPresenter: BatchDetailsPresenter? = null
    private var mBatchUserPresenter: AddUserPresenter? = null
    /**
     * Set from the batch model in onBatchDetailsInteraction and empty until then; the value
     * "closed" turns the close action into re-opening.
     */
    private var status = ""
    /**
     * Set by onApplyPermissions. "Admin" unlocks delete, close, re-open and add-person, "Worker"
     * gets only edit, and while role is empty all of these are hidden or ignored.
     */
    private var role = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_batch_details)
        mBatchId = intent.getStringExtra(EXTRA_BATCH_ID)
        val ownerid = intent.getStringExtra(EXTRA_BATCH_OWNER)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.title = "Details"
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val details = supportFragmentManager.findFragmentById(R.id.batch_details_fragment) as BatchDetailsFragment
        val bUser = supportFragmentManager.findFragmentById(R.id.batch_user_fragment) as BatchUserFragment

        val batchRepo = RepositoryUtils.getBatchRepo(this)

        mPresenter = BatchDetailsPresenter(mBatchId, batchRepo, details)
        // Both ids are required here, so the activity must be launched with a non-null owner id.
        // The member presenter gets the batch and user repositories and the user-list fragment as
        // its view.
        mBatchUserPresenter = AddUserPresenter(mBatchId!!, ownerid!!, RepositoryUtils.getBatchRepo(this), RepositoryUtils.getUserRepo(this), bUser)

        // The buttons check role themselves because nothing in this activity hides them by role,
        // unlike the menu items.
        findViewById<Button>(R.id.button_delete_batch).setOnClickListener { if (role == "Admin") deleteBatch() }
        findViewById<Button>(R.id.button_close_batch).setOnClickListener {
            if (role != "Admin") return@setOnClickListener
            // Re-opening runs at once without a dialog, passing false and the current members.
            // Closing asks for confirmation first through archiveBatch.
            if (status == "closed") {
                mPresenter!!.closeBatch(false, mBatchUserPresenter!!.getUsers())

                toast(getString(R.string.re_open_message))
            } else {
                archiveBatch()
            }
        }


    }

    companion object {
        private const val EXTRA_BATCH_ID = "batch_id"
        private const val EXTRA_BATCH_NAME = "batch_name"
        private const val EXTRA_BATCH_OWNER = "owner_id"

        /**
         * Fills the extras that onCreate reads. Pass a non-null ownerId, because onCreate asserts
         * the owner id.
         */
        fun start(context: Context, batchId: String, batchName: String, ownerId: String?) {

            val intent = Intent(context, BatchDetailsActivity::class.java)
            intent.putExtra(EXTRA_BATCH_ID, batchId)
            intent.putExtra(EXTRA_BATCH_NAME, batchName)
            intent.putExtra(EXTRA_BATCH_OWNER, ownerId)
            context.startActivity(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.batch_details_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // A single menu item toggles between close and re-open, so its icon and title follow
        // status. Both fields change only in the listener callbacks, which call
        // invalidateOptionsMenu so that this runs again.
        menu.findItem(R.id.action_archive_batch).setIcon(if (status == "closed")
            R.drawable.ic_action_unarchive
        else
            R.drawable.ic_action_archive)
        menu.findItem(R.id.action_archive_batch).title = if (status == "closed") "Re-open Batch" else "Close Batch"
        menu.findItem(R.id.action_delete_batch).isVisible = role == "Admin"
        menu.findItem(R.id.action_edit_batch).isVisible = role == "Worker" || role == "Admin"
        menu.findItem(R.id.action_archive_batch).isVisible = role == "Admin"
        menu.findItem(R.id.action_add_person).isVisible = role == "Admin"
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_edit_batch -> {
                BatchFormActivity.start(this, mBatchId!!)

                return true
            }
            // This path has no role check of its own, because onPrepareOptionsMenu hides the item
            // unless role is "Admin".
            R.id.action_delete_batch -> {
                deleteBatch()

                return true
            }
            // This follows the same flow as the close button. Non-admins cannot reach it because
            // the item is hidden for them.
            R.id.action_archive_batch -> {
                if (status == "closed") {
                    mPresenter!!.closeBatch(false, mBatchUserPresenter!!.getUsers())

                    toast(getString(R.string.re_open_message))
                } else {
                    archiveBatch()
                }
            }
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
            }
             R.id.action_add_person ->{
                mBatchUserPresenter!!.addyEmail()

             }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Asks for confirmation before closing. On accept it passes true and the current member list
     * to closeBatch, then starts the batch list; this activity does not call finish here.
     */
    private fun archiveBatch() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.close_batch_dialog_title))
        builder.setMessage(getString(R.string.close_batch_message))
        builder.setPositiveButton(getString(R.string.action_close)
        ) { dialog, _ ->
            dialog.dismiss()
            mPresenter!!.closeBatch(true, mBatchUserPresenter!!.getUsers())

            toast("Batch has been closed")
            BatchListActivity.start(this@BatchDetailsActivity)

        }
        builder.setNegativeButton(getString(R.string.cancel)
        ) { dialog, _ -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()

    }

    /**
     * Asks for confirmation, then deletes through the presenter and finishes at once. The toast
     * appears right after the call returns, without waiting for any result visible here.
     */
    private fun deleteBatch() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Delete Batch")
        builder.setMessage("Are you sure you want to delete this batch?\n\nAll the information about the batch will be lost forever.")
        builder.setPositiveButton("DELETE"
        ) { dialog, _ ->
            mPresenter!!.deleteBatch(mBatchId!!)
            dialog.dismiss()
            toast("Batch has been deleted")
            finish()
        }
        builder.setNegativeButton("CANCEL"
        ) { dialog, _ -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()

    }

    override fun onBatchDetailsInteraction(batch: Batch) {
        // The menu is rebuilt so the close/re-open label matches the new status.
        status = batch.status
        invalidateOptionsMenu()
    }

    /**
     * The role must be non-null. It is also passed to the member presenter so the user list can
     * apply the same permissions.
     */
    override fun onApplyPermissions(role: String?) {
        this.role = role!!
        invalidateOptionsMenu()
        mBatchUserPresenter!!.applyPermissions(role)
    }

    private fun toast(message: String) {

        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    }

    /**
     * The member list calls this when a user's role changes, and the new role is forwarded to the
     * presenter unchanged.
     */
    override fun onUpdate(user: BatchUser, role: String) {
        mBatchUserPresenter!!.changeRole(user, role)
    }

    override fun onItemClick(user: BatchUser) {

    }

    /**
     * A user is removed only on confirm. Cancel leaves the member list as it was.
     */
    override fun onRemove(user: BatchUser) {
        AlertDialog.Builder(this)
                .setTitle("Remove " + user.name)
                .setMessage("Do you want to remove " + user.name + " from this batch?")
                .setPositiveButton("Remove") { _, _ ->
                    mBatchUserPresenter!!.removeUser(user)
                }
                .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                .show()

    }


    /**
     * The view is found through the activity's whole hierarchy, so the progress view can sit in
     * the activity layout or in a fragment's.
     */
    override fun showProgress(isShow: Boolean) {
        findViewById<View>(R.id.batch_user_progress).visibility = if (isShow) View.VISIBLE else View.GONE

    }

    /**
     * With no members the whole users card is set to GONE, so it takes up no space.
     */
    override fun showHasUsers(hasUsers: Boolean) {
        findViewById<View>(R.id.users_card).visibility = if (hasUsers) View.VISIBLE else View.GONE

    }

}
