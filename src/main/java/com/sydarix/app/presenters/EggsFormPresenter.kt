/*
 * Drives an egg-record form for one batch in two modes: a new entry when mId is null, and editing
 * an existing record otherwise. startEditing sets the id and calls start, which loads the record
 * through populate with this presenter as the callback. onDataItemLoaded then keeps the record's
 * server id and count for the later update and fills the view. save creates or updates based on
 * the mode. When the form goes back to new mode, start restores the count given at construction.
 */
package com.sydarix.app.presenters

import android.util.Log
import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.models.Eggs
import com.sydarix.app.data.repository.EggsRepository
import com.sydarix.app.ui.EggsFormContract

class EggsFormPresenter(
    private var mId: String?,
    private val mBatchId: String,
    private var mCount: Int,
    private val mEggsRepository: EggsRepository,
    private val mEggsFormView: EggsFormContract.View?
) : EggsFormContract.Presenter, BaseDataSource.DataItemCallback<Eggs> {
    private var mServerId: Long = 0
    /**
     * Fixed at construction. It keeps a count loaded while editing from carrying over into new
     * entries.
     */
    private val mInitialCount: Int = mCount

    init {
        mEggsFormView!!.setPresenter(this)
    }

    override fun isNew(): Boolean {
        return mId == null
    }

    /**
     * A create clears the inputs for the next entry, while an update collapses the form.
     */
    override fun save(date: String, treys: Int, eggs: Int, damage: Int) {
        if (isNew()) {
            create(date, treys, eggs, damage)
            mEggsFormView!!.clearInputs()
        } else {
            update(date, treys, eggs, damage)
            mEggsFormView!!.toggleExpansion(false)
        }
    }

    private fun create(date: String, treys: Int, eggs: Int, damage: Int) {
        val e = Eggs(mBatchId, date, treys, eggs, damage, mCount)
        mEggsRepository.saveData(e)
    }

    private fun update(date: String, treys: Int, eggs: Int, damage: Int) {
        // Reuses the mServerId and mCount from the last onDataItemLoaded, so populate must have
        // completed first.
        val e = Eggs(mId, mBatchId, date, treys, eggs, damage, mCount, mServerId, "normal", 0)
        mEggsRepository.updateData(e)
    }

    override fun populate() {
        // Requires a non-null id. start only calls this when isNew is false.
        mEggsRepository.getOne(mId!!, mBatchId, this)
    }

    /**
     * Passing null switches back to new mode, which resets the count and clears the inputs.
     */
    override fun startEditing(id: String?) {
        mId = id
        start()
        if (mEggsFormView!!.isActive()) {
            mEggsFormView.toggleExpansion(true)
        }
    }

    override fun stopEditing() {
        if (mEggsFormView!!.isActive()) {
            mEggsFormView.toggleExpansion(false)
        }
    }

    override fun start() {
        if (!isNew()) populate()
        else {
            mCount = mInitialCount
            mEggsFormView?.clearInputs()
        }
    }

    /**
     * The server id and count are stored even if the view is inactive, so a later save still uses
     * them.
     */
    override fun onDataItemLoaded(data: Eggs) {
        mServerId = data.serverId
        mCount = data.count
        Log.d("Eggs form", "onDataItemLoaded: $mCount")
        if (mEggsFormView!!.isActive()) {
            mEggsFormView.showDate(data.date)
            mEggsFormView.showTreys(data.treys.toString())
            mEggsFormView.showEggs(data.remainderEggs.toString())
            mEggsFormView.showDamage(data.damage.toString())
        }
    }

    override fun onDataItemNotAvailable() {
    }

    override fun onError(message: String) {
    }
}
