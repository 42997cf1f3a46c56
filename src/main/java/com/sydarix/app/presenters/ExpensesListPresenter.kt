/*
 * Loads a batch's expenses and shows them grouped into date sections. Sections run newest day
 * first, and each day's entries are ordered by description. The repository's total is shown
 * alongside. The presenter is both the repository's update listener and the getAll callback, so
 * load results come back to onDataLoaded, onEmptyData or onError here. Any repository update
 * triggers a reload without the progress indicator. Permissions come from batch ownership or the
 * user's membership role, the same way as for the egg list.
 */
package com.sydarix.app.presenters

import com.sydarix.app.data.BaseDataSource
import com.sydarix.app.data.BatchDataSource
import com.sydarix.app.data.ExpenseDataSource
import com.sydarix.app.data.models.Batch
import com.sydarix.app.data.models.BatchUser
import com.sydarix.app.data.models.Expense
import com.sydarix.app.data.preferences.PreferenceUtils
import com.sydarix.app.data.repository.BatchRepository
import com.sydarix.app.data.repository.ExpenseRepository
import com.sydarix.app.ui.ExpensesListContract
import com.sydarix.app.utils.Currency

import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap

class ExpensesListPresenter(private val mBatchId: String, private val mRepo: ExpenseRepository,
                            internal val mBatchRepo: BatchRepository,
                            internal val mExpenseListView: ExpensesListContract.View) : ExpensesListContract.Presenter, ExpenseDataSource.DataUpdatedListener, BaseDataSource.DataLoadCallback<Expense> {


    init {
        mRepo.setOnDataUpdatedListener(this)

        mExpenseListView.setPresenter(this)
    }

    override fun start() {
        loadExpense(false, true)
        getUser(mBatchId)
    }

    /**
     * refreshData runs before getAll when a forced update is requested. The progress indicator is
     * shown only if the view is active.
     */
    override fun loadExpense(forceUpdate: Boolean, showProgress: Boolean) {
        if (forceUpdate) {
            mRepo.refreshData()
        }

        if (showProgress) {
            if (mExpenseListView.isActive()) {
                mExpenseListView.showExpenseProgress(true)
            }
        }

        mRepo.getAll(mBatchId, this)
    }

    override fun result(requestCode: Int, resultCode: Int) {

    }

    override fun editExpense(expense: Expense) {
        if (mExpenseListView.isActive()) {
            mExpenseListView.showForm(expense.id)
        }
    }

    override fun deleteExpense(expense: Expense) {
        mExpenseListView.showConfirmDelete(expense, DELETE_DELAY_TIME)
    }

    override fun delete(expense: Expense) {
        mRepo.deleteDataItem(expense, mBatchId)
    }

    override fun getBatchId(): String {
        return mBatchId
    }

    override fun onDataUpdated() {
        loadExpense(false, false)
    }

    /**
     * Nothing is shown once the view is inactive. An empty list is treated the same as
     * onEmptyData.
     */
    override fun onDataLoaded(data: List<Expense>) {
        if (!mExpenseListView.isActive()) {
            return
        }

        if (!data.isEmpty()) {
            mExpenseListView.showExpenseProgress(false)
            // The section list and the map share the same day keys in the same order, because
            // getSortedExpenses builds its keys from getSections.
            mExpenseListView.showCategorisedExpenses(getSections(data), getSortedExpenses(data))

            mRepo.getTotalExpenses(mBatchId, object : ExpenseDataSource.ExpenseTotalCallback {
                override fun onTotal(total: Float) {
                    mExpenseListView.showTotalExpenses(Currency.format(total))
                }
            })
        } else {
            mExpenseListView.showExpenseProgress(false)
            mExpenseListView.showNoExpenses()
        }
    }

    override fun onEmptyData() {
        if (mExpenseListView.isActive()) {
            mExpenseListView.showExpenseProgress(false)
            mExpenseListView.showNoExpenses()
        }
    }

    override fun onError(message: String) {
        if (mExpenseListView.isActive()) {
            mExpenseListView.showExpenseProgress(false)
            mExpenseListView.showLoadingExpenseError(message)
        }
    }

    /**
     * LinkedHashMap keeps the newest-first order of insertion, even though the declared type is
     * HashMap. Each day rescans the whole list, so the work grows with days times expenses.
     */
    private fun getSortedExpenses(expenses: List<Expense>): HashMap<String, List<Expense>> {
        val sortedExpenses = LinkedHashMap<String, List<Expense>>()

        for (day in getSections(expenses)) {
            val dayExpenses = getSectionData(expenses, day)
            sortedExpenses.put(day, dayExpenses)
        }

        return sortedExpenses
    }

    /**
     * Duplicate dates are dropped with a linear contains check. The sort compares the raw strings
     * in reverse, so newest first holds only when the stored date strings sort like dates.
     */
    private fun getSections(expenses: List<Expense>): List<String> {
        val days = ArrayList<String>()

        for (expense in expenses) {
            if (!days.contains(expense.date)) {
                days.add(expense.date)
            }
        }

        // Newest day first
        days.sortWith(Comparator { o1, o2 -> o2.compareTo(o1) })

        return days
    }

    /**
     * Matching is by exact string equality on date. Entries within a day are ordered by
     * description using case-sensitive compareTo, so capitalised descriptions come before
     * lowercase ones.
     */
    private fun getSectionData(expenses: List<Expense>, date: String): List<Expense> {
        val dateExpenses = ArrayList<Expense>()

        for (expense in expenses) {
            if (expense.date == date) {
                dateExpenses.add(expense)
            }
        }

        dateExpenses.sortWith(Comparator { o1, o2 -> o1.description.compareTo(o2.description) })

        return dateExpenses
    }

    companion object {

        private const val DELETE_DELAY_TIME = 4000
    }

    /**
     * The owner, whose stored user id equals the batch's userId, gets "Admin". Anyone else gets
     * the role from their batch membership. A missing batch, a missing membership or an error
     * leaves permissions unchanged.
     */
    private fun getUser(batchId: String) {
        mBatchRepo.getBatch(batchId, object : BatchDataSource.GetBatchCallback{
            override fun onBatchLoaded(batch: Batch) {
                if (batch.userId == PreferenceUtils.getUserId()) {
                    mExpenseListView.applyPermissions("Admin")
                } else {
                    mBatchRepo.getBatchUser(batchId, PreferenceUtils.getUserId(),
                            object : BaseDataSource.DataItemCallback<BatchUser> {
                                override fun onDataItemLoaded(data: BatchUser) {
                                    if (mExpenseListView.isActive()) {
                                        mExpenseListView.applyPermissions(data.role)
                                    }
                                }

                                override fun onDataItemNotAvailable() {

                                }

                                override fun onError(message: String) {

                                }

                            })
                }
            }

            override fun onDataNotAvailable() {
            }
        })
    }

}
