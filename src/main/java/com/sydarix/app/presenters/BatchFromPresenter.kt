/*
 * Backs a batch form screen: for an existing batch whose data is missing, start fetches the batch
 * through the repository and pushes its fields to the view, and fetches its user ids in a separate
 * request. The presenter registers itself with the view when constructed and receives the batch
 * through the GetBatchCallback methods it implements. Values from the loaded batch, such as server
 * id, status, vaccination schedule and the batch itself, are kept in fields so that saving can
 * rebuild a full Batch around the edited inputs. Whether saving creates or updates depends only on
 * whether a batch id is set.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.ui.BatchFromContract

/**
 * Listens to user actions from the UI,
 * retrieves the data and updates the UI as required.
 */
class BatchFromPresenter(
        private var mBatchId: String?,
        private val mBatchRepository: BatchRepository,
        private val mBatchFormView: BatchFromContract.View,
        private var isDataMissing: Boolean
) : BatchFromContract.Presenter, BatchDataSource.GetBatchCallback {

    /**
     * The last batch received in onBatchLoaded; updateBatch copies the owner, farm, users and
     * close date from it.
     */
    private var mBatch: Batch? = null
    private var mServerId: Long = 0
    private var mStatus: String? = null
    private var vaccinationSchedule: String? = null
    /**
     * User ids from loadUsers; stays empty until that load succeeds.
     */
    private var users: List<String> = ArrayList()

    init {
        mBatchFormView.setPresenter(this)
    }

    /**
     * A null id means the form is creating a batch; onBatchLoaded can replace the id with the one
     * on the loaded batch.
     */
    private fun isNewBatch(): Boolean {
        return mBatchId == null
    }

    override fun start() {
        // Fetching is skipped for new batches and when the caller reports that the data is already
        // present.
        if (!isNewBatch() && isDataMissing) {
            populateBatch()
            loadUsers()
        }
    }

    override fun saveBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String, age: String) {
        if (isNewBatch()) {
            createBatch(date, name, supplier, quantity, rate, type, age)
        } else {
            updateBatch(date, name, supplier, quantity, rate, type, age)
        }
    }

    override fun populateBatch() {
        if (isNewBatch()) {
            // Guards the !! below, since without an id there is nothing to fetch.
            throw RuntimeException("populateBatch() was called but task is new.")
        }
        mBatchRepository.getBatch(mBatchId!!, this)
    }

    override fun onBatchLoaded(batch: Batch) {
        // The values are cached before the isActive check, so a later save still works even if the
        // view was inactive when the data arrived.
        mBatch = batch
        mServerId = batch.serverId
        mStatus = batch.status
        mBatchId = batch.id
        vaccinationSchedule = batch.vaccinationSchedule
        // The view may not be able to handle UI updates anymore
        if (mBatchFormView.isActive()) {
            // The !! on date and supplier means a loaded batch missing either one throws here.
            mBatchFormView.setDate(batch.date!!)
            mBatchFormView.setName(batch.name)
            mBatchFormView.setSupplier(batch.supplier!!)
            mBatchFormView.setQuantity(batch.quantity.toString())
            mBatchFormView.setRate(batch.rate.toString())
            mBatchFormView.setType(batch.type)
            mBatchFormView.setAge(batch.age)
        }
        // Marks the data as present so that it is not fetched again.
        isDataMissing = false
    }

    override fun isDataMissing(): Boolean {
        return false
    }

    override fun onDataNotAvailable() {
        if (mBatchFormView.isActive()) {
            mBatchFormView.showEmptyBatchError()
        }
    }

    private fun createBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String, age: String) {
        // New batches take their owner and farm from the stored preferences, not from any loaded
        // batch.
        val batch = Batch(date, name, supplier, quantity, rate, type, age,
                PreferenceUtils.userId, PreferenceUtils.farmId)

        mBatchRepository.saveBatch(batch, object: BatchDataSource.CreateBatchCallback {
            override fun onBatchCreated(batchId: String) {
                // The id the repository hands back links the initial expense, built from the date,
                // quantity and rate, to the new batch.
                mBatchFormView.createInitialExpense(batchId, date, quantity, rate)
            }
        })

        // Called as soon as saveBatch returns, without waiting for onBatchCreated.
        mBatchFormView.showBatchList()
    }

    private fun updateBatch(date: String, name: String, supplier: String, quantity: Int, rate: Double, type: String, age: String) {
        if (isNewBatch()) {
            throw RuntimeException("updateBatch() was called but task is new.")
        }

        // mBatch is set only by onBatchLoaded, so saving an existing batch before it has loaded
        // is refused.
        if (mBatch == null) {
            mBatchFormView.showEmptyBatchError()
            return
        }
        val userId = mBatch!!.userId
        val farmId = mBatch!!.farmId

        // Server id, status and vaccination schedule come from the loaded batch, so the edit keeps
        // them; owner and farm come from the values read just above.
        val batch = Batch(mBatchId!!, mServerId, date, name, supplier, quantity,
                rate, type, age, vaccinationSchedule, mStatus, 0,
                userId, farmId)

        // Holds the user ids gathered by loadUsers. If that load has not completed, failed or
        // returned nothing, the batch keeps the users it was loaded with.
        batch.users = users.ifEmpty { mBatch!!.users }
        // The close date is not among the form inputs, so it is copied from the loaded batch.
        batch.closeDate = mBatch!!.closeDate

        mBatchRepository.updateBatch(batch)
        mBatchFormView.showBatchList()
    }

    private fun loadUsers() {
        mBatchRepository.getBatchUsers(mBatchId!!, object : BaseDataSource.DataLoadCallback<BatchUser> {
            override fun onDataLoaded(data: List<BatchUser>) {
                val arr = ArrayList<String>()
                for (batchUser in data) {
                    // Only the user id of each BatchUser is kept.
                    arr.add(batchUser.userId)
                }

                // Replaces the list as a whole; errors and empty results leave the previous list
                // in place.
                users = arr
            }

            override fun onError(message: String) {

            }

            override fun onEmptyData() {

            }
        })
    }
}
