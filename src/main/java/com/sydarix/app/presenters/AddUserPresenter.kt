/*
 * Drives the screen that manages the members of one batch. It turns view actions into
 * BatchRepository calls and sends the results back through AddUserContract.View. Adding a member,
 * changing a role and removing a member each reload the member list when they succeed. Every
 * reload ends in onDataLoaded, which caches the list in users and then makes sure the batch owner
 * is a member, adding them with the role "Owner" if they are not. The presenter is itself the
 * callback for list loads and removals, so those share onEmptyData, onError and onDataItemLoaded
 * below.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.UserDataSource
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.User
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.UserRepository
import com.sydarix.app.ui.AddUserContract
import java.util.ArrayList
import java.util.Calendar
import java.util.UUID

/**
 * mBatchId is the batch that every add, reload and owner entry uses. ownerId is matched against
 * each member's userId to find the owner, and against PreferenceUtils.userId to decide whether to
 * hide the leave button.
 */
class AddUserPresenter(val mBatchId: String, private val ownerId: String, val mRepository: BatchRepository,
                       private val userRepository: UserRepository, val mView: AddUserContract.View) :
    AddUserContract.Presenter, BaseDataSource.DataLoadCallback<BatchUser>,
    BaseDataSource.DataItemCallback<String> {


    /**
     * Holds the last non-empty member list given to onDataLoaded and is empty until then.
     * checkForOwner and getUsers read it.
     */
    private var users : List<BatchUser> = ArrayList()




    init {
        // Hands this presenter to the view at construction, before start() runs.
        mView.setPresenter(this)
    }

    /**
     * type must equal "pbm_user" exactly to take the e-mail path. Any other value takes the
     * employee path, where extra becomes the member's name.
     */
    override fun addUser(user: String, role: String, type: String, extra: String) {
        // App users are looked up by e-mail, anyone else is added as an employee
        if (type == "pbm_user") {
            addUserByEmail(user, role)
        } else {
            addUserFromEmployees(user, role, extra)
        }
    }

    override fun changeRole(user: BatchUser, role: String) {
        // Rebuilds the entry field by field, replacing only the role and keeping the same id,
        // batchId, userId and addedBy.
        val newUser = BatchUser(user.id, user.batchId, user.userId, user.name, role, user.extra, user.addedBy, user.date)
        mRepository.updateBatchUser(newUser, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
                if (mView.isActive()) {
                    mView.showSuccessMessage("Done!")
                    // Reloads through the public overload, which turns progress on again until
                    // onDataLoaded turns it off.
                    loadBatchUsers(mBatchId)
                }
            }

            override fun onDataItemNotAvailable() {

            }

            override fun onError(message: String) {
                if (mView.isActive()) {
                    mView.showError(message)
                }
            }

        })
    }

    override fun addUserByEmail(email: String, role: String) {
        if (mView.isActive()) {
            // Progress stays on across two calls, the e-mail lookup and then the add, and each
            // outcome below turns it off.
            mView.showProgress(true)
        }
        userRepository.getUserByEmail(email, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) {
                // The found user's e-mail goes into the extra field. The current app user is
                // recorded as addedBy, and the date is the current time as text.
                val currentUser = BatchUser(UUID.randomUUID().toString(), mBatchId, user!!.id, user.name, role, user.email, PreferenceUtils.userId, Calendar.getInstance().time.toString())
                mRepository.addUser(currentUser, object : BaseDataSource.DataItemCallback<String> {
                    override fun onDataItemLoaded(data: String) {
                        if (mView.isActive()) {
                            mView.showProgress(false)
                            mView.showSuccessMessage("${user.name} has been added!")
                            loadBatchUsers(mBatchId, false)
                        }
                    }

                    // A missing result from addUser is reported to the view as an unknown e-mail.
                    override fun onDataItemNotAvailable() {
                        if (mView.isActive()) {
                            mView.showProgress(false)
                            mView.showError("User not found with email $email")
                        }
                    }

                    override fun onError(message: String) {
                        if (mView.isActive()) {
                            mView.showProgress(false)
                            mView.showError(message)
                        }
                    }
                })
            }

            // The e-mail lookup failed, so addUser is never called.
            override fun onError(message: String) {
                if (mView.isActive()) {
                    mView.showProgress(false)
                    mView.showError(message)
                }
            }

        })
    }

    override fun addUserFromEmployees(employeeId: String, role: String, extra: String) {
        // For employees, the name field takes extra, the extra field takes the fixed text
        // "Employee" and userId takes employeeId. This path shows no progress indicator.
        val currentUser = BatchUser(UUID.randomUUID().toString(), mBatchId, employeeId, extra, role, "Employee", PreferenceUtils.userId, Calendar.getInstance().time.toString())
        mRepository.addUser(currentUser, object : BaseDataSource.DataItemCallback<String> {
            override fun onDataItemLoaded(data: String) {
                if (mView.isActive()) {
                    mView.showSuccessMessage("$extra has been added!")
                    loadBatchUsers(mBatchId, false)
                }
            }

            override fun onDataItemNotAvailable() {

            }

            override fun onError(message: String) {
                if (mView.isActive()) {
                    mView.showError(message)
                }
            }

        })
    }

    override fun chooseSource() {
        if (mView.isActive()) {
            mView.showSourceChooser()
        }
    }

    override fun chooseFromEmployees() {

    }

    override fun addyEmail() {
        if (mView.isActive()) {
            mView.showEmailDialog()
        }
    }

    override fun removeUser(user: BatchUser) {
        // This presenter is the callback, so success goes to onDataItemLoaded(String) below, which
        // reports the removal and reloads.
        mRepository.removeUser(user, this)
    }

    /**
     * Looks up the caller's own membership entry for this batch and removes it.
     */
    override fun leave(userId: String) {
        if (mView.isActive()) {
            mView.showProgress(true)
        }
        mRepository.getBatchUser(mBatchId, userId, object : BaseDataSource.DataItemCallback<BatchUser> {
            override fun onDataItemLoaded(data: BatchUser) {
                // The view goes back to the batch list right after removeUser is started, without
                // waiting for its outcome. That outcome still arrives in this presenter's
                // onDataItemLoaded or onError.
                mRepository.removeUser(data, this@AddUserPresenter)
                if (mView.isActive()) {
                    mView.showProgress(false)
                    mView.showBatches()
                }
            }

            override fun onDataItemNotAvailable() {
                if (mView.isActive()) {
                    mView.showProgress(false)
                    mView.showError("User not found")
                }
            }

            override fun onError(message: String) {
                if (mView.isActive()) {
                    mView.showProgress(false)
                    mView.showError(message)
                }
            }

        })
    }

    /**
     * The result arrives in onDataLoaded, onEmptyData or onError of this presenter.
     */
    override fun loadBatchUsers(batchId: String) {
        if (mView.isActive()) {
            mView.showProgress(true)
        }
        mRepository.getBatchUsers(batchId, this)
    }

    /**
     * The view applies the role's rules. The leave button is hidden only when the current app user
     * is the ownerId passed in.
     */
    override fun applyPermissions(role: String) {
        if (mView.isActive()) {
            mView.applyPermissions(role)
            if (ownerId == PreferenceUtils.userId) {
                mView.hideLeaveButton()
            }
        }
    }

    override fun start() {
        loadBatchUsers(mBatchId, true)
    }

    /**
     * With progress false, this equals the public loadBatchUsers(id), which still shows progress
     * itself. With true, it only adds a second showProgress(true) call first.
     */
    private fun loadBatchUsers(id: String, progress : Boolean) {
        if (progress) {
            if (mView.isActive()) {
                mView.showProgress(true)
            }
        }
        loadBatchUsers(id)
    }

    override fun onDataLoaded(data: List<BatchUser>) {
        // The list must be cached before checkForOwner, which scans users.
        users = data
        if (mView.isActive()) {
            mView.showProgress(false)
            mView.showBatchUsers(data)
        }
        checkForOwner()
    }

    /**
     * Scans every member and keeps the last one whose userId matches ownerId. Only whether the
     * result is null matters.
     */
    private fun checkForOwner() {
        var user : BatchUser? = null
        for (u in users) {
            if (u.userId == ownerId) {
               user = u
            }
        }
        if (user == null) {
            //Owner is not among the batch users yet. Add them
            createOwner()
        }
    }

    /**
     * Fetches the owner's profile by ownerId and adds them as "Owner", with the current app user
     * as addedBy. On success the reload runs checkForOwner again, which now finds the owner.
     * Failures are not reported to the view.
     */
    private fun createOwner() {
        userRepository.getUserById(ownerId, object : UserDataSource.UserCallBack {
            override fun onSuccess(user: User?) {

                val batchUser = BatchUser(UUID.randomUUID().toString(), mBatchId, user!!.id, user.name, "Owner", user.email, PreferenceUtils.userId, Calendar.getInstance().time.toString())
                mRepository.addUser(batchUser, object : BaseDataSource.DataItemCallback<String> {
                    override fun onDataItemLoaded(data: String) {
                        loadBatchUsers(mBatchId, false)
                    }

                    override fun onDataItemNotAvailable() {

                    }

                    override fun onError(message: String) {

                    }

                })

            }

            override fun onError(message: String) {

            }

        })
    }

    /**
     * On an empty result, users keeps its previous contents and checkForOwner is not run.
     */
    override fun onEmptyData() {
        if (mView.isActive()) {
            mView.showProgress(false)
            mView.showNoUsers()
        }
    }

    /**
     * Shared error path for list loads and removals, since both pass this presenter as their
     * callback.
     */
    override fun onError(message: String) {
        if (mView.isActive()) {
            mView.showError(message)
        }
    }

    /**
     * Only removeUser and leave pass this presenter as a String item callback, so this is where a
     * removal succeeds.
     */
    override fun onDataItemLoaded(data: String) {
        if (mView.isActive()) {
            mView.showSuccessMessage("User has been removed!")
            loadBatchUsers(mBatchId)
        }
    }

    override fun onDataItemNotAvailable() {

    }

    /**
     * Returns each cached member's userId in list order. The list is empty before any non-empty
     * list has been loaded.
     */
    fun getUsers(): List<String> {
        val userIds : MutableList<String> = ArrayList()
        for (user in users) {
            userIds.add(user.userId)
        }
        return userIds
    }


}
