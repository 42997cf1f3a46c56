/*
 * Handles a single death record form for one batch, switching between creating and editing
 * according to whether a record id is set. startEditing swaps in a new id, reloads or clears the
 * inputs through start, and then expands the form, while save writes through the repository and
 * then collapses the form. An existing record is loaded through DataItemCallback, whose
 * onDataItemLoaded keeps the server id that updateDeath needs later.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.models.Death
import com.sydarix.app.data.repository.DeathRepository
import com.sydarix.app.ui.DeathFormContract

class DeathFormPresenter(
        private var mId: String?,
        private val mBatchId: String,
        private val mRepository: DeathRepository,
        private val mView: DeathFormContract.View
) : DeathFormContract.Presenter, BaseDataSource.DataItemCallback<Death> {

    /**
     * Set only by onDataItemLoaded, so an update saved before the load finishes carries 0.
     */
    private var mServerId: Long = 0

    init {
        mView.setPresenter(this)
    }

    override fun isNew(): Boolean {
        return mId == null
    }

    override fun populate() {
        mRepository.getOne(mId!!, mBatchId, this)
    }

    override fun save(date: String, count: Int, comment: String) {
        if (isNew()) {
            createDeath(date, count, comment)
            stopEditing()
        } else {
            updateDeath(date, count, comment)
            stopEditing()
        }
    }

    override fun startEditing(id: String?, date: String) {
        // Passing null here switches the form back to creating a new record.
        mId = id
        start()

        if (mView.isActive()) {
            mView.setDate(date)
            mView.toggleExpansion(true)
        }
    }

    override fun stopEditing() {
        if (mView.isActive()) {
            mView.toggleExpansion(false)
        }
    }

    override fun start() {
        if (!isNew()) {
            populate()
        } else {
            if (mView.isActive()) {
                mView.clearInputs()
            }
        }
    }

    private fun updateDeath(date: String, count: Int, comment: String) {
        // Rebuilds the full record around the kept server id, passing "normal" and 0 as given.
        val death = Death(
                mId!!, mBatchId, date, count, comment, mServerId, "normal", 0
        )

        mRepository.updateData(death)
    }

    private fun createDeath(date: String, count: Int, comment: String) {
        // A new record takes only the batch id and the form inputs here.
        val death = Death(mBatchId, date, count, comment)

        mRepository.saveData(death)
    }

    override fun onDataItemLoaded(data: Death) {
        mServerId = data.serverId

        if (mView.isActive()) {
            mView.setDate(data.date)
            mView.setCount(data.count.toString())
            mView.setComment(data.comment)
        }
    }

    override fun onDataItemNotAvailable() {

    }

    override fun onError(message: String) {

    }
}
