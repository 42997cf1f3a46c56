/*
 * Loads one batch through BatchRepository, shows its details on BatchDetailsContract.View and
 * decides which permissions the current app user gets. Either start overload requests the batch.
 * onBatchLoaded then caches it in mBatch, fills the view and resolves the role. mBatch is set only
 * by that callback, so closeBatch and addUser rely on a load having finished first.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.ui.BatchDetailsContract
import com.sydarix.app.utils.Currency
import com.sydarix.app.utils.DateUtils

/**
 * mBatchId may start as null. start() asserts that it is set, while start(batchId) supplies it.
 */
class BatchDetailsPresenter(private var mBatchId: String?, private val mRepo: BatchRepository, private val mView: BatchDetailsContract.View) :
        BatchDetailsContract.Presenter, BatchDataSource.GetBatchCallback {

    private var mBatch: Batch? = null
    /**
     * Holds the current user's membership entry, which is fetched only when they did not create
     * the batch.
     */
    private var mUser: BatchUser? = null

    init {
        mView.setPresenter(this)
    }

    override fun closeBatch(archive: Boolean, users: List<String>) {
        // Archiving sets the status to "closed" and closeDate to today. Otherwise the status
        // returns to "normal" and closeDate is cleared. users replaces the batch's list before the
        // single update call.
        mBatch!!.status = if (archive) "closed" else "normal"
        mBatch!!.users = users
        mBatch!!.closeDate = if (archive) DateUtils.today() else null
        mRepo.updateBatch(mBatch!!)
    }

    override fun deleteBatch(id: String) {
        mRepo.deleteBatch(id)
    }



    override fun start() {
        mRepo.getBatch(mBatchId!!, this)
    }

    private fun getUser() {
        // If the batch's userId matches the current app user, they get "Admin" without a lookup.
        // Anyone else gets the role stored in their membership entry, and a missing entry or an
        // error leaves permissions unchanged.
        if (mBatch!!.userId == PreferenceUtils.userId) {
            if (mView.isActive()) {
                mView.applyPermissions("Admin")
            }
        } else {
            mRepo.getBatchUser(mBatchId!!, PreferenceUtils.userId, object : BaseDataSource.DataItemCallback<BatchUser> {
                override fun onDataItemLoaded(data: BatchUser) {
                    mUser = data
                    if (mView.isActive()) {
                        mView.applyPermissions(mUser!!.role)
                    }
                }

                override fun onDataItemNotAvailable() {

                }

                override fun onError(message: String) {

                }

            })
        }
    }

    override fun start(batchId: String) {
        mBatchId = batchId
        mRepo.getBatch(batchId, this)
    }

    private fun presentBatch(batch: Batch) {
        mBatch = batch
        if (mView.isActive()) {
            mView.showDetails(batch)
            mView.showName(batch.name)
            // batch.date is asserted non-null here, and it feeds both the age and the date
            // display.
            mView.showAge(DateUtils.toAge(batch.date!!))
            mView.showDate(DateUtils.parseDateToddMMyyyy(batch.date!!))
            mView.showQuantity(Currency.format(batch.quantity))
            // The rate is shown as the currency from preferences, a space, then the formatted
            // amount.
            mView.showRate(PreferenceUtils.getCurrency() + " " + Currency.format(batch.rate.toFloat()))
            mView.showSupplier(batch.supplier!!)
            mView.showBreed(batch.type)
        }
    }

    override fun addUser() {
        mView.showAddUser(mBatchId!!, mBatch!!.name)
    }

    private fun showNotFound () {
        if (mView.isActive()) {
            mView.showNotFound()
        }
    }

    override fun onBatchLoaded(batch: Batch) {
        // getUser reads mBatch, so the batch must be cached before it runs.
        mBatch = batch
        presentBatch(batch)
        getUser()
    }

    override fun onDataNotAvailable() {
        showNotFound()
    }
}
