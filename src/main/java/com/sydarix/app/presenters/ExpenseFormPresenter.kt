/*
 * Backs a form that either creates a new expense in a batch or edits an existing one. A null
 * mExpenseId means the form is new. startEditing sets the id and reruns start, which reloads the
 * categories and fetches the expense. The presenter is itself the callback for both loads, so the
 * fetched item fills the form through onDataItemLoaded. The item's serverId is kept so that a
 * later update can send it back.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.ExpenseCategoriesDataSource
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.models.ExpenseCategory
import com.sydarix.app.data.repository.ExpenseCategoriesRepository
import com.sydarix.app.data.repository.ExpenseRepository
import com.sydarix.app.ui.ExpenseFormContract

class ExpenseFormPresenter(private val mBatchId: String, private var mExpenseId: String?, private val mExpenseRepository: ExpenseRepository,
                           private val mCategoryRepository: ExpenseCategoriesRepository,
                           private val mExpenseFormView: ExpenseFormContract.View) : ExpenseFormContract.Presenter, BaseDataSource.DataItemCallback<Expense>, ExpenseCategoriesDataSource.CategoriesLoadCallback {

    /**
     * This stays 0 until an existing expense has loaded. An update saved before then sends 0.
     */
    private var mServerId: Long = 0

    init {
        mExpenseFormView.setPresenter(this)
    }

    override fun start() {
        loadCategories()

        // A new form only has its inputs cleared. An existing one is fetched through populate.
        if (!isNew()) {
            populate()
        } else {
            if (mExpenseFormView.isActive()) {
                mExpenseFormView.clearInputs()
            }
        }
    }

    /**
     * A new expense is saved and the inputs are cleared for the next entry. An existing one is
     * updated with the stored server id, and the form collapses.
     */
    override fun save(date: String, category: String, description: String, amount: Float, bacthId: String) {
        if (isNew()) {
            createExpense(date, category, description, amount, bacthId)
            mExpenseFormView.clearInputs()
        } else {
            updateExpense(date, category, description, amount, mServerId, bacthId)
            mExpenseFormView.toggleExpansion(false)
        }
    }

    override fun isNew(): Boolean {
        return mExpenseId == null
    }

    override fun populate() {
        // This requires mExpenseId to be set, because !! throws on null. start calls it only when
        // isNew is false.
        mExpenseRepository.getOne(mExpenseId!!, mBatchId, this)
    }

    /**
     * Switching to another expense reruns the whole start, so the categories are loaded again
     * before the form expands.
     */
    override fun startEditing(id: String) {
        mExpenseId = id
        start()

        if (mExpenseFormView.isActive()) {
            mExpenseFormView.toggleExpansion(true)
        }
    }

    override fun stopEditing() {
        if (mExpenseFormView.isActive()) {
            mExpenseFormView.toggleExpansion(false)
        }
    }

    private fun loadCategories() {
        mCategoryRepository.getAllCategories(this)
    }

    override fun onCategoriesLoaded(categories: List<ExpenseCategory>) {
        if (mExpenseFormView.isActive()) {
            mExpenseFormView.setCategories(categories)
        }
    }

    override fun onCategoriesNotAvailable() {

    }

    /**
     * The server id is stored even if the view is inactive, so a later save still carries it. The
     * amount is shown through toString, so 12.5f appears as "12.5".
     */
    override fun onDataItemLoaded(data: Expense) {
        mServerId = data.serverId

        if (mExpenseFormView.isActive()) {
            mExpenseFormView.setDate(data.date)
            mExpenseFormView.setDescription(data.description)
            mExpenseFormView.setAmount(data.amount.toString())
            mExpenseFormView.setCategory(data.category)
        }
    }

    override fun onDataItemNotAvailable() {

    }

    override fun onError(message: String) {

    }

    private fun createExpense(date: String, category: String, description: String, amount: Float, batchId: String) {
        val expense = Expense(mBatchId, date, category, description, amount)
        mExpenseRepository.saveData(expense)
    }

    private fun updateExpense(date: String, category: String, description: String, amount: Float, serverId: Long, batchId: String) {
        // The update reuses the current id and the stored server id. The last two fields are fixed
        // to "normal" and 0L rather than copied from the loaded item.
        val expense = Expense(mExpenseId!!, mBatchId, date, category, description, amount, serverId, "normal", 0L)
        mExpenseRepository.updateData(expense)
    }

}
