/*
 * Drives an expandable feeding form for one batch, whose mode switches at runtime through mId:
 * null means a new feeding, otherwise an existing one. startEditing sets mId and mDate, reruns
 * start, and expands the form. start either fetches the record through getOne, with this presenter
 * as the callback, or clears the inputs and applies the remembered date. onDataItemLoaded keeps
 * the record's serverId so that updateFeeds can send it back. save chooses saveData or updateData
 * by isNew, then collapses the form without waiting for a result.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.models.Feeding
import com.sydarix.app.data.repository.FeedingRepository
import com.sydarix.app.ui.FeedingFormContract

/**
 * A var because startEditing replaces it, which turns the form from new to edit mode.
 */
class FeedingFormPresenter(private var mId: String?,
                           private val mBatchId: String,
                           private val mRepository: FeedingRepository,
                           private val mView: FeedingFormContract.View) : FeedingFormContract.Presenter, BaseDataSource.DataItemCallback<Feeding> {

    /**
     * Read only when start runs in new mode.
     */
    private var mDate: String? = null

    /**
     * Copied from the loaded record; it stays 0 until a load completes, so an update made before
     * that sends 0.
     */
    private var mServerId: Long = 0

    override val isNew: Boolean
        get() = mId == null

    init {
        mView.setPresenter(this)
    }

    override fun populate() {
        // Valid only when not new; with a null mId the !! throws.
        mRepository.getOne(mId!!, mBatchId, this)
    }

    override fun save(date: String, count: Float, comment: String) {
        if (isNew) {
            createFeeds(date, count, comment)
            // The form collapses straight after the repository call, whatever the save's outcome.
            stopEditing()
        } else {
            updateFeeds(date, count, comment)
            stopEditing()
        }
    }

    override fun startEditing(id: String, date: String) {
        mId = id
        mDate = date
        start()
        if (mView.isActive()) mView.toggleExpansion(true)
    }

    override fun stopEditing() {
        if (mView.isActive()) mView.toggleExpansion(false)
    }

    override fun start() {
        if (!isNew) {
            populate()
        } else {
            if (mView.isActive()) {
                mView.clearInputs()
                mDate?.let { mView.setDate(it) }
            }
        }
    }

    override fun onDataItemLoaded(data: Feeding) {
        // Stored before the isActive check, so a later save still carries the server id even if
        // the view was inactive.
        mServerId = data.serverId
        if (mView.isActive()) {
            mView.setDate(data.date)
            // The float is shown as text, for example 2.5f becomes "2.5".
            mView.setCount(data.quantity.toString())
            mView.setComment(data.item)
        }
    }

    override fun onDataItemNotAvailable() {

    }

    override fun onError(message: String) {

    }

    //********************************************************* PRIVATE AREA
    // ***************************************

    private fun updateFeeds(date: String, count: Float, comment: String) {
        // The id, the batch and the server id are kept from the loaded record, so the update
        // targets that same feeding.
        val feeding = Feeding(mId!!, mBatchId, date, count,
                comment, mServerId, "normal", 0L)
        mRepository.updateData(feeding)
    }

    private fun createFeeds(date: String, count: Float, comment: String) {
        // The short constructor takes no id or server id; only the batch, date, count and comment
        // are supplied.
        val feeding = Feeding(mBatchId, date, count, comment)
        mRepository.saveData(feeding)
    }
}
